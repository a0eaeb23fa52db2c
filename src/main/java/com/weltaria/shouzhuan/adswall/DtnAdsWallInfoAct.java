package com.weltaria.shouzhuan.adswall;

/** 积分墙 Dtn（路由 DtnAdsWallInfo） */
public class DtnAdsWallInfoAct extends SdkAdsWallInfoAct {
}
