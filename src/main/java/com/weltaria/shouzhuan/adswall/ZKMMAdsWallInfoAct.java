package com.weltaria.shouzhuan.adswall;

/** 积分墙 ZKMM（路由 ZKMMAdsWallInfo） */
public class ZKMMAdsWallInfoAct extends SdkAdsWallInfoAct {
}
