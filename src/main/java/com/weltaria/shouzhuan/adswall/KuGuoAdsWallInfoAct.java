package com.weltaria.shouzhuan.adswall;

/** 积分墙 KuGuo（路由 KuGuoAdsWallInfo） */
public class KuGuoAdsWallInfoAct extends SdkAdsWallInfoAct {
}
