/*
 * Registers this app's URL handlers with CtUrlHelper. It adds URL parsers for login, web pages and
 * the my-missions screen, and act parsers that map short names to activity class names. init runs
 * registerParsers before registerActParsers. The base class's act entries are registered ahead of
 * this app's entries. The my-missions parser opens its activity inside the main screen's content
 * area rather than through an act entry.
 */
package com.weltaria.shouzhuan.helps;

import android.content.Context;

import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.helpers.UrlParseres;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.serves.LoginAct;
import com.weltaria.shouzhuan.serves.MyMissionListAct;

public class WeShareUrlParseres extends UrlParseres{

	/**
	 * Replaces the base init without calling super, so both registration steps run only through
	 * the overrides below.
	 */
	@Override
	public void init()
	{
		registerParsers();
		registerActParsers();
	}
	
	@Override
	public void registerParsers(){
		// Only these URL parsers are registered here; the base registerParsers is not called.
		CtUrlHelper.registerParser(new LoginAct.LoginUrlParser());//登陆验证类
		CtUrlHelper.registerParser(new ShowWebView.ShowWebUrlParser());
		//我的任务（我的账户页）：和各标签页一样在主界面的内容中打开
		CtUrlHelper.registerParser(new CtUrlHelper.UrlParser() {
			public boolean isMyUrl(String url) {
				return url.startsWith("act://MyMissionList/");
			}

			// Ignores ctx and opens the activity through the app's main activity, which must be a
			// MainActGroup or the cast throws ClassCastException.
			public boolean gotoUrl(Context ctx, String url) {
				// Rechecks the prefix so that a direct call with another URL returns false and
				// opens nothing.
				if (!isMyUrl(url))
					return false;
				((MainActGroup) WeShareApp.curApp().getMainAct()).openActInContent(MyMissionListAct.class);
				return true;
			}
		});
	}	
	
