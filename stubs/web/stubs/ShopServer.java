// Stand-in for the web servers that ComparePriceService calls: the JVM's HTTP and HTTPS proxy on
// 127.0.0.1, answering from stubs/shops.json; https goes through CONNECT with the build's key.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unchecked")
public final class ShopServer {

	private static ShopServer server;

	private final Map<String, Object> data = new ObjectMapper().readValue(new File("stubs/shops.json"), Map.class);
	private final SSLContext tls = SSLContext.getInstance("TLS");
	private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	public static synchronized void start() throws Exception {
		if (server == null) {
			server = new ShopServer();
			new Thread(server::accept).start();
		}
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(server.socket.getLocalPort()));
		}
	}

	private ShopServer() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
		tls.init(keys.getKeyManagers(), null, null);
	}

	private void accept() {
		while (true) {
			try {
				Socket client = socket.accept();
				new Thread(() -> serve(client, "http://")).start();
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serve(Socket client, String scheme) {
		try (client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				headers.put(line.split(": ")[0].toLowerCase(), line.substring(line.indexOf(": ") + 2));
			}
			if (request[0].equals("CONNECT")) {
				client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
				tunnel.setUseClientMode(false);
				serve(tunnel, "https://");
				return;
			}
			// Only a body with a Content-Length is read, whereas HTTP/1.1 servers also accept
			// chunked request bodies.
			char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			for (int read = 0; read < body.length;) {
				read += in.read(body, read, body.length - read);
			}
			URI uri = URI.create(request[1].startsWith("/") ? scheme + headers.get("host") + request[1] : request[1]);
			String charset = uri.getHost().equals("list.tmall.com") ? "GBK" : "UTF-8";
			Map<String, String> params = new HashMap<>();
			for (String pair : (uri.getRawQuery() + "&" + new String(body)).split("&")) {
				params.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), charset));
			}
			String page = answer(uri, params, headers.get("referer"), charset);
			byte[] bytes = (page == null ? "" : page).getBytes(charset);
			// Each reply closes its connection, whereas HTTP/1.1 keeps connections open by
			// default, so every request here needs a new connection.
			client.getOutputStream().write(("HTTP/1.1 " + (page == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: text/html; charset="
					+ charset + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes());
			client.getOutputStream().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The page, or null for an unknown address. */
	private String answer(URI uri, Map<String, String> params, String referer, String charset) throws Exception {
		switch (uri.getHost() + uri.getPath().replaceAll("^/c0-0/k.*", "/c0-0/k")) {
		case "www.chinatrace.org/qstmp/api/getProductData":
			return "{\"d\":" + new ObjectMapper().writeValueAsString(((Map<String, Object>) data.get("goods")).get(params.get("productCode"))) + "}";
		case "opac.nlc.gov.cn/F":
			Object record = ((Map<String, Object>) data.get(params.get("find_code"))).get(params.get("request"));
			return record == null ? "数据库里没有这条请求记录" : record instanceof String ? (String) record : ((Map<String, String>) record).entrySet().stream()
					.map(row -> "<tr><td>" + row.getKey() + "</td><td>" + row.getValue() + "</td></tr>").collect(Collectors.joining("", "<table id=\"td\">", "</table>"));
		case "search.jd.com/Search":
			return list(search("jd", params.get("keyword")), "抱歉，没有找到", "<div class=\"p-name\"><a href=\"//item.jd.com/%1$s.html\">%2$s</a></div>");
		case "p.3.cn/prices/get":
			Map<String, String> sku = find("jd", params.get("skuid").replace("J_", ""));
			return sku == null ? "cnp([]);" : "cnp([{\"id\":\"J_" + sku.get("id") + "\",\"p\":\"" + sku.get("price") + "\"}]);";
		case "list.tmall.com/search_product.htm":
			return list(search("tmall", params.get("q")), "喵~没找到",
					"<div class=\"product\"><a class=\"productImg\" href=\"//detail.tmall.com/item.htm?id=%1$s\">%2$s</a><em title=\"%3$s\">¥%3$s</em></div>");
		case "search.yhd.com/c0-0/k":
			String keyword = URLDecoder.decode(URLDecoder.decode(uri.getRawPath().split("/")[2].substring(1), charset), charset);
			return list(search("yhd", keyword), "很抱歉！没有找到与",
					"<div class=\"itemBox\" comproid=\"%1$s\"><input id=\"shop_pm_%1$s\" type=\"hidden\"><p>%2$s</p></div>");
		case "gps.yhd.com/busystock/restful/truestock":
			// Only requests from its search pages are answered.
			Map<String, String> stock = find("yhd", params.get("productIds"));
			if (referer == null || !referer.startsWith("http://search.yhd.com/") || stock == null) {
				return null;
			}
			return params.get("callback") + "([{\"productId\":" + stock.get("id") + ",\"productPrice\":" + stock.get("price") + ",\"canSale\":1}])";
		default:
			return null;
		}
	}

	private static String list(List<Map<String, String>> offers, String none, String line) {
		return offers.isEmpty() ? none : offers.stream().map(offer -> String.format(line, offer.get("id"), offer.get("title"), offer.get("price")))
				.collect(Collectors.joining("\n"));
	}

	/** A shop's offers whose title holds every word of the keyword (words split at white space and '/'). */
	private List<Map<String, String>> search(String shop, String keyword) {
		List<String> words = Arrays.asList(keyword.trim().split("[\\s/]+"));
		return ((List<Map<String, String>>) data.get(shop)).stream().filter(offer -> words.stream().allMatch(offer.get("title")::contains))
				.collect(Collectors.toList());
	}

	private Map<String, String> find(String shop, String id) {
		return ((List<Map<String, String>>) data.get(shop)).stream().filter(offer -> offer.get("id").equals(id)).findFirst().orElse(null);
	}
}
