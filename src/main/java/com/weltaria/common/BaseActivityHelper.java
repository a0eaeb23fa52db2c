/*
 * Binds the shared header and provides static UI helpers for activities. init() must run after the
 * layout is set, because it looks up the header views by id in the current content view. It also
 * keeps the activity that the progress dialog methods use. The static helpers open screens by
 * class name or through CtUrlHelper URLs, build dialogs on the context from dialogContext(), read
 * online settings from UserApp preferences, and work on list views, QR bitmaps and the clipboard.
 */
package com.weltaria.common;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.BaseAdapter;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weltaria.common.act.GuideAct;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.helpers.ShareHelpers;
import com.weltaria.common.net.NetUserApp;

/**
 * @Description: 公共标题栏（header）与界面辅助方法
 */
public class BaseActivityHelper {
	/** 在线参数在配置里的键前缀 */
	public static final String ONLINE_CONFIG = "ONLINE_";

	/**
	 * Header views found by init(); each one is null when the current layout has no view with that
	 * id.
	 */
	public View left_layout;
	public TextView title_view;
	public View right_layout;
	public TextView right_text;
	public View right_img;

	/**
	 * Set by init(). The progress dialog methods use it, so init() has to run before they are
	 * called.
	 */
	private Activity act;
	private ProgressDialog processDlg;

	/** 绑定当前内容视图里的标题栏；左侧按钮返回 */
	public void init(final Activity activity) {
		act = activity;
		left_layout = activity.findViewById(R.id.left_layout);
		title_view = (TextView) activity.findViewById(R.id.middle_title);
		right_layout = activity.findViewById(R.id.right_layout);
		right_text = (TextView) activity.findViewById(R.id.right_text);
		right_img = activity.findViewById(R.id.right_img);
		// Only the left button is checked for null before use. Its click goes through
		// onBackPressed, so an activity that overrides that method decides what back does.
		if (left_layout != null) {
			left_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.onBackPressed();
				}
			});
		}
	}

	public void showProcessDlgInThread(final String msg) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				// Closing the previous dialog first keeps a single dialog tracked in processDlg;
				// otherwise an earlier dialog would stay on screen with no reference to it.
				closeProcessDlg();
				// The dialog is indeterminate and not cancelable, so it stays up until
				// closeProcessDlg is called.
				processDlg = ProgressDialog.show(dialogContext(act), null, msg, true, false);
			}
		});
	}

	public void closeProcessDlg() {
		if (processDlg != null && processDlg.isShowing())
			processDlg.dismiss();
		processDlg = null;
	}

	/** 对话框用的上下文：活动组里的子活动用其父活动 */
	public static Context dialogContext(Context ctx) {
		// A child activity hosted in an ActivityGroup has a non-null parent, and dialogs are then
		// built on that parent's window.
		if (ctx instanceof Activity && ((Activity) ctx).getParent() != null)
			return ((Activity) ctx).getParent();
		return ctx;
	}

	public static void showMain(Activity act) {
		// The class name comes from the app's package, e.g. package "a.b" gives
		// "a.b.MainActGroup", so the app must declare an activity with that name in its own
		// package.
		startByName(act, act.getPackageName() + ".MainActGroup");
	}

	public static void showGuide(Activity act) {
		act.startActivity(new Intent(act, GuideAct.class));
	}

	public static void showExit(Activity act) {
		startByName(act, act.getPackageName() + ".ExitAct");
	}

	private static void startByName(Activity act, String className) {
		act.startActivity(new Intent().setClassName(act, className));
	}

	public static void showLogin(Activity act) {
		CtUrlHelper.gotoURL(act, null, "app://login/");
	}

	/** 意见反馈：输入内容后提交到服务器 */
	public static void showFeedback(final Activity act) {
		final EditText edt = new EditText(act);
		edt.setMinLines(3);
		new AlertDialog.Builder(dialogContext(act)).setTitle(R.string.feedback).setView(edt)
				.setPositiveButton(R.string.umeng_fb_send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The typed text is sent as the single "content" field, and the session id
						// goes in the query string of the feedback address.
						Map<String, Object> post = new HashMap<String, Object>();
						post.put("content", edt.getText().toString());
						CvHelper h = CvHelper.forUrl(NetUserApp.curApp().getServerUrl() + "feedback?sid="
								+ NetUserApp.curApp().getSessionId());
						CvHelper.subMitData(h, act, -1, 1, "", post, "正在提交..", new OnCvDataEvent() {
							public void onDataLoaded(CvHelper cvHelper) {
								UserApp.showToast(act, "感谢您的反馈");
							}

							public void onDataError(String errMsg) {
								UserApp.showToast(act, errMsg);
							}

							public void onDataCanceled() {
							}

							public void afterFetchData() {
							}
						});
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** 在线参数：启动时从服务器取到的配置，未设置为空串 */
	public static String getOnlineConfigParams(Context ctx, String key) {
		// Keys are stored with the ONLINE_ prefix, so key "x" reads preference "ONLINE_x"; a
		// missing key gives "".
		return UserApp.getSharePrefParamValue(ctx, ONLINE_CONFIG + key, "");
	}

	public static void setEditTextReadOnly(EditText edt) {
		edt.setFocusable(false);
		edt.setFocusableInTouchMode(false);
		edt.setCursorVisible(false);
		edt.setKeyListener(null);
	}

	public static void listViewNotifyDataSetChanged(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		// Adding header or footer views wraps the adapter, as XListView does, so it is unwrapped
		// first; adapters that are not a BaseAdapter are left alone.
		if (adapter instanceof HeaderViewListAdapter)
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		if (adapter instanceof BaseAdapter)
			((BaseAdapter) adapter).notifyDataSetChanged();
	}

	/** 按所有行的高度设置列表高度（列表放在 ScrollView 里时用） */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null)
			return;
		int total = 0;
		// Before layout the list width is 0, so rows are measured with no width limit; after
		// layout they are limited to the list width.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), lv.getWidth() > 0 ? View.MeasureSpec.AT_MOST
				: View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// The height is the sum of all rows plus one divider between each pair: three rows of 40
		// px with a 1 px divider give 120 + 2 = 122.
		params.height = total + lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		lv.setLayoutParams(params);
	}

	/** 二维码图片 */
	public static Bitmap Create2DCode(String text, int size) {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			// Pixels are filled row by row at y * size + x: black where the matrix bit is set,
			// white elsewhere.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			// Any encoding or bitmap failure is logged and returns null, so callers must check the
			// result.
			UserApp.LogD(e.getMessage());
			return null;
		}
	}

	public static void copyMsgToClipboard(Context ctx, String msg) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("msg", msg));
	}

	/** 统计事件 */
	public static void onEvent(Context ctx, String eventId) {
		// Events and errors are only written to the debug log, under the tags "event" and "error".
		UserApp.LogD("event", eventId);
	}

	public static void reportError(Context ctx, String error) {
		UserApp.LogD("error", error);
	}

	public static void shareMessage(Context ctx, String msg, Uri img) {
		new ShareHelpers().shareContent(dialogContext(ctx), msg, img);
	}
}
