/*
 * Fetches the user's IP details as JSON from a fixed lookup endpoint through the CvHelper loading
 * path. The static getMyIp builds a fresh helper, calls init to bind a context and set a single
 * uncached item, then calls doGetMyIp, which stores the caller's event and starts loadData with no
 * progress display. The doGetCvData override turns the JSON reply into dataMap entries and signals
 * afterFetchData.
 */
package com.weltaria.shouzhuan.helps;

import android.app.Activity;
import android.content.Context;

import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.AppRuntimeException;

import org.json.JSONObject;

/**
 * 通过接口获取用户IP
 */
public class GetMyIpHelper extends CvHelper{
	
	public final static String LOGIN_BY_CLIENT = "LOGIN_BY_CLIENT";
	
	public void init(Context ctx){
		// Falls back to the running app when ctx is null, so getMyIp still works when passed a
		// null activity.
		super.init((ctx!=null)?ctx:NetUserApp.curApp(), 9999);
		itemId = 1;
		cacheExpireTm = 0;//不缓存
	}

	@Override	
	public String getDataUrl(){
		return "http://int.dpool.sina.com.cn/iplookup/iplookup.php?format=json";
	}
	
	public static void getMyIp(Activity act,OnCvDataEvent evt){
		GetMyIpHelper lh = new GetMyIpHelper();
		lh.init(act);
		lh.doGetMyIp(act,evt);
	}
	
	public void doGetMyIp(Context ctx,OnCvDataEvent evt){
		setCvtDataEvt(evt);
		// The lookup runs silently, with no loading text and no progress indicator.
		loadingMessage = "";
		showProgress = false;
		loadData(itemId);
	}
	
	@Override
	public Object doGetCvData(){
		//	使用doGetCvNetJsonData()实现自定义网路查询
		JSONObject res = doGetCvNetJsonData();
		// dataMap is cleared before the null check, so a failed fetch leaves it empty rather than
		// holding the previous reply.
		dataMap.clear();
		if (res==null)
			return null;
		try{		
			parseJsonMap(res,dataMap);
		}catch(Throwable ex){
			ex.printStackTrace();
			// A parse failure is rethrown as AppRuntimeException carrying the original message, so
			// afterFetchData does not fire for it.
			throw new AppRuntimeException("数据解释出错："+ex.getMessage());
		}
		// afterFetchData fires only after a successful parse, and only when cvDataEvt is non-null.
		if (cvDataEvt!=null) cvDataEvt.afterFetchData();
		return res;
	}
}
