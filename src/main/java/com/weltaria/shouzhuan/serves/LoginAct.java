/*
 * Extends the common login screen in two ways. A device check must pass before the inherited login
 * runs, and a version rejection shows an upgrade dialog. The nested LoginUrlParser opens this
 * activity for URLs that isMyUrl accepts.
 */
package com.weltaria.shouzhuan.serves;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.weltaria.common.UserApp;
import com.weltaria.common.act.LoginActivity;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;

public class LoginAct extends LoginActivity {

	@Override
	protected void doLogin(String token) {
		// When the check fails, a toast with code 999 is shown and super.doLogin is never reached,
		// so no login attempt is made.
		if(!WeShareHelper.checkCheatApp(this)){
			UserApp.showToast("设备检测异常，代码:999");
			return;
		}

		super.doLogin(token);
	}

	@Override
	protected void showUpdate(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("登录失败");
		builder.setMessage(msg);
		builder.setPositiveButton("升级",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// download_url is formatted with an empty string argument before opening;
						// the dialog is dismissed after navigation starts.
						CtUrlHelper.gotoURL(
								LoginAct.this,
								null,
								String.format(
										getString(R.string.download_url), ""));
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null);
		builder.show();
	}

	public static class LoginUrlParser extends
			LoginActivity.LoginUrlParser {
		@Override
		public boolean gotoUrl(Context ctx, String url) {
			boolean ret = false;
			// Returns true only for URLs that isMyUrl accepts. returnurl is copied into the intent
			// only when present. ctx is cast to Activity to start the screen.
			if (isMyUrl(url)) {
				ret = true;
				Intent it = new Intent(ctx, LoginAct.class);
				String param = CtUrlHelper.getUrlParamValue(url, "returnurl");
				if (param != null)
					it.putExtra("returnurl", param);
				((Activity) ctx).startActivity(it);
			}
			return ret;
		}

	}

}
