/*
 * Runs one data request for a screen. It builds a URL from the server address, cvId, itemId,
 * extraParams and session id, then fetches the JSON reply on a worker thread. The reply's data
 * object is flattened into dataMap, and OnCvDataEvent callbacks are posted to the main thread. A
 * process-wide cache keyed by URL and post data can answer instead when cacheExpireTm is positive.
 * forUrl fixes the address, and subMitData fills the fields and either answers from the cache or
 * starts loadData.
 */
package com.weltaria.common.ct;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 云视图的一次数据请求：cvId、itemId、extraParams 与可选的提交数据，
 *               回复 {"code":0,"msg":"","data":{...}}，按 cacheExpireTm 缓存
 */
public class CvHelper {
	public static final String DEFAULT_ERROR = "网络连接失败，请稍后重试";

	/**
	 * Shared by all helpers for the life of the process. Each value holds the save time in ms as a
	 * Long and the raw reply JSON. Access is synchronized on the map.
	 */
	private static final Map<String, Object[]> cache = new HashMap<String, Object[]>();
	/**
	 * Worker results are posted here so that callbacks and UI work run on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public int cvId = -1;
	public int itemId = 1;
	/**
	 * Holds &-separated k=v pairs. It also carries the WMCV_ENNAME marker that CvActivity reads.
	 */
	public String extraParams = "";
	/**
	 * Cache lifetime in milliseconds. A value of 0 or less disables both cache reads and cache
	 * writes. With 60000, an entry saved 30 s ago is still used.
	 */
	public long cacheExpireTm = 0;
	public boolean showProgress = true;
	protected String loadingMessage = "正在加载..";
	/**
	 * The shown code only clears and refills this map, so holders of the reference see each
	 * reload.
	 */
	protected Map<String, Object> dataMap = new HashMap<String, Object>();
	protected OnCvDataEvent cvDataEvt;
	protected Context context;
	/** 提交的数据，null 为普通读取 */
	protected Map<String, Object> postData;

	/**
	 * Stays true after the first success, so getCurrentDataMap keeps returning data through later
	 * failures.
	 */
	private boolean loaded = false;
	private String lastJson;
	/**
	 * Set by cancelDataLoading and reset by loadData. A posted result is dropped while it is true.
	 */
	private volatile boolean canceled = false;
	private ProgressDialog progressDlg;

	public void init(Context ctx, int cvId) {
		this.context = ctx;
		this.cvId = cvId;
	}

	public void setCvtDataEvt(OnCvDataEvent evt) {
		cvDataEvt = evt;
	}

	/** 当前数据，未加载时为 null */
	public Map<String, Object> getCurrentDataMap() {
		return loaded ? dataMap : null;
	}

	public String getDataUrl() {
		StringBuilder url = new StringBuilder(NetUserApp.curApp().getServerUrl());
		url.append("cv?cvId=").append(cvId).append("&itemId=").append(itemId);
		// For example, "a=1 2&b" appends "&a=1+2" and drops "b". Keys are sent as written; values
		// are URL-encoded.
		for (String pair : extraParams.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				url.append('&').append(pair.substring(0, i)).append('=').append(encode(pair.substring(i + 1)));
		}
		url.append("&sid=").append(NetUserApp.curApp().getSessionId());
		return url.toString();
	}

	static String encode(Object v) {
		try {
			return URLEncoder.encode(TypeUtil.ObjectToString(v), "UTF-8");
		} catch (Exception e) {
			throw new AppRuntimeException(e.getMessage());
		}
	}

	private String cacheKey() {
		// Two requests share an entry only when the URL, including sid, and postData's toString
		// both match.
		return getDataUrl() + "#" + postData;
	}

