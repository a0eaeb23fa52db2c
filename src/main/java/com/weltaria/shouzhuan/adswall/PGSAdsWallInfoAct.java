package com.weltaria.shouzhuan.adswall;

/** 积分墙 PGS（路由 PGSAdsWallInfo） */
public class PGSAdsWallInfoAct extends SdkAdsWallInfoAct {
}
