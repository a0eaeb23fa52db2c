/*
 * Shows the points-exchange screen: it loads the user's info view, displays the current score, and
 * prompts the user to finish the account setup before any exchange. It also opens per-type
 * exchange lists and shows a separately loaded exchange-record list. doInit picks the view by user
 * role and configures cvHelper. afterDataLoaded stores the score and writes the returned data into
 * the saved user info, and initUI renders it and then calls loadNoticeData. The record list uses
 * its own CvHelper with a 30-minute cache. Back navigation is handed to the main activity group.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.ExchangeHelper;
import com.weltaria.shouzhuan.helps.UserHisHelper;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提示：采用主界面开启该界面时，canFinish=false，能强制使用MainActGroup进行 控制返回时的行为 若单独开启该界面，请把canFinish修改为true
 */
public class ExchangeCenterAct extends CvActivity {

	// 公告列表实现
	private ListView mNoticeListView;
	/**
	 * Also used as the reqType value in the request's extraParams.
	 */
	private int cvId = UserOpHelper.UserInfoCvId; // 兑换中心的cvId
	private String viewName = null;
	private Map<String, Object> dataMap = null;

	Integer score = 0;
	String loginpwd = "";
	String memo = "";

	private List<Map<String, Object>> noticeList = null;
	private CvHelper noticeCvHelper = null;

	@Override
	public void doInit() {

		Map<String, String> parMap = new HashMap<String, String>();
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			Set<String> keys = b.keySet();

			for (String key : keys) {
				parMap.put(key, TypeUtil.ObjectToString(b.get(key)));
			}
		}

		// Set to false as the class comment requires when this screen is opened from the main
		// screen.
		canFinish = false;
		cvHelper = new CvHelper();

		// A missing role counts as a normal user, and only the shop-member role selects
		// "excenter_shopmember".
		int userRole = TypeUtil.ObjectToIntDef(UserApp.curApp().getUserProps()
				.get("USERROLETYPE"), UserOpHelper.USERTYPE_NORMAL);
		if (userRole == UserOpHelper.USERTYPE_SHOPMEMBER) {
			viewName = "excenter_shopmember";
		} else {
			viewName = "excenter";
		}

