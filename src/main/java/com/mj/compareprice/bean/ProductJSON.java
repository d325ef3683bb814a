/*
 * Maps the trace platform's JSON reply for goods. Field visibility ANY lets Jackson write straight
 * into the private fields, which have no setters, and unknown properties are skipped at both
 * levels. The outer object holds only d, which carries the five product properties; d stays null
 * when the reply gives it no object.
 */
package com.mj.compareprice.bean;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The trace platform's reply: the product sits under "d". Jackson fills the fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductJSON {

	private Product d;

	public Product getD() {
		return d;
	}

	@JsonAutoDetect(fieldVisibility = Visibility.ANY)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Product {

		private String itemName;
		private String itemSpecification;
		private String brandName;
		private String firmName;
		private String firmAddress;

		public String getItemName() {
			return itemName;
		}

		public String getItemSpecification() {
			return itemSpecification;
		}

		public String getBrandName() {
			return brandName;
		}

		public String getFirmName() {
			return firmName;
		}

		public String getFirmAddress() {
			return firmAddress;
		}
	}
}
