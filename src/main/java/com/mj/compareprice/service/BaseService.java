/*
 * Empty base class that ComparePriceService extends; it adds no members.
 */
package com.mj.compareprice.service;

public class BaseService {

}
