/*
 * Holds the paired type and Cv IDs, both 1, for the ad banner list.
 */
package com.weltaria.shouzhuan.helps;

public class AdBannerHelper{
	
	//广告条ID类型--辅助类
	public static final int AdBanerListTypeId = 1;
	public static final int AdBannerListCvId = 1;
}
