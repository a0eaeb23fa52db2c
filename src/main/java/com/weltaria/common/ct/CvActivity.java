/*
 * Base screen that shows a loading layout, has the subclass configure cvHelper in doInit, and then
 * loads data from the cache or the network. On success, showCv inflates the layout for the view
 * name and walks its view tree with bindViews. bindViews fills tagged views through bindView, and
 * hands ct_field_ lists to CvListViewAdapter, which binds each row the same way. Clicks on views
 * and rows both end in openTagUrl, which fills the URL template from the current data or the row
 * map. cvHelper is shared by every step and must be set before loadData runs.
 */
package com.weltaria.common.ct;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.TypeUtil;

/**
 * @Description: 云视图界面。doInit() 设置 cvHelper → 加载数据 → afterDataLoaded() → 显示布局 cv_act_&lt;视图名&gt;
 *               并绑定数据 → afterCvLoaded()。
 *               绑定约定：视图的 tag 是模板，{键} 换成数据里的值。tag 含 "://" 的是点击时打开的地址，
 *               否则是 TextView 的文字（含 &lt;标签&gt; 时按 HTML 显示）或 ImageView 的图片地址。
 *               id 为 ct_field_&lt;键&gt; 的列表显示 data[键]，行布局 cv_act_&lt;视图名&gt;_item_&lt;键&gt;，行的根视图的 tag 是行的地址
 */
public abstract class CvActivity extends BaseAct {
	/**
	 * Matches {key} with no braces inside the key. For "x{a{b}}" only "{b}" matches, and the rest
	 * of the text is kept as written.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	public CvHelper cvHelper;
	/**
	 * When this is false, Back calls execBackKey instead of the default handling, so the subclass
	 * decides whether the screen closes.
	 */
	public boolean canFinish = true;

	@Override
	protected void setContentView() {
		setContentView(R.layout.ct_loading);
	}

	@Override
	protected void initControls() {
		super.initControls();
		// doInit must assign cvHelper before loadData dereferences it. Passing false lets a fresh
		// cache entry be used.
		doInit();
		loadData(false);
	}

	/** 初始化 cvHelper 及其参数 */
	public abstract void doInit();

	/** 数据加载后、绑定布局前调用 */
	public void afterDataLoaded() {
	}

	/** 布局显示并绑定后调用 */
	public void afterCvLoaded() {
	}

	/**
	 * Per-row hook, called after the row's tags are bound. bandName is the list's data key, the
	 * part of its id after ct_field_.
	 */
	public void afterListItemViewLoaded(int position, View itemView, ViewGroup parent, Map row, String bandName) {
	}

	/** 行点击：打开行的地址 */
	public void doListItemClick(int position, View itemView, Map row) {
		openTagUrl(itemView, row);
	}

	/** 视图点击：打开视图 tag 里配置的地址 */
	public void doViewClick(View v) {
		openTagUrl(v, cvHelper.getCurrentDataMap());
	}

	@Override
	public void onClick_Event(View v) {
		doViewClick(v);
	}

	private void openTagUrl(View v, Map data) {
		// Only String tags containing "://" open on click. {key} display templates and other tags
		// are ignored here.
		Object tag = v == null ? null : v.getTag();
		if (tag instanceof String && ((String) tag).contains("://"))
			CtUrlHelper.gotoURL(this, v, fillTemplate((String) tag, data));
	}

