package com.weltaria.shouzhuan.adswall;

/** 积分墙 XiaoMai（路由 XiaoMaiAdsWallInfo） */
public class XiaoMaiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
