package com.weltaria.shouzhuan.adswall;

/** 积分墙 JuZi（路由 JuZiAdsWallInfo） */
public class JuZiAdsWallInfoAct extends SdkAdsWallInfoAct {
}
