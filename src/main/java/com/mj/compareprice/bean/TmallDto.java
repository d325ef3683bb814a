/*
 * Tmall's price and detail page, which differs from PriceDto only by its type.
 */
package com.mj.compareprice.bean;

public class TmallDto extends PriceDto {
}
