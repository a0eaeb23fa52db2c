package com.weltaria.shouzhuan.adswall;

/** 积分墙 SsJj（路由 SsJjAdsWallInfo） */
public class SsJjAdsWallInfoAct extends SdkAdsWallInfoAct {
}
