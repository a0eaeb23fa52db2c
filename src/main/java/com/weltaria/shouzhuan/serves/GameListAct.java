package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.MainActGroup;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.GameHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameListAct extends CvActivity {
	// 清单Id
	private int cvId = GameHelper.GameListCvId;
	// 清单项ID 字段ID 页面ID
	private final int itemId = 1;
	// 清单页数
	private int pageCount = 0;
	// 清单页码
	private int pageIndex = 0;
	// 清单当前页记录数
	private int curPageSize = 0;
	// 清单记录数
	private int listSize = 0;
	// 清单数据
	private List itemList;
	// 清单id 返回后缀
	private final String viewName = "gamelist"; 
	// 列表实例
	private ListView mlistView;
	
	// 列表请求序号
	private int reqType = GameHelper.GameListTypeId;
	
	private boolean bRefreshData = true;
	
	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle bundleObject = getIntent().getExtras();
		if (bundleObject != null) {
			for (String k : bundleObject.keySet()) {
				String v = TypeUtil.ObjectToString(bundleObject.get(k));
				parMap.put(k, v);
			}
		}

		canFinish = false;
		cvHelper = new CvHelper();
		// The query holds the list's reqType, a refresh flag and the view name, with any caller
		// "extraParams" appended.
		String extraParams = "&reqType=" + reqType +"&refresh=1" + "&addparam=WMCV_ENNAME:" + viewName;
		if (parMap.get("extraParams") != null) {
			extraParams = extraParams + parMap.get("extraParams");
		}
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		// 60 * 1000 = 60,000 ms, a one-minute cache.
		cvHelper.cacheExpireTm = 60 * 1000L;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}

	@Override
	public void afterDataLoaded() {
		if (cvHelper.getCurrentDataMap() != null) {
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap()
					.get("pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap()
					.get("pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap()
					.get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get(
					"listSize"));
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap()
					.get("itemlist"));
		}
	}

	@Override
	public void afterCvLoaded() {
		initUI();
	}

	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("游戏中心");
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		// The left title-bar area is hidden on this screen.
		baseHelper.left_layout.setVisibility(View.GONE);
		
		mlistView = (ListView) findViewById(R.id.ct_field_itemlist);
		RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
		// A null or empty list shows the no-data layout in place of the ListView.
		if (itemList == null || itemList.size() == 0) {
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		} else {
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}
	}

	@Override
	public void doViewClick(View v) {
		super.doViewClick(v);
	}
 

	@Override
	protected void onResume() {
		super.onResume();
		String RefreshList = UserApp.curApp().getGParamValue("RefreshList");
		if ("1".equals(RefreshList)) {
			// The flag is removed before reloading, so the reload happens only once per time the
			// flag is set.
			UserApp.curApp().removeGParam("RefreshList");
			loadData(true);
		}
	}

	@Override
	public void doListItemClick(int position, View v, Map dataMap) {
		// A missing or unconvertible "最低版本" uses the default -1 before
		// WeShareHelper.isSupportVersion checks it.
		double lowVer = TypeUtil.ObjectToDoubleDef(dataMap.get("最低版本"), -1);
		boolean isSupport = WeShareHelper.isSupportVersion(lowVer);
		if(!isSupport){
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
			return;
		}
		String url =null;
		if(GameHelper.DAZHUANPAN_GAME.equals(dataMap.get("游戏类型"))){
			url = "act://DaZhuanPanGameInfo/?itemId="+dataMap.get("ID");
		} else if(GameHelper.LAOHUJI_GAME.equals(dataMap.get("游戏类型"))){
			url = "act://WheelGameInfo/?itemId="+dataMap.get("ID");
		} else if(GameHelper.GUAGUALE_GAME.equals(dataMap.get("游戏类型"))){
			url = "act://GuaGuaLeGameInfo/?itemId="+dataMap.get("ID");
		}
		if(url !=null){
			CtUrlHelper.gotoURL(this, v, url);
		} else{
			UserApp.showMessage(this, "提示", "您的程序版本太低无法执行，请升级");
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// WeShareHelper handles the menu item first; super is called only if it returns false.
		boolean isDone = WeShareHelper.onMainMenuItemSelected(this, featureId,
				item);
		if (!isDone) {
			isDone = super.onMenuItemSelected(featureId, item);
		}
		return isDone;
	}
	/**
	 * Back presses are passed to the main activity, which is cast to MainActGroup.
	 */
	@Override
	public void execBackKey() {
		((MainActGroup) UserApp.curApp().getMainAct()).execBackKey();
	}
}