	/** 把模板里的 {键} 换成 data 中的值 */
	public static String fillTemplate(String tpl, Map data) {
		Matcher m = PLACEHOLDER.matcher(tpl);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(TypeUtil.ObjectToString(data == null ? null : data.get(m.group(1)))));
		m.appendTail(sb);
		return sb.toString();
	}

	/** 切换参数后、重新加载前调用：显示加载中 */
	public void beforeLoadData() {
		setContentView(R.layout.ct_loading);
	}

	/** 加载数据，forceRefresh 为 true 时不读缓存 */
	public void loadData(boolean forceRefresh) {
		// A fresh cache hit draws at once, without registering a callback or showing progress.
		if (!forceRefresh && cvHelper.tryLoadFromCache()) {
			showCv();
			return;
		}
		// The callback is registered again on every network load and replaces any earlier one.
		cvHelper.setCvtDataEvt(new OnCvDataEvent() {
			public void onDataLoaded(CvHelper h) {
				showCv();
			}

			public void onDataError(String errMsg) {
				// showLoginError gets the message first. The toast shows only when it returns
				// false.
				if (!CtUrlHelper.showLoginError(CvActivity.this, errMsg))
					UserApp.showToast(CvActivity.this, errMsg);
				// 还没有数据时界面不绘制，加载页显示错误；刷新失败时保留已显示的数据
				if (cvHelper.getCurrentDataMap() != null)
					showCv();
				else
					((TextView) findViewById(R.id.ct_loading_title)).setText(errMsg);
			}

			public void onDataCanceled() {
			}

			public void afterFetchData() {
			}
		});
		// Reloads with the current itemId, which CvHelper.loadData stores back.
		cvHelper.loadData(cvHelper.itemId);
	}

	private void showCv() {
		// Results are posted later and may arrive after the screen has begun closing. Nothing is
		// drawn in that case.
		if (isFinishing())
			return;
		afterDataLoaded();
		Map<String, Object> data = cvHelper.getCurrentDataMap();
		String viewName = getViewName();
		// getIdentifier returns 0 when no such layout exists. The loading layout then stays, but
		// afterCvLoaded still runs.
		int layout = getResources().getIdentifier("cv_act_" + viewName, "layout", getPackageName());
		if (layout != 0) {
			setContentView(layout);
			bindViews(getRootView(), data, viewName);
		}
		afterCvLoaded();
	}

	/** 视图名：extraParams 中的 WMCV_ENNAME */
	public String getViewName() {
		// extraParams "a=1&WMCV_ENNAME:order_list" yields "order_list", which selects layout
		// cv_act_order_list. Without the marker the result is "".
		Matcher m = Pattern.compile("WMCV_ENNAME:([A-Za-z0-9_]+)").matcher(cvHelper.extraParams);
		return m.find() ? m.group(1) : "";
	}

	private void bindViews(View v, Map data, String viewName) {
		if (v == null)
			return;
		// Views without a positive id get an empty name, so they never match the list prefix.
		String idName = v.getId() > 0 ? getResources().getResourceEntryName(v.getId()) : "";
		// A matching ListView is a leaf: its children are never walked, whether or not an adapter
		// gets set.
		if (v instanceof ListView && idName.startsWith("ct_field_")) {
			final ListView lv = (ListView) v;
			String key = idName.substring("ct_field_".length());
			// id ct_field_items in view orders needs layout cv_act_orders_item_items and a List
			// under key items. If either is missing, the list is left untouched.
			int rowLayout = getResources().getIdentifier("cv_act_" + viewName + "_item_" + key, "layout", getPackageName());
			Object rows = data == null ? null : data.get(key);
			if (rowLayout != 0 && rows instanceof List) {
				lv.setAdapter(new CvListViewAdapter(this, key, (List) rows, rowLayout));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions count header rows. With one header, tapping position 2 gives
						// row 1. Taps on headers and footers fall outside the range check and do
						// nothing.
						int idx = position - lv.getHeaderViewsCount();
						if (idx >= 0 && idx < lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount())
							doListItemClick(idx, view, (Map) lv.getItemAtPosition(position));
					}
				});
			}
			return;
		}
		bindView(v, data);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				bindViews(g.getChildAt(i), data, viewName);
		}
	}

	static void bindView(View v, Map data) {
		if (!(v.getTag() instanceof String))
			return;
		String tpl = (String) v.getTag();
		// URL tags are only used for clicks, and tags without "{" are static text, so both keep
		// their layout values.
		if (tpl.contains("://") || !tpl.contains("{"))
			return;
		String text = fillTemplate(tpl, data);
		// Any "<" in the filled text switches the TextView to HTML rendering.
		if (v instanceof TextView)
			((TextView) v).setText(text.contains("<") ? Html.fromHtml(text) : text);
		else if (v instanceof ImageView)
			CtImageHelper.loadImageUrlToView(v.getContext(), (ImageView) v, text);
	}

	public View getRootView() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		// The first child of the content frame is the layout set by setContentView. The frame
		// itself is returned when it has no child.
		return content.getChildCount() > 0 ? content.getChildAt(0) : content;
	}

	/** 返回键：canFinish 为 false 时由界面自己处理 */
	public void execBackKey() {
		if (canFinish)
			finish();
	}

	@Override
	public void onBackPressed() {
		if (canFinish)
			super.onBackPressed();
		else
			execBackKey();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A "1" flag forces loadData(true), which skips the cache.
		if ("1".equals(UserApp.curApp().getGParamValue("refresh_on_resume"))) {
			// 标记留到主界面的页面（最底层）重新加载后才清除，途经的界面只重新加载
			if (getParent() != null)
				UserApp.curApp().removeGParam("refresh_on_resume");
			loadData(true);
		}
	}

	/** 列表适配器：每行加载行布局，按行数据绑定，再交给 afterListItemViewLoaded */
	public static class CvListViewAdapter extends BaseAdapter {
		private final CvActivity act;
		private final String bandName;
		private final List<Map<String, Object>> rows;
		private final int itemLayoutId;

		public CvListViewAdapter(CvActivity act, String bandName, List<Map<String, Object>> rows, int itemLayoutId) {
			this.act = act;
			this.bandName = bandName;
			this.rows = rows;
			this.itemLayoutId = itemLayoutId;
		}

		public int getCount() {
			// A null list counts as empty.
			return rows == null ? 0 : rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row view. The row's map is bound into it before the hook
			// runs.
			View item = LayoutInflater.from(act).inflate(itemLayoutId, parent, false);
			act.bindViews(item, rows.get(position), "");
			act.afterListItemViewLoaded(position, item, parent, rows.get(position), bandName);
			return item;
		}
	}
}
