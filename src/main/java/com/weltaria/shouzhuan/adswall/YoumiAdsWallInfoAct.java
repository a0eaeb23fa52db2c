package com.weltaria.shouzhuan.adswall;

/** 积分墙 Youmi（路由 YoumiAdsWallInfo） */
public class YoumiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