	@Override
	public void registerActParsers(){
		// Each entry maps a short name to a fully qualified activity class name held as a plain
		// string. The compiler does not check these strings, so renaming or moving an activity
		// means editing its string here too.
		super.registerActParsers();		
		//系统功能列表页面
		CtUrlHelper.registerActParser("AboutUs", "com.weltaria.shouzhuan.serves.AboutAct");
		// UserGuide points into com.weltaria.common.act, not this app's serves package.
		CtUrlHelper.registerActParser("UserGuide", "com.weltaria.common.act.GuideAct");
		CtUrlHelper.registerActParser("NewUserGuide", "com.weltaria.shouzhuan.serves.NewUserGuideAct");
		
		// This method adds no MyMissionList entry; within this class, that screen is reached
		// through the URL parser in registerParsers.
		CtUrlHelper.registerActParser("MissionList", "com.weltaria.shouzhuan.serves.MissionListAct");
		CtUrlHelper.registerActParser("ApkMisList", "com.weltaria.shouzhuan.serves.ApkMisListAct");
		
		// The ad wall classes live in the adswall package rather than serves, so the package in
		// each string must match where its class sits.
		CtUrlHelper.registerActParser("AdsWallList", "com.weltaria.shouzhuan.adswall.AdsWallListAct");		
		
		CtUrlHelper.registerActParser("AppMktMisList", "com.weltaria.shouzhuan.serves.AppMktMisListAct");
		
		CtUrlHelper.registerActParser("MissionInfo", "com.weltaria.shouzhuan.serves.MissionInfoAct");		
		CtUrlHelper.registerActParser("MyMissionInfo", "com.weltaria.shouzhuan.serves.MyMissionInfoAct");
		
		//注册（登录页的注册按钮）
		CtUrlHelper.registerActParser("Register", "com.weltaria.shouzhuan.serves.RegisterAct");
		//设置初始化账户
		CtUrlHelper.registerActParser("AccountInit", "com.weltaria.shouzhuan.serves.AccountInitAct");
		CtUrlHelper.registerActParser("AccountInfo", "com.weltaria.shouzhuan.serves.AccountInfoAct");
		
		//兑换
		CtUrlHelper.registerActParser("ExchangeList", "com.weltaria.shouzhuan.serves.ExchangeListAct");
		CtUrlHelper.registerActParser("ExchangeInfo", "com.weltaria.shouzhuan.serves.ExchangeInfoAct");
		
		//商家兑换
		CtUrlHelper.registerActParser("ExchangeShopInfo", "com.weltaria.shouzhuan.serves.ExchangeShopInfoAct");
		//历史记录查询
		CtUrlHelper.registerActParser("UserHisList", "com.weltaria.shouzhuan.serves.UserHisListAct");
		// Each key in this method appears once, so no entry here overrides another entry
		// registered by this method.
		CtUrlHelper.registerActParser("UserScoreList", "com.weltaria.shouzhuan.serves.UserScoreListAct");
		CtUrlHelper.registerActParser("UserExchangelist", "com.weltaria.shouzhuan.serves.UserExchangelistAct");
		CtUrlHelper.registerActParser("UserRefuserList", "com.weltaria.shouzhuan.serves.UserRefuserListAct");
		
		//排行榜
		CtUrlHelper.registerActParser("RankList", "com.weltaria.shouzhuan.serves.RankListAct");
		
		//消息
		CtUrlHelper.registerActParser("MyMsgList", "com.weltaria.shouzhuan.serves.MyMsgListAct");
		CtUrlHelper.registerActParser("MyMsgInfo", "com.weltaria.shouzhuan.serves.MyMsgInfoAct");
		
		//分享应用
		CtUrlHelper.registerActParser("ShareApp", "com.weltaria.shouzhuan.serves.ShareAppAct");
		/******************************************广告墙详情*****************************************/
		CtUrlHelper.registerActParser("MogoAdsWallInfo", "com.weltaria.shouzhuan.adswall.MogoAdsWallInfoAct");
		// Each ad wall detail screen is reached by its own key, so adding an ad wall means adding
		// a key and class string here.
		CtUrlHelper.registerActParser("KuGuoAdsWallInfo", "com.weltaria.shouzhuan.adswall.KuGuoAdsWallInfoAct");
		CtUrlHelper.registerActParser("DouMobAdsWallInfo", "com.weltaria.shouzhuan.adswall.DouMobAdsWallInfoAct");
		CtUrlHelper.registerActParser("ZMAdsWallInfo", "com.weltaria.shouzhuan.adswall.ZMAdsWallInfoAct");
		CtUrlHelper.registerActParser("WinAdsWallInfo", "com.weltaria.shouzhuan.adswall.WinAdsWallInfoAct");
		CtUrlHelper.registerActParser("XiaoMaiAdsWallInfo", "com.weltaria.shouzhuan.adswall.XiaoMaiAdsWallInfoAct");
		CtUrlHelper.registerActParser("PGSAdsWallInfo", "com.weltaria.shouzhuan.adswall.PGSAdsWallInfoAct");	
		CtUrlHelper.registerActParser("JuZiAdsWallInfo", "com.weltaria.shouzhuan.adswall.JuZiAdsWallInfoAct");
		CtUrlHelper.registerActParser("ZKMMAdsWallInfo", "com.weltaria.shouzhuan.adswall.ZKMMAdsWallInfoAct");
		CtUrlHelper.registerActParser("DianJoyAdsWallInfo", "com.weltaria.shouzhuan.adswall.DianJoyAdsWallInfoAct");
		CtUrlHelper.registerActParser("MpAdsWallInfo", "com.weltaria.shouzhuan.adswall.MpAdsWallInfoAct");
		CtUrlHelper.registerActParser("MiJiAdsWallInfo", "com.weltaria.shouzhuan.adswall.MiJiAdsWallInfoAct");
		CtUrlHelper.registerActParser("QuMiAdsWallInfo", "com.weltaria.shouzhuan.adswall.QuMiAdsWallInfoAct");
		CtUrlHelper.registerActParser("YeeguoAdsWallInfo", "com.weltaria.shouzhuan.adswall.YeeguoAdsWallInfoAct");
		CtUrlHelper.registerActParser("YjfAdsWallInfo", "com.weltaria.shouzhuan.adswall.YjfAdsWallInfoAct");
		CtUrlHelper.registerActParser("YoumiAdsWallInfo", "com.weltaria.shouzhuan.adswall.YoumiAdsWallInfoAct");	
		CtUrlHelper.registerActParser("BayiAdsWallInfo", "com.weltaria.shouzhuan.adswall.BayiAdsWallInfoAct");
		CtUrlHelper.registerActParser("WapsAdsWallInfo", "com.weltaria.shouzhuan.adswall.WapsAdsWallInfoAct");
		CtUrlHelper.registerActParser("ZhiXunAdsWallInfo", "com.weltaria.shouzhuan.adswall.ZhiXunAdsWallInfoAct");	
		CtUrlHelper.registerActParser("MiidiAdsWallInfo", "com.weltaria.shouzhuan.adswall.MiidiAdsWallInfoAct");
		CtUrlHelper.registerActParser("CocounAdsWallInfo", "com.weltaria.shouzhuan.adswall.CocounAdsWallInfoAct");
		CtUrlHelper.registerActParser("LiMeiAdsWallInfo", "com.weltaria.shouzhuan.adswall.LiMeiAdsWallInfoAct");
		CtUrlHelper.registerActParser("SsJjAdsWallInfo", "com.weltaria.shouzhuan.adswall.SsJjAdsWallInfoAct");
		CtUrlHelper.registerActParser("DtnAdsWallInfo", "com.weltaria.shouzhuan.adswall.DtnAdsWallInfoAct");
		
		/****游戏***/
		/*大转盘游戏*/
		CtUrlHelper.registerActParser("DaZhuanPanGameInfo", "com.weltaria.shouzhuan.game.DaZhuanPanGameInfoAct");
		// DaZhuanPanGameInfo and WheelGameInfo are separate keys that point to two distinct
		// classes in the game package.
		CtUrlHelper.registerActParser("WheelGameInfo", "com.weltaria.shouzhuan.game.WheelGameInfoAct");
		/*刮刮乐*/
		CtUrlHelper.registerActParser("GuaGuaLeGameInfo", "com.weltaria.shouzhuan.game.GuaGuaLeGameInfoAct");
	}
}
