package com.weltaria.shouzhuan.adswall;

/** 积分墙 Waps（路由 WapsAdsWallInfo） */
public class WapsAdsWallInfoAct extends SdkAdsWallInfoAct {
}
