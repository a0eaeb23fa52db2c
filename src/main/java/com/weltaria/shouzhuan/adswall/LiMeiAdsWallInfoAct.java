package com.weltaria.shouzhuan.adswall;

/** 积分墙 LiMei（路由 LiMeiAdsWallInfo） */
public class LiMeiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
