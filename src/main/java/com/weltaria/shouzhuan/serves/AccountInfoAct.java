/*
 * Shows or edits the user's account details (phone, email, QQ and Alipay) through a CvHelper view
 * chosen by mode. doInit reads the "mode" extra and names the view account or account_edit. Once
 * the view loads, afterCvLoaded sets up the title bar: its right button either submits (edit mode)
 * or reopens this screen in edit mode and closes the current one. submitData checks each non-empty
 * field, then posts all four with reqType 97. On success it shows a toast, raises
 * refresh_on_resume and finishes.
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
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.Consts;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 帐号信息窗口
 */
public class AccountInfoAct extends CvActivity {
	private int cvId = -1;
	private int itemId = 1;
	private String viewName = null;

	@SuppressWarnings("unused")
	private Map<String, Object> dataMap = null;

	// 1--修改帐号信息 0--查询帐号信息
	int act_mode = Consts.VIEW_MODE;

	@Override
	public void doInit() {
		Bundle ext = getIntent().getExtras();
		if (ext != null) {
			// The mode extra is a string; it is parsed to an int, with VIEW_MODE as the default.
			act_mode = TypeUtil.ObjectToIntDef(ext.getString("mode"), Consts.VIEW_MODE);
		}

		if (act_mode == Consts.EDIT_MODE) {
			viewName = "account_edit";//修改帐号信息
		} else {
			viewName = "account";//查询帐号信息
		}

		cvHelper = new CvHelper();
		cvHelper.itemId = itemId;
		cvHelper.init(this, cvId);
		// The view name goes to the server as an extra parameter, so one activity serves both
		// modes.
		cvHelper.extraParams = "&addparam=WMCV_ENNAME:" + viewName;
		cvHelper.cacheExpireTm = 0;// 立即过期
	}

	@Override
	public void afterDataLoaded() {
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		// UI setup waits for afterCvLoaded, so the title bar is filled only after the view has
		// loaded.
		baseHelper.init(this);
		baseHelper.title_view.setText("帐号信息");
		if (act_mode == Consts.EDIT_MODE) {
			baseHelper.right_text.setText("提交");
			baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					submitData();
				}
			});
		} else {
			baseHelper.right_text.setText("编辑");
			baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The same screen is opened again with mode set to EDIT_MODE. finish closes
					// this view-mode copy, so the edit screen takes its place.
					CtUrlHelper.gotoURL(AccountInfoAct.this, v, "act://AccountInfo/?&itemId=-1&mode=" + Integer.toString(Consts.EDIT_MODE));
					finish();
				}
			});
		}
		baseHelper.right_layout.setVisibility(View.VISIBLE);
	}

	@Override
	public void doViewClick(View v) {

		// The layout's own submit button does the same as the title-bar button in edit mode.
		if (v.getId() == R.id.btn_submit) {
			submitData();
		}

	}

	private void submitData() {
		String phoneno = ((EditText) findViewById(R.id.edt_phoneno)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.edt_email)).getText().toString().trim();
		String qq = ((EditText) findViewById(R.id.edt_qq)).getText().toString().trim();
		String alipay = ((EditText) findViewById(R.id.edt_alipay)).getText().toString().trim();

		// Empty fields are allowed, and only non-empty ones are checked. The first invalid field
		// shows a toast and stops the submit.
		if (phoneno != null && phoneno.length() > 0 && !CommonUtil.isMobile(phoneno)) {
			UserApp.showToast("无效手机号,请重新输入");
			return;
		}

		if (email != null && email.length() > 0 && !CommonUtil.isEmail(email)) {
			UserApp.showToast("无效电子邮件,请重新输入");
			return;
		}

		if (qq != null && qq.length() > 0 && !CommonUtil.isNum(qq)) {
			UserApp.showToast("无效QQ号,请重新输入");
			return;
		}

		// An Alipay account passes if it looks like either a mobile number or an email. For
		// example, "abc" fails both checks and is rejected.
		if (alipay != null && alipay.length() > 0 && (CommonUtil.isMobile(alipay) == false) && (CommonUtil.isEmail(alipay) == false)) {
			UserApp.showToast("无效支付宝帐号，请重新输入");
			return;
		}

		OnCvDataEvent evt = new OnCvDataEvent() {

			@Override
			public void onDataCanceled() {
				UserApp.showToast(AccountInfoAct.this, "刷新被取消");
			}

			@Override
			public void onDataError(String resMsg) {
				// When showLoginError returns false, the server message is shown in a dialog with
				// a single OK button.
				if (CtUrlHelper.showLoginError(AccountInfoAct.this, resMsg) == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AccountInfoAct.this);
					builder.setTitle("错误");
					builder.setMessage(resMsg);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}

			}

			@Override
			public void onDataLoaded(CvHelper cvh) {
				UserApp.showToast(AccountInfoAct.this, "修改成功");
				// Flags the app so screens that check refresh_on_resume reload when they resume.
				UserApp.curApp().setGParamValue("refresh_on_resume", "1");
				finish();
			}

			@Override
			public void afterFetchData() {

			}
		};

		Map<String, Object> postDataMap = new HashMap<String, Object>();
		// All four fields are posted every time; empty ones are sent as empty strings.
		postDataMap.put("phoneno", phoneno);
		postDataMap.put("email", email);
		postDataMap.put("qq", qq);
		postDataMap.put("alipay", alipay);
		String extparam = "&reqType=97&refresh=1";

		// Sent to the UserOpHelper.ModifyAccountInfoCvId view with a progress text while the
		// request runs.
		CvHelper.subMitData(this, UserOpHelper.ModifyAccountInfoCvId, 1, extparam, postDataMap, "正在提交..", evt);
	}
}
