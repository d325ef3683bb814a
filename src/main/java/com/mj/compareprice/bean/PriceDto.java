/*
 * This is the base of TmallDto and YhdDto, which MainActivity reads the same way: it shows the
 * price and opens the detail URL when the view is tapped.
 */
package com.mj.compareprice.bean;

/** A shop's price and the URL of its detail page. */
public class PriceDto {

	private String price;
	private String detailUrl;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}
}
