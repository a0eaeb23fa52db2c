/*
 * Shows one exchange option and submits the user's request for it. doInit turns the launching
 * intent's extras into CvHelper parameters. afterDataLoaded keeps the loaded record in dataMap and
 * fills its "exchangeto" entry from the user's stored account for the record's exchange type.
 * initUI sets the account field's hint by that type. A click on btn_submit runs doSubmit, which
 * checks the entries, posts them with the encrypted password and closes the screen on success.
 * initUI and doSubmit read dataMap without a null check, so they rely on afterDataLoaded having
 * stored a record first.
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
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.ExchangeHelper;

import java.util.HashMap;
import java.util.Map;

public class ExchangeInfoAct extends CvActivity {
	// 清单Id
	private int cvId = ExchangeHelper.ExchangeInfoCvId;
	// 清单id 返回后缀
	private String viewName = null;

	/**
	 * Record loaded by cvHelper and shared by initUI and doSubmit; its "兑换类型" value picks which of
	 * the three known exchange types applies.
	 */
	Map<String, Object> dataMap = null;
	
	/**
	 * Hint chosen in initUI; doSubmit also shows it as the toast when the first account field is
	 * empty, and it stays "" for an unrecognized type.
	 */
	String tt_exchangeto = "";

	@Override
	public void doInit() {
		// Every extra is copied as a string so CvHelper gets a flat String map; with no extras the
		// map starts empty.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle bundleObject = getIntent().getExtras();
		if (bundleObject != null) {
			for (String k : bundleObject.keySet()) {
				String v = TypeUtil.ObjectToString(bundleObject.get(k));
				parMap.put(k, v);
			}
		}
		cvHelper = new CvHelper();
		viewName = "exchange";
		// Fixed query parts come first and a caller's "extraParams" extra is appended after them,
		// e.g. "&x=1" gives "&reqType=71&addparam=WMCV_ENNAME:exchange&x=1".
		String extraParams = "&reqType=71&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) {
			extraParams = extraParams + parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		// 24 * 3600 * 1000 = 86,400,000 ms, so loaded data is cached for one day.
		cvHelper.cacheExpireTm = 24 * 3600 * 1000L;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		dataMap = cvHelper.getCurrentDataMap();
		
		if (cvHelper.getCurrentDataMap() != null) {
			// The user property read depends on the type: ALIPAY, QQ or PHONENO. Any other type
			// leaves "exchangeto" untouched.
			if(ExchangeHelper.EX_TYPE_ALIPAY.equals(dataMap.get("兑换类型"))){
				dataMap.put("exchangeto", UserApp.curApp().getUserProps().get("ALIPAY"));
			} else if(ExchangeHelper.EX_TYPE_QQ.equals(dataMap.get("兑换类型"))){
				dataMap.put("exchangeto", UserApp.curApp().getUserProps().get("QQ"));
			} else if(ExchangeHelper.EX_TYPE_TEL.equals(dataMap.get("兑换类型"))){
				dataMap.put("exchangeto", UserApp.curApp().getUserProps().get("PHONENO"));
			} 
		}
	}

	
	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("兑换");
		
		// The hint follows the same three-way type check as afterDataLoaded; an unmatched type
		// leaves the hint empty.
		if(ExchangeHelper.EX_TYPE_ALIPAY.equals(dataMap.get("兑换类型"))){
			tt_exchangeto="请输入支付宝帐号";
		} else if(ExchangeHelper.EX_TYPE_QQ.equals(dataMap.get("兑换类型"))){
			tt_exchangeto="请输入QQ号";
		} else if(ExchangeHelper.EX_TYPE_TEL.equals(dataMap.get("兑换类型"))){
			tt_exchangeto="请输入手机号";
		} 
		EditText edt_exchangeto = (EditText) findViewById(R.id.edt_exchangeto);
		edt_exchangeto.setHint(tt_exchangeto);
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
		// A type outside the three known ones stops here with an upgrade message, before any field
		// is read.
		if(!(ExchangeHelper.EX_TYPE_ALIPAY.equals(dataMap.get("兑换类型"))
				|| ExchangeHelper.EX_TYPE_QQ.equals(dataMap.get("兑换类型"))
				|| ExchangeHelper.EX_TYPE_TEL.equals(dataMap.get("兑换类型")))){
			UserApp.showMessage(this, "提示", "您的程序版本太低无法进行兑换，请升级");
			return;
		}
		EditText edt_exchangeto = (EditText) findViewById(R.id.edt_exchangeto);
		String exchangeto = edt_exchangeto.getText().toString().trim();
		// An empty first entry after trimming shows the type's hint text as the warning.
		if(exchangeto ==null || "".equals(exchangeto)){
			UserApp.showToast(this, tt_exchangeto.trim());
			return;
		}
		
		EditText edt_exchangeto2 = (EditText) findViewById(R.id.edt_exchangeto2);
		String exchangeto2 = edt_exchangeto2.getText().toString().trim();
		
		if(exchangeto2 ==null || "".equals(exchangeto2)){
			UserApp.showToast(this, "请再次确认输入");
			return;
		}
		
		// Both account entries must match exactly after trimming, e.g. "123" and " 123 " pass.
		if(!exchangeto.equals(exchangeto2)){
			UserApp.showToast(this, "两次输入不一致");
			return;
		}
		
		EditText edt_pwd = (EditText) findViewById(R.id.edt_pwd);
		// Unlike the account fields, the password is not trimmed, so leading or trailing spaces
		// are kept.
		String pwd = edt_pwd.getText().toString();
		
		if(pwd ==null || "".equals(pwd)){
			UserApp.showToast(this, "请输入登录密码");
			return;
		}
		// Result callbacks for the post: a cancel shows a toast, an error shows a dialog, and
		// success shows a toast, flags a refresh and closes.
		OnCvDataEvent evt = new OnCvDataEvent() {

			@Override
			public void afterFetchData() {

			}

			@Override
			public void onDataCanceled() {
				String msg = "刷新被取消";
				UserApp.showToast(ExchangeInfoAct.this, msg);
			}

			@Override
			public void onDataError(String errMsg) {
				// If CtUrlHelper.showLoginError returns true, it has dealt with the error and no
				// dialog is shown.
				if (CtUrlHelper.showLoginError(ExchangeInfoAct.this, errMsg))
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ExchangeInfoAct.this);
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
				String msg = "提交成功，请等待客服审核";
				UserApp.showToast(ExchangeInfoAct.this, msg);
				// Sets the global "refresh_on_resume" flag to "1" before finishing, so another
				// screen can notice it.
				UserApp.curApp().setGParamValue("refresh_on_resume", "1");
				ExchangeInfoAct.this.finish();
			}
		};
		
		 
		Map<String,Object> PostDataMap = new HashMap<String, Object>(); 
		try {
			// If encryption or the submit call throws, the stack trace is printed and the user
			// sees no message.
			String epwd = EncryptUtil.encryptLoginPass(pwd);
			PostDataMap.put("pwd", epwd);
			PostDataMap.put("exchangeto", exchangeto);
			// The exchange type id sent is cvHelper.itemId, the item this screen was loaded for.
			PostDataMap.put("exchangetypeid", cvHelper.itemId);
			// Posts to AddExchangeCvId with reqType 72 and shows "正在提交.." while the request runs.
			CvHelper.subMitData(ExchangeInfoAct.this, ExchangeHelper.AddExchangeCvId, 1, "&reqType=72", PostDataMap,
					"正在提交..", evt);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	
}
