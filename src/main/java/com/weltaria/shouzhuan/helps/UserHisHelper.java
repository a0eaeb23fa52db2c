/*
 * Paired type and Cv IDs, 80 to 87, for history and message lists. They cover earnings, mission
 * and exchange history, referral records, the latest exchanges, messages and message detail, and
 * rankings.
 */
package com.weltaria.shouzhuan.helps;

public class UserHisHelper {
	
	//赚取历史信息ID--辅助类
	public static final int ScoreHisListTypeId = 80;
	public static final int ScoreHisListCvId = 80;
	//我的任务历史信息ID--辅助类
	public static final int MissionHisListTypeId = 81;
	public static final int MissionHisListCvId = 81;
	//我的兑换历史信息ID--辅助类
	public static final int ExchangeHisListTypeId = 82;
	public static final int ExchangeHisListCvId = 82;
	
	//我的推广信息ID--辅助类
	public static final int RefUserHisListTypeId = 83;
	public static final int RefUserHisListCvId = 83;
	//最新兑换信息ID--辅助类
	public static final int NewExchangeListTypeId = 84;
	public static final int NewExchangeListCvId = 84;
	
	//我的消息列表基本信息ID--辅助类
	public static final int MyMsgListTypeId = 85;
	public static final int MyMsgListCvId = 85;
	//我的消息详细信息ID--辅助类
	public static final int MyMsgInfoTypeId = 86;
	public static final int MyMsgInfoCvId = 86;
	
	//我的排行榜列表ID--辅助类
	public static final int RankListTypeId = 87;
	public static final int RankListCvId = 87;
	/**
	 * The rank type codes tell the income, mission and referral rankings apart. They are strings,
	 * so they compare with equals, and the leading zeros count.
	 */
	public static final String RANK_TYPE_INCOME 	= "001";//收入排行榜标识
	public static final String RANK_TYPE_MIS 		= "002";//任务排行榜标识
	public static final String RANK_TYPE_REF 		= "003";//推广排行榜标识
}