	/** 缓存未过期时同步载入，返回是否命中 */
	public boolean tryLoadFromCache() {
		if (cacheExpireTm <= 0)
			return false;
		Object[] entry;
		synchronized (cache) {
			entry = cache.get(cacheKey());
		}
		// An entry older than cacheExpireTm counts as a miss and stays in the map.
		if (entry == null || System.currentTimeMillis() - (Long) entry[0] > cacheExpireTm)
			return false;
		try {
			dataMap.clear();
			parseJsonMap(new JSONObject((String) entry[1]).getJSONObject("data"), dataMap);
			loaded = true;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void loadData(int itemId) {
		this.itemId = itemId;
		canceled = false;
		// Only an Activity context gets a progress dialog; other contexts load without one.
		if (showProgress && context instanceof Activity) {
			progressDlg = new ProgressDialog(BaseActivityHelper.dialogContext(context));
			progressDlg.setMessage(loadingMessage);
			// Cancelling the dialog, for example with Back, cancels the load.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancelDataLoading();
				}
			});
			progressDlg.show();
		}
		new Thread() {
			public void run() {
				Object res = null;
				String err = null;
				try {
					res = doGetCvData();
				} catch (Exception e) {
					err = e.getMessage();
				}
				final Object result = res;
				// A network failure returns null, and an exception without a message also falls
				// back to DEFAULT_ERROR.
				final String error = err != null ? err : DEFAULT_ERROR;
				mainHandler.post(new Runnable() {
					public void run() {
						// A canceled load reports nothing more, since cancelDataLoading has
						// already dismissed the dialog and sent onDataCanceled.
						if (canceled)
							return;
						dismissProgress();
						if (result == null) {
							if (cvDataEvt != null)
								cvDataEvt.onDataError(error);
							return;
						}
						loaded = true;
						// Only replies fetched over the network are saved, stamped with the
						// current time.
						if (cacheExpireTm > 0 && lastJson != null) {
							synchronized (cache) {
								cache.put(cacheKey(), new Object[] { System.currentTimeMillis(), lastJson });
							}
						}
						if (cvDataEvt != null)
							cvDataEvt.onDataLoaded(CvHelper.this);
					}
				});
			}
		}.start();
	}

	public void cancelDataLoading() {
		// The guard makes cancel idempotent, so onDataCanceled fires once per load.
		if (canceled)
			return;
		canceled = true;
		dismissProgress();
		if (cvDataEvt != null)
			cvDataEvt.onDataCanceled();
	}

	private void dismissProgress() {
		if (progressDlg != null && progressDlg.isShowing())
			progressDlg.dismiss();
		// Cleared so that a later dismiss call does nothing.
		progressDlg = null;
	}

	/** 取数线程：请求并解析 data，非 0 的 code 以 msg 抛出 */
	public Object doGetCvData() {
		JSONObject res = doGetCvNetJsonData();
		if (res == null)
			return null;
		// A missing code counts as -1, so a reply without a code is an error. The throw comes
		// before dataMap is cleared, so earlier data survives.
		if (res.optInt("code", -1) != 0)
			throw new AppRuntimeException(res.optString("msg", DEFAULT_ERROR));
		dataMap.clear();
		try {
			JSONObject data = res.optJSONObject("data");
			if (data != null)
				parseJsonMap(data, dataMap);
		} catch (Exception e) {
			throw new AppRuntimeException("数据解释出错：" + e.getMessage());
		}
		loaded = true;
		// Kept for the cache write in loadData, which happens later on the main thread.
		lastJson = res.toString();
		// Runs on the worker after dataMap is filled, so listeners can read getCurrentDataMap
		// here.
		if (cvDataEvt != null)
			cvDataEvt.afterFetchData();
		return res;
	}

	/** GET getDataUrl()，有提交数据时 POST 表单；失败返回 null */
	public JSONObject doGetCvNetJsonData() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getDataUrl()).openConnection();
			// 15 s to connect and 30 s to read. Exceeding either throws, and the request fails.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// subMitData always sets postData, so its requests are POSTs, with an empty body when
			// no data was given.
			if (postData != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, Object> e : postData.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					form.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
				}
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// An HTTP error status makes getInputStream throw, which also ends as null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return new JSONObject(buf.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** 对象转为 Map，数组转为 List&lt;Map&gt;，其余值转为字符串 */
	public void parseJsonMap(JSONObject json, Map<String, Object> map) throws Exception {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			map.put(k, parseJsonValue(json.get(k)));
		}
	}

	private Object parseJsonValue(Object v) throws Exception {
		if (v instanceof JSONObject) {
			Map<String, Object> m = new HashMap<String, Object>();
			parseJsonMap((JSONObject) v, m);
			return m;
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++)
				list.add(parseJsonValue(a.get(i)));
			return list;
		}
		// JSON null becomes "" and other scalars become their text, so 3 gives "3" and true gives
		// "true". Every leaf in the result is therefore a String.
		return v == JSONObject.NULL ? "" : String.valueOf(v);
	}

	/** 请求固定地址（框架自己的服务器接口）的 helper */
	public static CvHelper forUrl(final String url) {
		// Only the address is fixed: cvId, itemId and extraParams no longer shape the URL. The
		// cache key still uses this URL.
		return new CvHelper() {
			@Override
			public String getDataUrl() {
				return url;
			}
		};
	}

	/** 把界面参数放入请求：cvId、itemId、extraParams，其余参数追加为 &k=v */
	public static void initCvHelperParams(CvHelper h, Context act, Map<String, String> parMap) {
		h.init(act, TypeUtil.ObjectToIntDef(parMap.get("cvId"), -1));
		if (parMap.get("itemId") != null)
			h.itemId = TypeUtil.ObjectToIntDef(parMap.get("itemId"), h.itemId);
		// With parMap {cvId:"5", itemId:"9", tab:"2"}, the result is cvId 5, itemId 9, and
		// extraParams ending in "&tab=2". The other keys are appended in map order, and their
		// values are not encoded here.
		StringBuilder ep = new StringBuilder(TypeUtil.ObjectToString(parMap.get("extraParams")));
		for (Map.Entry<String, String> e : parMap.entrySet()) {
			String k = e.getKey();
			if (!k.equals("cvId") && !k.equals("itemId") && !k.equals("extraParams"))
				ep.append('&').append(k).append('=').append(e.getValue());
		}
		h.extraParams = ep.toString();
	}

	public static void subMitData(Context ctx, int cvId, int itemId, String extraParams, Map<String, Object> post,
			String loadingMsg, OnCvDataEvent evt) {
		subMitData(new CvHelper(), ctx, cvId, itemId, extraParams, post, loadingMsg, evt);
	}

	public static void subMitData2(Context ctx, int cvId, int itemId, String extraParams, Map<String, Object> post,
			String loadingMsg, long cacheExpireTm, OnCvDataEvent evt) {
		CvHelper h = new CvHelper();
		h.cacheExpireTm = cacheExpireTm;
		subMitData(h, ctx, cvId, itemId, extraParams, post, loadingMsg, evt);
	}

	/** 用给定的 helper 提交一次：缓存命中时直接回调 */
	public static void subMitData(CvHelper h, Context ctx, int cvId, int itemId, String extraParams,
			Map<String, Object> post, String loadingMsg, OnCvDataEvent evt) {
		h.init(ctx, cvId);
		h.itemId = itemId;
		h.extraParams = extraParams;
		// A null post becomes an empty map, so the request goes out as a POST.
		h.postData = post != null ? post : new HashMap<String, Object>();
		h.loadingMessage = loadingMsg;
		// A null message means no progress dialog is shown.
		h.showProgress = loadingMsg != null;
		h.setCvtDataEvt(evt);
		// On a hit, onDataLoaded runs synchronously on the caller's thread, and afterFetchData is
		// not called.
		if (h.tryLoadFromCache()) {
			if (evt != null)
				evt.onDataLoaded(h);
			return;
		}
		h.loadData(itemId);
	}
}
