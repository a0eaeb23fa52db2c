package com.weltaria.common.act;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 登录页（app://login/?returnurl=…）。登录成功后 returnurl 为 refresh 时刷新来源界面，
 *               为其他地址时打开该地址。注册页留下的全局参数 loginInfo 会填入并自动登录
 */
public class LoginActivity extends BaseAct {
	/** 服务器“版本过低”错误的消息开头 */
	public static final String UPDATE_ERROR = "您的版本过低";

	protected EditText edtUserName;
	protected EditText edtPassword;
	protected CheckBox chkAutoLogin;

	@Override
	protected void setContentView() {
		setContentView(R.layout.act_login);
	}

	@Override
	protected void initControls() {
		super.initControls();
		baseHelper.title_view.setText("登录");
		edtUserName = (EditText) findViewById(R.id.edt_username);
		edtPassword = (EditText) findViewById(R.id.edt_password);
		chkAutoLogin = (CheckBox) findViewById(R.id.auto_login);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Object info = UserApp.curApp().getGParamObject("loginInfo");
		if (info instanceof Map) {
			// The map is removed before use, so the prefilled data is used once and a later resume
			// does not log in again.
			UserApp.curApp().removeGParam("loginInfo");
			Map<?, ?> loginInfo = (Map<?, ?>) info;
			edtUserName.setText(TypeUtil.ObjectToString(loginInfo.get("username")));
			edtPassword.setText(TypeUtil.ObjectToString(loginInfo.get("password")));
			// Only a String "1" matches; any other value just fills the fields.
			if ("1".equals(loginInfo.get("autologin")))
				doLogin(null);
		}
	}

	@Override
	public void onClick_Event(View v) {
		int id = v.getId();
		if (id == R.id.btn_ok) {
			doLogin(null);
		} else if (id == R.id.clear_username) {
			edtUserName.setText("");
		} else if (id == R.id.clear_password) {
			edtPassword.setText("");
		} else if (id == R.id.forget_password) {
			UserApp.curApp().findPassword(this);
		} else if (id == R.id.btn_ok2) {
			CtUrlHelper.gotoURL(this, v, "act://Register/");
		} else if (id == R.id.tv_policy) {
			CtUrlHelper.gotoURL(this, v, "act://Policy/");
		}
	}

	/** 登录，token 未使用 */
	protected void doLogin(String token) {
		// The user name is trimmed, but the password is used exactly as typed.
		String name = edtUserName.getText().toString().trim();
		String pwd = edtPassword.getText().toString();
		if (name.length() == 0) {
			UserApp.showToast(this, "请输入用户名");
			return;
		}
		if (pwd.length() == 0) {
			UserApp.showToast(this, "请输入密码");
			return;
		}
		String password;
		try {
			password = EncryptUtil.encryptLoginPass(pwd);
		} catch (Exception e) {
			UserApp.showToast(this, "执行错误");
			return;
		}
		// When the layout has no checkbox, auto login counts as on.
		final boolean autoLogin = chkAutoLogin == null || chkAutoLogin.isChecked();
		NetUserApp.curApp().signOn(this, name, password, "正在登录..", new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvHelper) {
				if (!autoLogin)
					NetUserApp.curApp().setSharePrefParamValue("lastPassword", "");
				String returnUrl = getIntent().getStringExtra("returnurl");
				// "refresh" leaves refresh_on_resume = "1" in the global parameters instead of
				// opening a screen. Any other non-empty returnurl is opened before this screen
				// finishes.
				if ("refresh".equals(returnUrl))
					UserApp.curApp().setGParamValue("refresh_on_resume", "1");
				else if (returnUrl != null && returnUrl.length() > 0)
					CtUrlHelper.gotoURL(LoginActivity.this, null, returnUrl);
				setResult(RESULT_OK);
				finish();
			}

			public void onDataError(String errMsg) {
				// Only messages starting with UPDATE_ERROR go to showUpdate; a null message falls
				// through to the failure dialog.
				if (errMsg != null && errMsg.startsWith(UPDATE_ERROR))
					showUpdate(errMsg);
				else
					UserApp.showMessage(LoginActivity.this, "登录失败", errMsg);
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
	}

	/** 服务器要求升级时调用 */
	protected void showUpdate(String msg) {
		// By default this shows the same failure dialog as any other error.
		UserApp.showMessage(this, "登录失败", msg);
	}

	/** app://login/[?returnurl=…] */
	public static class LoginUrlParser extends CtUrlHelper.UrlParser {
		public boolean isMyUrl(String url) {
			return url != null && url.startsWith("app://login/");
		}

		public boolean gotoUrl(Context ctx, String url) {
			if (!isMyUrl(url))
				return false;
			Intent it = new Intent(ctx, LoginActivity.class);
			// The value is taken as is, without decoding, and is null when the address has no
			// returnurl.
			it.putExtra("returnurl", CtUrlHelper.getUrlParamValue(url, "returnurl"));
			// Starting an activity from a context that is not an activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			if (!(ctx instanceof Activity))
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
			return true;
		}
	}
}
