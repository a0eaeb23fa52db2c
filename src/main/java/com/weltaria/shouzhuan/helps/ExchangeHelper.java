/*
 * Codes for the three exchange methods, plus paired type and Cv IDs, 70 to 72, for the exchange
 * list, the exchange detail and adding an exchange.
 */
package com.weltaria.shouzhuan.helps;

public class ExchangeHelper {
	//兑换方式
	public static final String EX_TYPE_ALIPAY = "001";
	public static final String EX_TYPE_QQ 	= "002";
	public static final String EX_TYPE_TEL 	= "003";
	
	//兑换列表信息ID --辅助类
	public static final int ExchangeListTypeId = 70;
	public static final int ExchangeListCvId = 70;
	//得到兑换的详细信息ID--辅助类
	public static final int ExchangeInfoTypeId = 71;
	public static final int ExchangeInfoCvId = 71;
	//添加兑换ID
	public static final int AddExchangeTypeId = 72;
	public static final int AddExchangeCvId = 72;
}
