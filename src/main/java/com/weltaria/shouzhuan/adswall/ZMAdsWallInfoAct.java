package com.weltaria.shouzhuan.adswall;

/** 积分墙 ZM（路由 ZMAdsWallInfo） */
public class ZMAdsWallInfoAct extends SdkAdsWallInfoAct {
}
