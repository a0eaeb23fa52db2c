package com.weltaria.shouzhuan.adswall;

/** 积分墙 Yeeguo（路由 YeeguoAdsWallInfo） */
public class YeeguoAdsWallInfoAct extends SdkAdsWallInfoAct {
}
