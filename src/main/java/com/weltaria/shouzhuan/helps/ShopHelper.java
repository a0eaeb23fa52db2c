/*
 * Paired type and Cv IDs, 50 to 52, for the goods list, the goods exchange detail and adding a
 * goods exchange.
 */
package com.weltaria.shouzhuan.helps;

public class ShopHelper {
	
	//商品列表信息ID--辅助类
	public static final int ShopListTypeId = 50;
	public static final int ShopListCvId = 50;
	
	//商品兑换基本信息
	public static final int ShopExchangeInfoTypeId = 51;
	public static final int ShopExchangeInfoCvId = 51;
		
	//添加商品兑换ID--辅助类
	public static final int AddShopExchangeTypeId = 52;
	public static final int AddShopExchangeCvId = 52;
}
