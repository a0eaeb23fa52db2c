package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MyCenterAct extends CvActivity {
	
	/**
	 * Sent as the "pwdtype" value of a password change; PAY_PWD_TYPE also switches the dialog
	 * labels in modifyPassword.
	 */
	static final int LOGIN_PWD_TYPE = 0;
	static final int PAY_PWD_TYPE = 1;
	
	/**
	 * Used twice in doInit, as the reqType query value and as the "cvId" parameter.
	 */
	private final int cvId = UserOpHelper.UserInfoCvId;
	private String viewName = null;
	private Map<String, Object> dataMap = null;
	
	/**
	 * These fields start at 0 or "" and keep their last values when a load returns no data map.
	 */
	Integer score = 0;
	Integer rescoresum = 0;
	Integer scoresum = 0;
	Integer exscoresum = 0;
	Integer userexp = 0;
	Integer userexplev = 0;
	Integer updateexp = 0;
	Integer levelexp = 0;
	String paypwd = "";
	String refcode = "";
	String loginpwd = "";
	String memo = "";
	
	@Override
	public void doInit() {
		// Every extra is turned into a string so it fits the String map that initCvHelperParams
		// takes.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = getIntent().getExtras();
		if (ext != null) {
			Set<String> keySet = ext.keySet();
			for (String k : keySet) {
				parMap.put(k, TypeUtil.ObjectToString(ext.get(k)));
			}
			
		}
		this.canFinish = false;
		this.cvHelper = new CvHelper();
		viewName = "mycenter";
		// With viewName "mycenter" this gives
		// "&checklogin=1&reqType=<cvId>&addparam=WMCV_ENNAME:mycenter". A caller's own extraParams
		// is appended after it, so a caller can add parameters but not drop these.
		String extraParams = "&checklogin=1&reqType=" + cvId + "&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) extraParams = extraParams + parMap.get("extraParams");
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		
		// Set before initCvHelperParams so that call already sees the value.
		cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}
	
	@Override
	public void afterDataLoaded() {
		
		// Null here leaves every field at its previous value, and initUI still draws with those.
		dataMap = cvHelper.getCurrentDataMap();
		
		if (dataMap != null) {
			// ObjectToIntDef falls back to 0, so a missing or non-numeric key shows as 0 rather
			// than failing.
			score = TypeUtil.ObjectToIntDef(dataMap.get("score"), 0);		
			refcode = TypeUtil.ObjectToString(dataMap.get("refcode"));			
			paypwd = TypeUtil.ObjectToString(dataMap.get("paypwd"));
			loginpwd = TypeUtil.ObjectToString(dataMap.get("loginpwd"));
			
			rescoresum = TypeUtil.ObjectToIntDef(dataMap.get("rescoresum"), 0);
			scoresum = TypeUtil.ObjectToIntDef(dataMap.get("scoresum"), 0);
			exscoresum = TypeUtil.ObjectToIntDef(dataMap.get("exscoresum"), 0);		
			
			userexp = TypeUtil.ObjectToIntDef(dataMap.get("userexp"), 0);
			userexplev = TypeUtil.ObjectToIntDef(dataMap.get("userexplev"), 0);
			updateexp = TypeUtil.ObjectToIntDef(dataMap.get("updateexp"), 0);
			levelexp = TypeUtil.ObjectToIntDef(dataMap.get("levelexp"), 0);
			
			// The fresh server map is handed to the app-wide user info and saved before this
			// screen draws.
			UserApp.curApp().updateUserInfo(dataMap);
			UserApp.curApp().saveUserInfo();
			// The placeholder name is put only after saveUserInfo has already run on this map.
			if (!WeShareApp.curApp().isInitedAccountInfo())
			{
				dataMap.put("username", "未设置");
			}
		}
	}
	
	@Override
	public void afterCvLoaded() {
		initUI();
	}
	
	private void initUI() {
		// baseHelper must be initialised before its title and right-hand views are used below.
		baseHelper.init(this);
		baseHelper.title_view.setText("我的账户");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-requests the data, so the fields are read again from the new response.
				MyCenterAct.this.loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		
		baseHelper.left_layout.setVisibility(View.GONE);
		
		// tv_title: 积分总额
		String tt_score = "积分:  <font color='#FF4500'>" + score + "</font>";
		((TextView) findViewById(R.id.tv_title)).setText(Html.fromHtml(tt_score));
		
		// tv_level: 等级
		String tt_level = "<strong><font color='#FF4500'>" + WeShareHelper.showExpLevelGraph(userexplev) + "</font></strong>";
		((TextView) findViewById(R.id.tv_level)).setText(Html.fromHtml(tt_level));		
		
		// With levelexp 100 and updateexp 30 the bar sits at 70 of 100. If updateexp is greater
		// than levelexp, the negative value is clamped to 0 by ProgressBar.
		ProgressBar progress_update = (ProgressBar) findViewById(R.id.progress_update);
		progress_update.setMax(levelexp);
		progress_update.setProgress(levelexp - updateexp);
		
		// tv_refcode: 推广码
		String tt_refcode = "推&nbsp;&nbsp;广&nbsp;&nbsp;码:  <font color='#FF4500'>" + refcode + "</font>";
		((TextView) findViewById(R.id.tv_refcode)).setText(Html.fromHtml(tt_refcode));
		
		// tv_rescoresum: 推广已赚
		String tt_rescoresum = "推广已赚:  <font color='#FF4500'>" + rescoresum + "</font>  积分";
		((TextView) findViewById(R.id.tv_rescoresum)).setText(Html.fromHtml(tt_rescoresum));
		
		// tv_exscoresum: 累计兑换
		String tt_exscoresum = "累计兑换:  <font color='#FF4500'>" + exscoresum + "</font>  积分";
		((TextView) findViewById(R.id.tv_exscoresum)).setText(Html.fromHtml(tt_exscoresum));
		
		// tv_scoresum: 总积分
		String tt_scoresum = "累计已赚:  <font color='#FF4500'>" + scoresum + "</font>  积分";
		((TextView) findViewById(R.id.tv_scoresum)).setText(Html.fromHtml(tt_scoresum));
		
		// tv_memo: 帐号设置提示
		memo = "";
		{
			// An account that is not set up gets a clickable red prompt leading to AccountInit and
			// the "not set up" avatar. Otherwise the prompt is hidden and the normal avatar is
			// shown.
			TextView tv_memo = (TextView)findViewById(R.id.tv_memo);
			if (!WeShareApp.curApp().isInitedAccountInfo())
			{
				memo = "提示:  <font color='red'>点击这里</font>设置帐号后才可兑换";
				tv_memo.setText(Html.fromHtml(memo));
				tv_memo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://AccountInit/");
					}
				});
				tv_memo.setVisibility(View.VISIBLE);
				((ImageView) findViewById(R.id.img_user)).setImageResource(R.drawable.ic_user_no_setup);
			}
			else
			{
				((ImageView) findViewById(R.id.img_user)).setImageResource(R.drawable.ic_user);
				tv_memo.setVisibility(View.GONE);
			}
		}

		// The default text is plain; checkNewMsg only swaps in the coloured notice.
		TextView tt_mymsg = (TextView) findViewById(R.id.tt_mymsg);
		String str_tt_mymsg = "我的消息:  当前没有新消息";
		if (UserOpHelper.checkNewMsg())
		{
			str_tt_mymsg = "我的消息:  <font color='#436EEE'>您有新的消息</font>";
		}
		tt_mymsg.setText(Html.fromHtml(str_tt_mymsg));
	}

	@Override
	public void doViewClick(View v) {
		// An account that is set up gets a two-item menu. Otherwise the click goes straight to the
		// setup page, as the memo prompt does.
		if (v.getId() == R.id.layout_myset) {
			if (WeShareApp.curApp().isInitedAccountInfo()) {

				new AlertDialog.Builder(this).setTitle("帐号设置").setItems(new String[]{"修改登录密码", "修改帐号信息"}, new android.content.DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The indexes follow the order of the items array above, so the two must
						// be changed together.
						switch (which)
						{
							case 0:
								modifyPassword(MyCenterAct.LOGIN_PWD_TYPE);
								break;
							case 1:
								showAccountInfo();
								break;
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, null).show();
			}
			else
			{
				CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://AccountInit/");
			}
		} else if (v.getId() == R.id.layout_exchange) {
			showExchangeList();
		} else if (v.getId() == R.id.layout_exscoresum) {
			CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://UserExchangelist/");
		} else if (v.getId() == R.id.layout_scoresum) {
			CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://UserScoreList/");
		} else if (v.getId() == R.id.layout_refuser) {
			CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://UserRefuserList/");
		} else if (v.getId() == R.id.layout_mymsg) {
			CtUrlHelper.gotoURL(MyCenterAct.this, v, "act://MyMsgList/");
		} else if (v.getId() == R.id.btn_changeuser) {
			// Opens the login page with returnurl=refresh added to the URL.
			String loginUrl = CtUrlHelper.setUrlParamValue("app://login/", "returnurl", "refresh");
			CtUrlHelper.gotoURL(this, v, loginUrl);
		} else if (v.getId() == R.id.forget_password) {
			UserApp.curApp().findPassword(this);
		} else if (v.getId() == R.id.layout_refcode) {
			// The referral-code row and the share row both open the same app share.
			WeShareHelper.shareApp(this);
		}else if (v.getId() == R.id.layout_share) {
			WeShareHelper.shareApp(this);
		} else {
			// Any id not matched above is left to the base activity.
			super.doViewClick(v);
		}
	}
	
	void modifyPassword(int pwdType)
	{
		// Defaults ask for the old password, the new one and a repeat.
		String title = "", tv_tt0 = "请输入原密码:  ", tv_tt1 = "请输入新密码:  ", tv_tt2 = "确认新密码:  ";
		if (pwdType == LOGIN_PWD_TYPE)
		{
			title = "设置登录密码";
		}
		else if (pwdType == PAY_PWD_TYPE)
		{
			title = "设置兑换密码";
			// When no pay password exists yet, the first field asks for the login password as
			// verification, and the others ask to set the pay password.
			if (paypwd == null || paypwd.length() == 0)
			{
				tv_tt0 = "验证登录密码:  ";
				tv_tt1 = "设置兑换密码:  ";
				tv_tt2 = "确认兑换密码:  ";
			}
		}
		AlertDialog.Builder bd = new AlertDialog.Builder(this);
		// Final so the positive-button listener can read the three EditTexts from it.
		final View viewDialog = View.inflate(this, R.layout.dialog_modify_pwd, null);
		((TextView) viewDialog.findViewById(R.id.tv_pwd0)).setText(tv_tt0);
		((TextView) viewDialog.findViewById(R.id.tv_pwd1)).setText(tv_tt1);
		((TextView) viewDialog.findViewById(R.id.tv_pwd2)).setText(tv_tt2);		
		bd.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
			.setView(viewDialog)
			.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String pwd0 = ((EditText) viewDialog.findViewById(R.id.edt_pwd0)).getText().toString();
					String pwd1 = ((EditText) viewDialog.findViewById(R.id.edt_pwd1)).getText().toString();
					String pwd2 = ((EditText) viewDialog.findViewById(R.id.edt_pwd2)).getText().toString();
					// The dialog is dismissed explicitly only when doModifyPwd accepts the input
					// and starts the submit.
					if (doModifyPwd(pwdType, pwd0, pwd1, pwd2)) {
						dialog.dismiss();
					}
				}
			}).setNegativeButton("取消", null);
		bd.create().show();
	}
	
	/**
	 * Checks run in order, and the first failure shows one toast and returns false. True means
	 * only that the request was sent; the server's answer comes back later through evt.
	 */
	boolean doModifyPwd(int pwdType, String pwd0, String pwd1, String pwd2)
	{
		boolean result = false;
		String hint = "";
		if (pwd0 == null || pwd0.length() == 0) {
			hint = "请输入原密码";
			// Matches the label change in modifyPassword for a pay password that is not yet set.
			if (pwdType == PAY_PWD_TYPE &&
					(paypwd == null || paypwd.length() == 0)) {
				hint = "请输入登录密码";
			}
			UserApp.showToast(this, hint);
		} else if (pwd1 == null || pwd1.length() == 0) {
			hint = "请输入新密码";
			UserApp.showToast(this, hint);
		} else if (pwd2 == null || pwd2.length() == 0) {
			hint = "请重复新密码";
			UserApp.showToast(this, hint);
		} else if (!pwd1.equals(pwd2)) {
			hint = "两次密码不一致";
			UserApp.showToast(this, hint);
		} else {
			OnCvDataEvent evt = new OnCvDataEvent() {
				
				@Override
				public void onDataLoaded(CvHelper cvh) {
					// On success the account data is reloaded so fields such as paypwd reflect the
					// change.
					UserApp.showToast(MyCenterAct.this, "修改成功");
					MyCenterAct.this.loadData(true);
				}
				
				@Override
				public void onDataError(String errMsg) {
					// showLoginError handles login-related errors itself. Any other message is
					// shown in an alert.
					if (!CtUrlHelper.showLoginError(MyCenterAct.this, errMsg)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyCenterAct.this);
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
				}
				
				@Override
				public void onDataCanceled() {
					UserApp.showToast(MyCenterAct.this, "刷新被取消");
				}
				
				@Override
				public void afterFetchData() {
					
				}
			};
			
			Map<String, Object> postDataMap = new HashMap<String, Object>();
			// If encryption throws, a toast is shown and false is returned, so nothing is
			// submitted.
			try {
				postDataMap.put("pwdtype", pwdType);
				postDataMap.put("pwd0", EncryptUtil.encryptLoginPass(pwd0));
				postDataMap.put("pwd1", EncryptUtil.encryptLoginPass(pwd1));
			} catch (Exception e) {
				e.printStackTrace();
				UserApp.showToast(this, "执行错误");
				return result;
			}
			
			//提交命令
			CvHelper.subMitData(this, cvHelper.cvId, cvHelper.itemId, "&reqType=96&refresh=1", postDataMap, "正在提交..", evt);
			result = true;
		}
		return result;
	}

	void showAccountInfo() {
		// Opens the account info page with itemId=-1.
		String url = "act://AccountInfo/?&itemId=-1";
		CtUrlHelper.gotoURL(this, getRootView(), url);
	}
	
	private void showExchangeList()
	{
		// The main activity is cast to MainActGroup. Menu button 1 is clicked there instead of
		// opening a new page.
		MainActGroup actGroup = (MainActGroup)UserApp.curApp().getMainAct();
		actGroup.doClickMenuButton(1);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The shared main menu handler gets the item first, and super runs only if that handler
		// does not take it.
		boolean isDone = WeShareHelper.onMainMenuItemSelected(this, featureId, item);
		if (!isDone) isDone = super.onMenuItemSelected(featureId, item);
		return isDone;
	}

	@Override
	public void execBackKey() {
		// The back key is passed to the main tab group rather than closing this activity.
		MainActGroup actGroup = (MainActGroup)UserApp.curApp().getMainAct();
		actGroup.execBackKey();
	}
}
