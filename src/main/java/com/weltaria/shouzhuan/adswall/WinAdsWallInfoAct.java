package com.weltaria.shouzhuan.adswall;

/** 积分墙 Win（路由 WinAdsWallInfo） */
public class WinAdsWallInfoAct extends SdkAdsWallInfoAct {
}
