/*
 * Asks the server's update address for version, url and memo. If the server version is higher than
 * this app's, a dialog opens the download url. A background check uses no progress text, and it
 * stays silent on errors and when no update exists unless ForceUpdate is set. Only the highest
 * version is compared; there is no per-user state.
 */
package com.weltaria.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 检查更新：服务器的当前版本比本应用新时提示下载；ForceUpdate 为 true 时没有新版本也提示
 */
public class AppUpdateHelper {
	public static boolean ForceUpdate = false;

	/** bShowProgress：显示检查进度；mode 未使用 */
	public static void checkUpdate(final Activity act, boolean bShowProgress, int mode) {
		CvHelper h = CvHelper.forUrl(NetUserApp.curApp().getServerUrl() + "update?sid=" + NetUserApp.curApp().getSessionId());
		CvHelper.subMitData(h, act, -1, 1, "", null, bShowProgress ? "正在检查更新.." : null, new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvh) {
				String ver = TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("version"));
				final String url = TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("url"));
				double cur = TypeUtil.ObjectToDoubleDef(UserApp.getVersionName(act), 0);
				// Versions are compared as doubles, with 0 as the fallback. Server "2.1" against
				// app "2.0" shows the dialog, but "1.10" parses to 1.1 and so ranks below "1.9".
				if (TypeUtil.ObjectToDoubleDef(ver, 0) > cur) {
					new AlertDialog.Builder(BaseActivityHelper.dialogContext(act)).setTitle(R.string.UMUpdateTitle)
							.setMessage(act.getString(R.string.new_version_hint) + " " + ver + "\n"
									+ TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("memo")))
							.setPositiveButton(R.string.UMUpdateNow, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// A null view is passed because the click comes from a dialog
									// button, not from a view.
									CtUrlHelper.gotoURL(act, null, url);
								}
							}).setNegativeButton(R.string.UMNotNow, null).show();
				} else if (ForceUpdate) {
					UserApp.showToast(act, act.getString(R.string.UMNoUpdate));
				}
			}

			public void onDataError(String errMsg) {
				if (ForceUpdate)
					UserApp.showToast(act, errMsg);
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
	}
}
