package com.weltaria.shouzhuan.adswall;

/** 积分墙 ZhiXun（路由 ZhiXunAdsWallInfo） */
public class ZhiXunAdsWallInfoAct extends SdkAdsWallInfoAct {
}
