package com.weltaria.shouzhuan.adswall;

/** 积分墙 Bayi（路由 BayiAdsWallInfo） */
public class BayiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
