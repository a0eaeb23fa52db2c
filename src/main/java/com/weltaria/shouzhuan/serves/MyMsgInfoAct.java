/*
 * Shows one message's detail in a WebView, loaded through CvHelper with reqType=86. doInit passes
 * the intent extras through, appends any caller extraParams and sets an hour of cache expiry.
 * afterCvLoaded builds the title bar with a refresh button and renders the message as HTML.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserHisHelper;

import java.util.HashMap;
import java.util.Map;

public class MyMsgInfoAct extends CvActivity {
	private int cvId = UserHisHelper.MyMsgInfoCvId;// 对应cv配置中的id

	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			for (String k : bd.keySet()) {
				Object obj = bd.get(k);
				parMap.put(k, TypeUtil.ObjectToString(obj));
			}
		}

		cvHelper = new CvHelper();

		String extraParams = "&reqType=86&addparam=WMCV_ENNAME:mymsginfo";
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		// 60 * 60 * 1000 ms = 3,600,000 ms, one hour.
		cvHelper.cacheExpireTm = 60 * 60 * 1000;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		// title
		baseHelper.init(this);
		baseHelper.title_view.setText("详细信息");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		
		WebView wv = (WebView)this.findViewById(R.id.wv_content);
		
		WebSettings ws = wv.getSettings();
		ws.setAllowFileAccess(false);
		ws.setJavaScriptEnabled(true);
		ws.setPluginsEnabled(true);
		// Colour 0 is fully transparent ARGB, so the layout behind the WebView shows through.
		wv.setBackgroundColor(0); 
		String fco="<html><body style='margin:0;padding:0;'>";
		// Falls back to the 标题 value when 内容 is empty, so a message without body text still shows
		// its title.
		String data = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("内容"));
		if(TextUtils.isEmpty(data)){
			data = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("标题"));
		}
		// Wrapping in a zero-margin body keeps the content flush with the view's edges.
		data = fco+data+"</body></html>";
		wv.loadDataWithBaseURL("", data, "text/html", "utf-8", "");
	}

	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}
	
	void refreshData(){
		// Reloads the same request through the base class, which calls afterCvLoaded again.
		this.loadData(true);
	}
}
