/*
 * Application subclass that holds the server address, the current session id and user name, and
 * the sign-on and online-config requests built on CvHelper.forUrl. signOn posts credentials and,
 * on the fetch thread, stores the returned sid and username before the caller's onDataLoaded runs.
 * clearLoginInfo resets both to the guest state. Other requests read sessionId when their URL is
 * built.
 */
package com.weltaria.common.net;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.provider.Settings;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 联网应用：服务器地址、会话与登录状态
 */
public class NetUserApp extends UserApp {
	public static final String GUEST = "guest";

	private String sessionId = "";
	private String userName = GUEST;

	public static NetUserApp curApp() {
		return (NetUserApp) UserApp.curApp();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Starts when the process is created, before any sign-on, so the config request carries an
		// empty sid.
		loadOnlineConfig();
	}

	/** 在后台取服务器的在线参数，存入配置供 BaseActivityHelper.getOnlineConfigParams 读取 */
	public void loadOnlineConfig() {
		CvHelper h = CvHelper.forUrl(getServerUrl() + "config?sid=" + sessionId);
		CvHelper.subMitData(h, this, -1, 1, "", null, null, new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvh) {
				// Each top-level key is saved with the ONLINE_CONFIG prefix, and each value is
				// stored as text.
				for (Map.Entry<String, Object> e : cvh.getCurrentDataMap().entrySet())
					setSharePrefParamValue(BaseActivityHelper.ONLINE_CONFIG + e.getKey(), TypeUtil.ObjectToString(e.getValue()));
			}

			// Failures are ignored.
			public void onDataError(String errMsg) {
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
	}

	/** 服务器地址：servers_list 的第一项 */
	public String getServerUrl() {
		// Always the first entry of servers_list. Paths such as "cv?" are appended directly, so
		// the entry must end where a path can follow.
		return getResources().getStringArray(R.array.servers_list)[0];
	}

	/** 登录地址，已带查询参数 */
	public String getCtSignOnUrl() {
		return getServerUrl() + "signon?deviceid=" + getAndroidId() + "&ver=" + getVersionName(this);
	}

	public String getAndroidId() {
		return TypeUtil.ObjectToString(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isLoggedIn() {
		// Any user name other than guest counts as logged in.
		return !GUEST.equals(userName);
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * 登录：password 为编码后的密码（或 LOGIN_BY_CLIENT）。成功后保存用户名、密码和用户属性，再回调 evt
	 */
	public void signOn(Context ctx, final String name, final String password, String loadingMsg, final OnCvDataEvent evt) {
		Map<String, Object> post = new HashMap<String, Object>();
		post.put("username", name);
		post.put("password", password);
		final CvHelper h = CvHelper.forUrl(getCtSignOnUrl() + "&sid=" + sessionId);
		CvHelper.subMitData(h, ctx, -1, 1, "", post, loadingMsg, new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvh) {
				if (evt != null)
					evt.onDataLoaded(cvh);
			}

			public void onDataError(String errMsg) {
				if (evt != null)
					evt.onDataError(errMsg);
			}

			public void onDataCanceled() {
				if (evt != null)
					evt.onDataCanceled();
			}

			// 在取数线程里先记下登录状态，调用方的 afterFetchData 之后即为已登录
			public void afterFetchData() {
				Map<String, Object> data = h.getCurrentDataMap();
				sessionId = TypeUtil.ObjectToString(data.get("sid"));
				userName = TypeUtil.ObjectToString(data.get("username"));
				// Old user attributes are cleared before the new data is applied, so none from a
				// previous account remain.
				clearUserInfo();
				updateUserInfo(data);
				saveUserInfo();
				// Saved only after a successful reply, so a failed sign-on leaves the previously
				// saved credentials in place.
				setSharePrefParamValue("lastUserName", name);
				setSharePrefParamValue("lastPassword", password);
				if (evt != null)
					evt.afterFetchData();
			}
		});
	}

	/** 本地注销：清除会话与用户属性 */
	public void clearLoginInfo() {
		sessionId = "";
		userName = GUEST;
		clearUserInfo();
	}
}
