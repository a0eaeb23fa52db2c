/*
 * Builds the OfferWall in initAdsWall and records success in bAdsWallReady, or reports the
 * RuntimeException to initAdsWallError; doStartMission shows the wall only after checkStartMission
 * passes, and refreshScore adds takePoints to addScore before calling doUpdateScore.
 */
package com.weltaria.shouzhuan.adswall;

import com.weltaria.shouzhuan.WeShareApp;

import offerwall.OfferWall;

/**
 * 积分墙页面的公共实现：用积分墙ID和用户的推广码初始化积分墙，开始时打开积分墙，
 * 回到页面时取回积分墙上赚到的积分并提交
 */
public class SdkAdsWallInfoAct extends AdsWallInfoAct {
	protected OfferWall wall;

	@Override
	protected void initAdsWall() {
		try {
			wall = OfferWall.init(this, adsWallId, WeShareApp.curApp().getUserRefcode());
			bAdsWallReady = true;
		} catch (RuntimeException e) {
			bAdsWallReady = false;
			initAdsWallError(e);
		}
	}

	@Override
	protected void doStartMission() {
		btn_start.setText("正在启动..");
		if (checkStartMission()) {
			wall.show(this);
		} else {
			btn_start.setText("打开应用列表");
		}
	}

	@Override
	synchronized protected void refreshScore() {
		// Skipped while wall is null, as after a failed init.
		if (wall != null) {
			addScore += wall.takePoints();
			doUpdateScore();
		}
	}
}
