/*
 * Lets the user pay points to a merchant. doInit builds the CvHelper request, and afterDataLoaded
 * keeps the merchant name and code from the loaded record. initUI adds a title-bar refresh button
 * that reloads the data. A submit click validates the points, asks for confirmation and then runs
 * submitData, which posts the points with the merchant code and closes the screen on success.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.ShopHelper;

import java.util.HashMap;
import java.util.Map;

public class ExchangeShopInfoAct extends CvActivity {
	// 清单Id
	private int cvId = ShopHelper.ShopExchangeInfoCvId;
	// 清单id 返回后缀
	private String viewName = null;
	
	/**
	 * Merchant name, shown in the confirmation message; stays "" if no data map was loaded.
	 */
	private String shoptitle = "";
	/**
	 * Merchant code, sent to the server as "exchangeto".
	 */
	private String shopcode = "";

	Map<String, Object> dataMap = null;
	
	String tt_exchangeto = "";
	
	/**
	 * Points entered by the user; doSubmit sets this field and submitData reads it once the dialog
	 * is confirmed.
	 */
	int exchangescore = 0;

	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle bundleObject = getIntent().getExtras();
		if (bundleObject != null) {
			for (String k : bundleObject.keySet()) {
				String v = TypeUtil.ObjectToString(bundleObject.get(k));
				parMap.put(k, v);
			}
		}
		cvHelper = new CvHelper();
		viewName = "exchange_shop";
		String extraParams = "&reqType=51&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) {
			extraParams = extraParams + parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		// 60 * 60 * 1000 = 3,600,000 ms, a one-hour cache.
		cvHelper.cacheExpireTm = 60*60*1000L;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		dataMap = cvHelper.getCurrentDataMap();
		
		if (cvHelper.getCurrentDataMap() != null) {
			shoptitle = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("商家名称"));
			shopcode = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap().get("商家编码"));
		}
	}

	
	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("商家优惠兑换");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		// The refresh button calls loadData(true) through refreshData.
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		
	}
	
	void refreshData(){
		loadData(true);
	}
    
	@Override
	public void doViewClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			doSubmit();
		} else {
			super.doViewClick(v);
		}
	}
	
	void doSubmit(){
		EditText edt_exchangescore = (EditText) findViewById(R.id.edt_exchangescore);
		// The trimmed text is converted with 0 as the default; a result of 0 or below, e.g. "0" or
		// "-5", stops with a prompt.
		exchangescore = TypeUtil.ObjectToIntDef(edt_exchangescore.getText().toString().trim(),0);
		if(exchangescore<=0){
			UserApp.showToast(this, "请输入支付的积分");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = "提示";
		builder.setTitle(title);
		builder.setMessage("您确认支付"+ exchangescore + "积分给商家"+shoptitle+"？");
		// Only the positive button submits; the negative button has no listener and just closes
		// the dialog.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				submitData();
			}
		}).setNegativeButton("取消", null);
		builder.show();
	}
	
	void submitData(){
		OnCvDataEvent evt = new OnCvDataEvent() {

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {
				String msg = "刷新被取消";
				UserApp.showToast(ExchangeShopInfoAct.this, msg);
			}

			@Override
			public void onDataError(String errMsg) {
				// If showLoginError returns true it has handled the error, so no dialog is shown.
				if (CtUrlHelper.showLoginError(ExchangeShopInfoAct.this, errMsg))
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ExchangeShopInfoAct.this);
				builder.setTitle("错误");
				builder.setMessage(errMsg);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}

			@Override
			public void onDataLoaded(com.weltaria.common.ct.CvHelper cvh) {
				String msg = "支付成功，请等待商家给您兑换";
				UserApp.showToast(ExchangeShopInfoAct.this, msg);
				// Sets the global refresh flag before closing, as ExchangeInfoAct does on success.
				UserApp.curApp().setGParamValue("refresh_on_resume", "1");
				ExchangeShopInfoAct.this.finish();
			}
		};
		 
		Map<String,Object> PostDataMap = new HashMap<String, Object>(); 
		try {
			PostDataMap.put("exchangescore", exchangescore);
			PostDataMap.put("exchangeto", shopcode);
			// Posts to AddShopExchangeCvId with reqType 52; any exception is only printed.
			CvHelper.subMitData(ExchangeShopInfoAct.this, ShopHelper.AddShopExchangeCvId, 1, "&reqType=52", PostDataMap,
					"正在提交..", evt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
}
