package com.weltaria.shouzhuan.adswall;

/** 积分墙 Miidi（路由 MiidiAdsWallInfo） */
public class MiidiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
