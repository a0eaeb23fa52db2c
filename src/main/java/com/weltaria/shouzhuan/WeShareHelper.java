/*
 * Static helpers for the main screens. They dispatch menu items, compare the app version against a
 * minimum, format coin counts, and build a symbol graph for an experience level. checkCheatApp
 * matches the stored installed-package list against an online config list. getMyIpAddress runs an
 * asynchronous lookup that writes "province 省 city 市" into WeShareApp.myIpAddress. AdsWallInfoAct
 * later reads that string to apply its city blacklist.
 */
package com.weltaria.shouzhuan;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.helpers.AppUpdateHelper;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.helps.GetMyIpHelper;

public class WeShareHelper {

	
	/**
	 * Returns true when the item id was handled, so the caller can stop processing it; unknown ids
	 * return false.
	 */
	public static boolean onMainMenuItemSelected(Activity activity,int featureId, MenuItem item) {
	
		boolean bhandle = true;
		if (item.getItemId() == R.id.menu_close) {
			activity.finish();
		} else if (item.getItemId() == R.id.menu_update) {
			// ForceUpdate is set before checkUpdate runs, so the check sees it.
			AppUpdateHelper.ForceUpdate = true;
			AppUpdateHelper.checkUpdate(activity, true, 2);
		} else if (item.getItemId() == R.id.menu_share) {
			shareApp(activity);
		} else if (item.getItemId() == R.id.menu_feedback) {
			BaseActivityHelper.showFeedback(activity);
		} else {
			bhandle = false;
		}
		
		return bhandle;
	}
	public static void shareApp(Context context)
	{	
		String url = "act://ShareApp/";
		CtUrlHelper.gotoURL(context, null, url);
	}
		 
	  /**
	   * The version name is parsed as a double, and an unparseable name counts as 0. Equal
	   * versions count as supported: app version 1.5 against compareVer 1.5 gives true, against
	   * 1.6 gives false.
	   */
	  public static boolean isSupportVersion(double compareVer){
		    double dAppVer = TypeUtil.ObjectToDoubleDef(
   					UserApp.getVersionName(null),
   					0);
			   
		    return !(dAppVer<compareVer);
	  }
	  
	  /**
	   * Divides by 10000, rounds to point decimals, and appends 万 once the result reaches minwan.
	   * Example: coin 25000, point 1, minwan 1 gives 2.5, shown as 2.5万. Coin 8000 gives 0.8,
	   * which is below 1, so "8000" is returned.
	   */
	  public static String numToWan(int coin,int point,int minwan)
	  {
		  double dwan = coin/10000.0;
		  dwan=CommonUtil.round(dwan, point);
		  String swan = "";
		
		  if(dwan>=minwan)
		  {
			  swan = TypeUtil.ObjectToString(dwan);
			  swan+="万";
		  }
		  else{
			  swan = TypeUtil.ObjectToString(coin);
		  }
		  return swan;
	  }
	  /**
	   * Returns false when any package from the CHEAT_APPS config is installed. Returns true
	   * otherwise, including when the config is empty.
	   */
	  public static boolean checkCheatApp(Context context) {
			String pkgs = WeShareApp.getInstallPkgList(context);
			String cheatApps = BaseActivityHelper.getOnlineConfigParams(context, "CHEAT_APPS");
			if (!TextUtils.isEmpty(cheatApps)) {
				String[] cheatApp = cheatApps.split(",");
				for (int i = 0; i < cheatApp.length; i++) {
					// Both sides are wrapped in commas so only whole entries match. With pkgs
					// "a.b,c.d" the entry "c" is not found, because ",c," does not occur.
					if (("," + pkgs + ",").indexOf("," + cheatApp[i] + ",") > -1) {
						UserApp.LogD("检测到作弊软件了:" + cheatApp[i]);
						return false;
					}
				}
			}
			return true;
		}
	  
	  /**
	   * Breaks the level into symbols: one ♛ per hundred, one ♕ per fifty of the rest, one ★ per
	   * ten of what remains. A last digit of 1–5 adds ☆, and 6–9 adds ☆☆. Example: 276 gives ♛♛,
	   * then 76 gives ♕, then 26 gives ★★, then 6 gives ☆☆. Negative levels yield "".
	   */
	  public static String showExpLevelGraph(int explevel)
	  {
		     
		     String graph="";
		     String temp="";
		     int num = 0;
		     
		     num = (explevel/100);
		     while(temp.length()<num)
		     {
		     	temp+="♛";    	
		     }
		     graph+=temp;
		     temp="";
		     num = (explevel-(explevel/100)*100)/50;
		     while(temp.length()<num)
		     {
		    	 temp+="♕";    	
		     }
		     graph+=temp;
		     temp="";
		     // The remainder after removing the hundreds and the fifties, counted in tens.
		     num = (explevel-(explevel/100)*100-((explevel-(explevel/100)*100)/50)*50)/10;
		     while(temp.length()<num)
		     {
		     	temp+="★";    	
		     }
		     graph+=temp;
		     temp="";
		     num = explevel%10;
		     if(num>0){
		    	 if(num<=5)
		    	 {
		    		 temp="☆";
		    	 }else{
		    		 temp="☆☆";
		    	 }
		    	 
		     }
		     graph+=temp;
		    return graph;     	
		  }
	  
	  /**
	   * The result arrives later through the callback, not as a return value. A null data map or
	   * an error clears myIpAddress to "", and checkStartMission then skips the city blacklist.
	   */
	  public static void getMyIpAddress() {
			OnCvDataEvent evt = new OnCvDataEvent(){ 
				  @Override 
				  public void onDataLoaded(CvHelper cvh) {
					  if(cvh.getCurrentDataMap()!=null){
						  WeShareApp.curApp().myIpAddress = String.format("%s省%s市", 
								  TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("province")),
								  TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("city")));						  
					  }else{
						  WeShareApp.curApp().myIpAddress = "";
					  }
				  } 
				  public void afterFetchData() { 
				  }
				public void onDataCanceled() {
				}
				@Override
				public void onDataError(String errMsg) {
					WeShareApp.curApp().myIpAddress = "";
				}
			};
			GetMyIpHelper.getMyIp(null, evt);
		}
}
