package com.weltaria.shouzhuan.adswall;

/** 积分墙 DianJoy（路由 DianJoyAdsWallInfo） */
public class DianJoyAdsWallInfoAct extends SdkAdsWallInfoAct {
}
