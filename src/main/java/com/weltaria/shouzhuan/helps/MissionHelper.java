/*
 * Paired type and Cv IDs in the 10s for the mission list, mission detail, add, modify and delete,
 * and for the top, APK, activity and app-market lists. It also holds three-digit string codes that
 * classify the kind of a mission.
 */
package com.weltaria.shouzhuan.helps;

public class MissionHelper {
	
	//任务基本信息ID --辅助类
	public static final int MissionListTypeId = 10;
	public static final int MissionListCvId = 10;
	
	//任务AD基本信息ID --辅助类
	public static final int MissionInfoTypeId = 11;
	public static final int MissionInfoCvId = 11;

	//添加任务ID
	public static final int AddMissionTypeId = 12;
	public static final int AddMissionCvId = 12;
	//任务修改
	public static final int ModifyMissionTypeId = 13;
	public static final int ModifyMissionCvId = 13;
	//任务删除
	public static final int DelMissionTypeId = 14;
	public static final int DelMissionCvId = 14;
	
	//应用推广置顶排行列表信息ID --辅助类
	public static final int TopMissionListTypeId = 15;
	public static final int TopMissionListCvId = 15;
	//下载应用的列表ID --辅助类
	public static final int ApkMissionListTypeId = 16;
	public static final int ApkMissionListCvId = 16;
	
	//活动的列表ID --辅助类
	public static final int ActListTypeId = 17;
	public static final int ActListCvId = 17;
	
	//应用市场的列表ID --辅助类
	public static final int AppMktMisListTypeId = 18;
	public static final int AppMktMisListCvId = 18;
	
	
	//任务基本信息分类定义
	public static final String APK_MISTYPE 		= "001";//下载APK
	public static final String APPMKT_MISTYPE 	= "002";//应用市场
	public static final String WEB_URL_MISTYPE 	= "003";//网址链接
	public static final String WEIBO_MISTYPE 	= "004";//微博
	public static final String WECHART_MISTYPE 	= "005";//微信
	public static final String COMMENT_MISTYPE 	= "006";//评论
	public static final String VOTE_MISTYPE 	= "007";//投票
	
	/**
	 * The custom code 099 sits outside the run from 001 to 013, so that run can grow without
	 * reaching it.
	 */
	public static final String CUSTOM_MISTYPE 	= "099";//自定义
	
	/**
	 * Codes 008 to 013 are declared after the custom code but continue the numeric sequence from
	 * 007.
	 */
	public static final String ADSWALL_MISTYPE 	= "008";//广告墙
	public static final String NEWUSER_MISTYPE 	= "009";//新手任务
	public static final String SHAREAPP_MISTYPE = "010";//分享好友
	public static final String SIGNIN_MISTYPE 	= "011";//签到任务
	public static final String GAME_MISTYPE 	= "012";//游戏
	public static final String SHARE_MISTYPE 	= "013";//分享
}
