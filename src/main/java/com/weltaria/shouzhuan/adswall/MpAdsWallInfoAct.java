package com.weltaria.shouzhuan.adswall;

/** 积分墙 Mp（路由 MpAdsWallInfo） */
public class MpAdsWallInfoAct extends SdkAdsWallInfoAct {
}
