package com.weltaria.shouzhuan.adswall;

/** 积分墙 Cocoun（路由 CocounAdsWallInfo） */
public class CocounAdsWallInfoAct extends SdkAdsWallInfoAct {
}
