package com.weltaria.shouzhuan.adswall;

/** 积分墙 Mogo（路由 MogoAdsWallInfo） */
public class MogoAdsWallInfoAct extends SdkAdsWallInfoAct {
}
