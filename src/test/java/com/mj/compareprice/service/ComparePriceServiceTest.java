package com.mj.compareprice.service;

import static org.junit.Assert.*;

import com.mj.compareprice.bean.TmallDto;
import com.mj.compareprice.bean.YhdDto;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ShopServer;

public class ComparePriceServiceTest {

	@BeforeClass
	public static void startShops() throws Exception {
		ShopServer.start();
	}

	@Test
	public void goodsComeFromTheTracePlatformWithoutMaskedFields() {
		assertEquals("{名称=青柠 薄荷口香糖, 规格=40g, 品牌=青柠, 企业地址=上海市浦东新区张江路8号, productType=GOODS}",
				ComparePriceService.getProductInfo("6901234500028").toString());
	}

	@Test
	public void booksThenJournalsComeFromTheCatalogue() {
		assertEquals("{题名与责任=海边的灯塔 / 林远著, 出版项=北京 : 人民文学出版社, 2019, 载体形态项=286页 ; 21cm, 著者=林远 著, productType=BOOK}",
				ComparePriceService.getProductInfo("9787020000012").toString());
		assertEquals("{题名与责任=城市地理 / 城市地理杂志社编, 出版项=北京 : 城市地理杂志社, 2021-, 载体形态项=册 ; 28cm, productType=JOURNAL}",
				ComparePriceService.getProductInfo("9771000000000").toString());
		// A goods code no source knows and a book code the catalogue lacks both give an empty map,
		// not null.
		assertEquals("{}", ComparePriceService.getProductInfo("6909999999996").toString());
		assertEquals("{}", ComparePriceService.getProductInfo("9787111000037").toString());
	}

	@Test
	public void eachShopPricesWhatItSells() {
		assertEquals("29.90", ComparePriceService.getJdPrice("山泉 饮用天然水").getP());
		TmallDto tmall = ComparePriceService.getTmallPrice("山泉 饮用天然水");
		assertEquals("31.50", tmall.getPrice());
		assertEquals("http://detail.tmall.com/item.htm?id=520011", tmall.getDetailUrl());
		YhdDto yhd = ComparePriceService.getYhdPrice("山泉 饮用天然水");
		assertEquals("28.80", yhd.getPrice());
		assertEquals("http://item.yhd.com/item/9001", yhd.getDetailUrl());
	}

	@Test
	public void aShopWithoutTheProductGivesNull() {
		assertNull(ComparePriceService.getYhdPrice("海边的灯塔 / 林远著"));
	}
}
