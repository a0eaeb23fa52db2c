package com.weltaria.shouzhuan.adswall;

/** 积分墙 MiJi（路由 MiJiAdsWallInfo） */
public class MiJiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
