/*
 * Yhd's price and detail page, kept apart from Tmall's only by its type.
 */
package com.mj.compareprice.bean;

public class YhdDto extends PriceDto {
}
