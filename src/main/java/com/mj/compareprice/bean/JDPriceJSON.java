/*
 * Jackson fills p through its setter and drops every other property of the entry, so extra fields
 * in the reply don't fail the read.
 */
package com.mj.compareprice.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** One entry of JD's price reply; p is the price. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JDPriceJSON {

	private String p;

	public String getP() {
		return p;
	}

	public void setP(String p) {
		this.p = p;
	}
}
