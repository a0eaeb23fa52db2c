package com.weltaria.shouzhuan.adswall;

/** 积分墙 QuMi（路由 QuMiAdsWallInfo） */
public class QuMiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
