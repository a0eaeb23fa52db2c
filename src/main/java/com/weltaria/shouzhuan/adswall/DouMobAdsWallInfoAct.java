package com.weltaria.shouzhuan.adswall;

/** 积分墙 DouMob（路由 DouMobAdsWallInfo） */
public class DouMobAdsWallInfoAct extends SdkAdsWallInfoAct {
}
