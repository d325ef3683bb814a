/*
 * Finds what a scanned barcode identifies and what the product costs in online stores, with every
 * request going through HttpUtil. getProductInfo first asks a product-traceability JSON API. When
 * that yields nothing, it falls back to searchNlcBookInfo, which scrapes a library catalogue,
 * first as a book and then as a journal. The three price methods each take a product name, scrape
 * the first hit of one store's search results, and return a DTO or null. JSON is parsed with
 * Jackson, HTML with Jsoup, and fragments with RegexUtil; all methods are static and share no
 * mutable state.
 */
package com.mj.compareprice.service;

import com.mj.compareprice.util.HttpUtil;
import com.mj.compareprice.util.RegexUtil;
import com.mj.compareprice.bean.JDPriceJSON;
import com.mj.compareprice.bean.ProductJSON;
import com.mj.compareprice.bean.TmallDto;
import com.mj.compareprice.bean.YhdDto;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ComparePriceService extends BaseService{
	
	private static final String TAG = ComparePriceService.class.getSimpleName();
	
	/**
	 * Values stored as strings under the "productType" key of the maps built here: GOODS for
	 * traceability hits, BOOK for the ISB search, JOURNAL for the ISS search.
	 */
	public enum ProductType{
		GOODS,
		
		BOOK,
		
		JOURNAL
	}
	
	/**
	 * <p>Title: 获取商品信息</p>
	 * @param barCode 条形码
	 */
	public static Map<String, String> getProductInfo(String barCode){		
		
		// A LinkedHashMap, so callers iterate the fields in the order they were put; "productType"
		// is always added last.
		Map<String, String> productInfo = new LinkedHashMap<String, String>();
		
		//先查询国家追溯平台
		String resJson = HttpUtil.get("http://www.chinatrace.org/qstmp/api/getProductData?productCode=" + barCode, null);
		
		// An empty or null response skips JSON parsing and leads straight to the book fallback.
		if(resJson != null && !resJson.equals("")){
			
			ObjectMapper objectMapper = new ObjectMapper();
			
			try {
				
				ProductJSON productJSON = objectMapper.readValue(resJson, ProductJSON.class);
				
				if(productJSON != null && productJSON.getD() != null){
					
					//存入各类信息
					if((productJSON.getD().getItemName() != null && !productJSON.getD().getItemName().equals("")) && productJSON.getD().getItemName().indexOf("***") == -1){
						
						productInfo.put("名称", productJSON.getD().getItemName());
					}
					
					if((productJSON.getD().getItemSpecification() != null && !productJSON.getD().getItemSpecification().equals("")) && productJSON.getD().getItemSpecification().indexOf("***") == -1){
						
						productInfo.put("规格", productJSON.getD().getItemSpecification());
					}
					
					if((productJSON.getD().getBrandName() != null && !productJSON.getD().getBrandName().equals("")) && productJSON.getD().getBrandName().indexOf("***") == -1){
						
						productInfo.put("品牌", productJSON.getD().getBrandName());
					}
					
					if((productJSON.getD().getFirmName() != null && !productJSON.getD().getFirmName().equals("")) && productJSON.getD().getFirmName().indexOf("***") == -1){
						
						productInfo.put("企业名称", productJSON.getD().getFirmName());
					}
					
					if((productJSON.getD().getFirmAddress() != null && !productJSON.getD().getFirmAddress().equals("")) && productJSON.getD().getFirmAddress().indexOf("***") == -1){
						
						productInfo.put("企业地址", productJSON.getD().getFirmAddress());
					}
					
				}
				
				
			}catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			
		}
		
		//没有结果，进行图书搜索
		if(productInfo.isEmpty()){
			
			Map<String, String> bookInfo = new LinkedHashMap<String, String>();
			
			//先按图书查询
			bookInfo.putAll(searchNlcBookInfo(barCode, "ISB"));
			
			if(bookInfo.isEmpty()){
				
				//没有，再按期刊查询
				bookInfo.putAll(searchNlcBookInfo(barCode, "ISS"));
				
			}
			
			productInfo.putAll(bookInfo);
			
		}else{
			
			// Only the goods branch adds the type here; the book branches get theirs inside
			// searchNlcBookInfo.
			productInfo.put("productType", String.valueOf(ProductType.GOODS));
			
		}
		
		return productInfo;
	}
	
	/**
	 * POSTs a catalogue search with findCode as the search field and returns label-to-text pairs
	 * scraped from the result table. Returns an empty map for empty input, a "no record" page, or
	 * a page with no element whose id is "td".
	 */
	private static Map<String, String> searchNlcBookInfo(String barCode, String findCode){
		
		Map<String, String> nlcBookInfo = new LinkedHashMap<String, String>();
		
		if(barCode != null && !barCode.equals("") && findCode != null && !findCode.equals("")){
			
			String url = "http://opac.nlc.gov.cn/F", param = "&find_code=" + findCode + "&request=" + HttpUtil.encode(barCode) + 
					"&local_base=NLC01&filter_code_1=WLN&filter_request_1=&filter_code_2=WYR&filter_request_2=&filter_code_3=WYR&filter_request_3=&filter_code_4=WFM&filter_request_4=&filter_code_5=WSL&filter_request_5=";
			
			String resHtml = HttpUtil.post(url, param);
			
			if(resHtml != null && !resHtml.equals("") && resHtml.indexOf("数据库里没有这条请求记录") == -1){
				
				Document document = Jsoup.parse(resHtml);
				
				Element tableElement = document.getElementById("td");
				
				// With no result table, an empty Elements makes the loop run zero times instead of
				// dereferencing null.
				Elements trElements = tableElement == null ? new Elements() : tableElement.getElementsByTag("tr");
				
				for(Element trElement : trElements){
					
					String text = trElement.text();
					
					// A row matches when its text contains the label; the label is removed and the
					// rest trimmed, so a row "出版项 X" gives "X". A row containing two labels fills
					// both keys, and a later matching row overwrites an earlier value under the
					// same key.
					if(text.indexOf("题名与责任") >= 0){
						
						nlcBookInfo.put("题名与责任", text.replaceAll("题名与责任", "").trim());
						
					}
					
					if(text.indexOf("出版项") >= 0){
						
						nlcBookInfo.put("出版项", text.replaceAll("出版项", "").trim());
						
					}
					
					if(text.indexOf("载体形态项") >= 0){
						
						nlcBookInfo.put("载体形态项", text.replaceAll("载体形态项", "").trim());						
						
					}
					
					if(text.indexOf("著者") >= 0){
						
						nlcBookInfo.put("著者", text.replaceAll("著者", "").trim());
						
					}
					
				}
				
			}
			
			// The type is added only when some field was found, so getProductInfo can use isEmpty
			// to decide whether to try the journal search.
			if(!nlcBookInfo.isEmpty()){
				
				//ISB为图书，其余为期刊
				nlcBookInfo.put("productType", findCode.equals("ISB") ? String.valueOf(ProductType.BOOK) : String.valueOf(ProductType.JOURNAL));
				
			}
			
		}				
		
		return nlcBookInfo;
	}
	
	
	/**
	 * Returns the price JSON for the first search hit, or null if the name is empty, nothing is
	 * found, any link or id is missing, or parsing fails.
	 */
	public static JDPriceJSON getJdPrice(String productName){
		
		if(productName != null && !productName.equals("")){
			
			String html = HttpUtil.getPage("http://search.jd.com/Search?keyword=" + HttpUtil.encode(productName) + "&enc=utf-8");
			
			if(html != null && !html.equals("") && html.indexOf("抱歉，没有找到") == -1){
				
				// Only the first p-name block is used; its href gives the item page.
				List<String> rs = RegexUtil.findAll(html, "<div class=\"p-name\">(.+?)</div>");
				
				if(rs != null && rs.size() > 0){
					
					String detailLink = "";
					
					String aTag = rs.get(0);
					
					if(aTag != null && !aTag.equals("")){
						
						detailLink = RegexUtil.findFirst(aTag, "href=\"(.+?)\"");
						
					}					
					
					if(detailLink != null && !detailLink.equals("")){
						
						// The known host prefixes and the ".html" suffix are removed to leave the
						// item id, so "12345.html" becomes "12345". The id is then sent as skuid
						// J_12345.
						String productId = detailLink.replaceAll("http://item.jd.com/", "");
						productId = productId.replaceAll("//item.jd.com/", "");
						productId = productId.replaceAll("http://e.jd.com/", "");
						productId = productId.replaceAll(".html", "");
						
						String productHtml = HttpUtil.get("http://p.3.cn/prices/get?skuid=J_" + productId + "&callback=cnp", null);
						// The response is JSONP wrapped as cnp([ ... ]); removing the wrapper
						// leaves the single object that Jackson maps to JDPriceJSON.
						productHtml = productHtml.replaceAll("cnp\\(\\[", "");
						productHtml = productHtml.replaceAll("\\]\\);", "");						

						if(productHtml != null && !productHtml.equals("")){
							
							ObjectMapper objectMapper = new ObjectMapper();
							
							try {
								
								JDPriceJSON jdPrice = objectMapper.readValue(productHtml, JDPriceJSON.class);		

								return jdPrice;
								
							} catch (JsonParseException e) {
								e.printStackTrace();
							} catch (JsonMappingException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Uses GBK both for encoding the query and for decoding the page. Builds a TmallDto only when
	 * the first product's first em carries a non-empty title attribute, which is used as the
	 * price.
	 */
	public static TmallDto getTmallPrice(String productName){
		
		if(productName != null && !productName.equals("")){
			
			String html = HttpUtil.getWithCharset("https://list.tmall.com/search_product.htm?q=" + HttpUtil.encodeWithCharset(productName, "GBK") + "&type=p&vmarket=&spm=3.7396704.a2227oh.d100&from=mallfp..pc_1_searchbutton", 
					"GBK");
			
			if(html != null && !html.equals("") && html.indexOf("喵~没找到") == -1){
				
				Document document = Jsoup.parse(html);
				
				Elements productEles = document.getElementsByClass("product");										
				
				if(productEles != null && !productEles.isEmpty()){
					
					TmallDto tmallDto = null;
					
					Element firstProduct = productEles.get(0);
					
					Elements priceElements = firstProduct.getElementsByTag("em");
					
					if(priceElements != null && !priceElements.isEmpty()){
						
						String price = priceElements.get(0).attr("title");
						
						if(price != null && !price.equals("")){
							
							tmallDto = new TmallDto();
							
							tmallDto.setPrice(price);																
						}
						
					}
					
					if(tmallDto != null){
						
						Elements detailUrlElements = firstProduct.getElementsByClass("productImg");
						
						if(detailUrlElements != null && !detailUrlElements.isEmpty()){
							
							String detailUrl = detailUrlElements.get(0).attr("href");
							
							// The href is scheme-relative and HTML-escaped, so "http:" is prefixed
							// and "&amp;" is turned back into "&". The DTO is returned even if no
							// image link exists, leaving detailUrl unset.
							detailUrl = "http:" + detailUrl.replaceAll("&amp;", "&");
							
							tmallDto.setDetailUrl(detailUrl);							
							
						}
						
						return tmallDto;						
					}
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
	/**
	 * Tries result boxes with class attribute exactly "itemBox", then exactly "search_item_box",
	 * and parses only the first box found. Returns null otherwise.
	 */
	public static YhdDto getYhdPrice(String productName){
		
		if(productName != null && !productName.equals("")){
			
			// The name is encoded twice, once with encode and again with encodeWithCharset in
			// gb2312, before it goes into the URL path.
			productName = HttpUtil.encode(productName);
			
			productName = HttpUtil.encodeWithCharset(productName, "gb2312");

			String yhdUrl = "http://search.yhd.com/c0-0/k" + productName + "/1/?tp=1.1.12.0.152.KzErmsg-11-EznKt";
			String yhdHtml = HttpUtil.getHtml(yhdUrl);
			
			if(yhdHtml != null && !yhdHtml.equals("") && yhdHtml.indexOf("很抱歉！没有找到与") == -1){
				
				Document document = Jsoup.parse(yhdHtml);
				
				Elements elements = document.getElementsByAttributeValue("class", "itemBox");
				
				if(elements != null && !elements.isEmpty()){
					
					// The search URL is passed along so the price request can send it as the
					// referer.
					return parseYhdItem(yhdUrl, elements);
					
				}
				
				elements = document.getElementsByAttributeValue("class", "search_item_box");
				
				if(elements != null && !elements.isEmpty()){
					
					return parseYhdItem(yhdUrl, elements);
					
				}
				
			}			
			
		}
		
		return null;
	}
	
	/**
	 * Needs the comproid attribute of the first element; without it, null is returned even if a
	 * detail code exists.
	 */
	private static YhdDto parseYhdItem(String url, Elements elements){
		
		if(elements != null && !elements.isEmpty()){
			
			Element elementItem = elements.get(0);
			
			//商品编号
			String productId = elementItem.attr("comproid");
			
			String detailUrlCode = elementItem.html();
			
			// The detail code is the suffix of the hidden input id after "shop_pm_"; it is null
			// when no such input appears in the item's inner HTML.
			detailUrlCode = RegexUtil.findFirst(detailUrlCode, "<input id=\"shop_pm_(.+?)\" type=\"hidden\"");
			
			if(productId != null && !productId.equals("")){
				
				// The callback name ends with the current time in milliseconds, so each price URL
				// differs.
				String priceUrl = "http://gps.yhd.com/busystock/restful/truestock?mcsite=1&provinceId=1&productIds=" + productId + "&callback=jsonp" + (new Date().getTime());
				
				String priceHtml = HttpUtil.getWithReferer(priceUrl, url);
				
				if(priceHtml != null && !priceHtml.equals("")){
					
					// The price is the raw text between "productPrice": and the next comma, kept
					// as a string, such as "59.9" from "productPrice":59.9,.
					String price = RegexUtil.findFirst(priceHtml, "\"productPrice\":(.+?)\\,");
					
					if(price != null && !price.equals("")){
						
						YhdDto yhdDto = new YhdDto();
						
						yhdDto.setPrice(price);
						
						// With no detail code, detailUrl is set to null rather than to a bare
						// prefix.
						detailUrlCode = (detailUrlCode == null || detailUrlCode.equals("")) ? null : "http://item.yhd.com/item/" + detailUrlCode;
						
						yhdDto.setDetailUrl(detailUrlCode);
						
						return yhdDto;
						
					}
					
				}
				
			}
			
		}
		
		return null;
		
	}
	
}
