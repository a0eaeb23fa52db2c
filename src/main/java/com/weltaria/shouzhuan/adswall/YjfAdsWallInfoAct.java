package com.weltaria.shouzhuan.adswall;

/** 积分墙 Yjf（路由 YjfAdsWallInfo） */
public class YjfAdsWallInfoAct extends SdkAdsWallInfoAct {
}