		// For a normal user this gives "&checklogin=1&reqType=" + cvId +
		// "&addparam=WMCV_ENNAME:excenter", with any extraParams from the caller appended.
		String extraParams = "&checklogin=1&reqType=" + cvId
				+ "&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) {
			extraParams += parMap.get("extraParams");
		}

		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		this.cvHelper.cacheExpireTm = 0;
		CvHelper.initCvHelperParams(this.cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		dataMap = cvHelper.getCurrentDataMap();
		if (dataMap != null) {
			// A missing score shows as 0.
			score = TypeUtil.ObjectToIntDef(dataMap.get("score"), 0);
			loginpwd = TypeUtil.ObjectToString(dataMap.get("loginpwd"));
			// The returned fields are merged into the user info first and then saved, so the saved
			// copy matches this response.
			UserApp.curApp().updateUserInfo(dataMap);
			UserApp.curApp().saveUserInfo();
		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("积分兑换");

		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility((View.VISIBLE));
		// The left title button is hidden, and back navigation goes through execBackKey.
		baseHelper.left_layout.setVisibility(View.GONE);

		// 显示当前积分
		String tt_score = "我当前的积分: " + " " + "<font color=\'#FF4500\'>" + score
				+ "</font>";
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(Html.fromHtml(tt_score));

		// 显示提示信息
		TextView tv_memo = (TextView) findViewById(R.id.tv_memo);
		// Reset on each initUI call so earlier prompt text does not carry over.
		memo = "";

		// 判断账号基本信息填写完整
		if (!WeShareApp.curApp().isInitedAccountInfo()) {
			memo = "提示: " + " " + "您还没有完善帐号基本信息，" + "<font color=\'red\'>"
					+ "请点击这里" + "</font>" + "进行设置，完成后才可兑换";
			tv_memo.setText(Html.fromHtml(memo));
			tv_memo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CtUrlHelper.gotoURL(ExchangeCenterAct.this, v,
							"act://AccountInit/");
				}
			});
			tv_memo.setVisibility(View.VISIBLE);
		} else {
			tv_memo.setVisibility(View.GONE);
		}

		// 加载兑换记录
		mNoticeListView = (ListView) findViewById(R.id.list_exchange_log);
		loadNoticeData(false);

	}

	@Override
	public void doViewClick(View v) {

		// All four exchange entries share the account-info check below.
		if (v.getId() == R.id.layout_ex_qq
				|| v.getId() == R.id.layout_ex_alipay
				|| v.getId() == R.id.layout_ex_telcharge
				|| v.getId() == R.id.layout_ex_shop) {
			if (!WeShareApp.curApp().isInitedAccountInfo()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ExchangeCenterAct.this);
				String title = "提示";
				builder.setTitle(title);
				String msg = "您还没有设置帐号基本信息，无法进行兑换";
				builder.setMessage(msg);
				builder.setPositiveButton("设置",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								CtUrlHelper.gotoURL(ExchangeCenterAct.this,
										null, "act://AccountInit/");
							}

						}).setNegativeButton("取消", null);
				builder.show();
				// Returning here stops the exchange until the account info is set up.
				return;
			}

			// 打开子帐号兑换清单列表
			String url = "act://ExchangeList/?&exchangeType=";

			if (v.getId() == R.id.layout_ex_qq) {
				url += ExchangeHelper.EX_TYPE_QQ;
			} else if (v.getId() == R.id.layout_ex_alipay) {
				url += ExchangeHelper.EX_TYPE_ALIPAY;
			} else if (v.getId() == R.id.layout_ex_telcharge) {
				url += ExchangeHelper.EX_TYPE_TEL;
			} else if (v.getId() == R.id.layout_ex_shop) {
				url = "act://ExchangeShopInfo/?itemId=1";
			}
			CtUrlHelper.gotoURL(this, v, url);
			return;
		}

		super.doViewClick(v);
	}

	// 显示兑换记录
	public void loadNoticeData(boolean refresh) {

		// Created on first use and reused afterwards, with its progress indicator turned off.
		if (noticeCvHelper == null) {

			noticeCvHelper = new CvHelper();
			noticeCvHelper.init(this, UserHisHelper.NewExchangeListCvId);
			noticeCvHelper.showProgress = false;
		}
		noticeCvHelper.extraParams = "&reqType=84";
		// 1800 * 1000 ms is a 30-minute cache lifetime.
		noticeCvHelper.cacheExpireTm = 1800 * 1000;

		// A refresh request or a cache miss fetches from the network. Otherwise the cached data is
		// shown right away through refreshNotice.
		if (refresh || !noticeCvHelper.tryLoadFromCache()) {

			OnCvDataEvent evt = new OnCvDataEvent() {

				@Override
				public void onDataLoaded(CvHelper cvh) {

					refreshNotice();
				}

				// Errors and cancels leave the record list as it was.
				@Override
				public void onDataError(String error) {

				}

				@Override
				public void onDataCanceled() {

				}

				@Override
				public void afterFetchData() {

				}
			};
			noticeCvHelper.setCvtDataEvt(evt);
			noticeCvHelper.loadData(1);
		} else {

			refreshNotice();
		}
	}

	// 刷新公告列表数据
	private void refreshNotice() {

		// 传递到本地创建新的数据列表
		noticeList = TypeCasts.CastToList_SO(noticeCvHelper
				.getCurrentDataMap().get("itemlist"));
		// A new adapter is built from the latest itemlist on each call.
		ListAdapter noticeListAdpt = new CvActivity.CvListViewAdapter(this,
				"exchange_list", noticeList,
				R.layout.cv_act_excenter_item_exloglist);
		mNoticeListView.setAdapter(noticeListAdpt);
		if (noticeList == null || noticeList.size() == 0) {
			mNoticeListView.setVisibility(View.GONE);

		} else {
			mNoticeListView.setVisibility(View.VISIBLE);
			// The list height is recomputed from its rows once the new adapter is set.
			BaseActivityHelper.setListViewHeightBasedOnChildren(mNoticeListView);
		}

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
		// The shared main-menu handler is tried first, and the default handling runs only if it
		// does not take the item.
		boolean isDone = WeShareHelper.onMainMenuItemSelected(this, featureId,
				item);
		if (!isDone)
			isDone = super.onMenuItemSelected(featureId, item);
		return isDone;
	}

	/**
	 * Back is handed to the main activity, which must be a MainActGroup, or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void execBackKey() {
		((MainActGroup) UserApp.curApp().getMainAct()).execBackKey();

	}

}
