package com.weltaria.shouzhuan.adswall;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.AdsWallHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsWallListAct extends CvActivity {
	
	private List itemList ;
	private ListView mlistView;
	/**
	 * cvId, itemId, viewName and reqType are only read in doInit, where they become request
	 * parameters.
	 */
	private int cvId = AdsWallHelper.AdsWallListCvId;
	private final int itemId = 1;
	/**
	 * The four paging values are refreshed from the server data map in afterDataLoaded.
	 */
	private int pageCount=0 ;
	private int pageIndex = 0 ;
	private int curPageSize = 0 ;
	private int listSize = 0;
	private final String viewName = "adswalllist" ; 
	private int reqType = AdsWallHelper.AdsWallListTypeId ;
	@Override
	public void doInit() {
		
		// Every extra is converted to a string; the keys set below (extraParams, cvId, itemId)
		// replace any extra with the same name.
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if (ext != null) {
			for (String k : ext.keySet()) {
				parMap.put(k, TypeUtil.ObjectToString(ext.get(k)));
			}
		}
		
		// 初始化WmCloudView界面（包括请求相关参数设置）
		cvHelper = new CvHelper();
		// The built parameters come first and any extraParams passed by the caller are appended
		// after them, e.g. a caller value "&x=1" yields "&reqType=" + reqType +
		// "&refresh=1&addparam=WMCV_ENNAME:adswalllist&x=1".
		String extraParams ="&reqType="+reqType+"&refresh=1"+"&addparam=WMCV_ENNAME:"+viewName;
		if(parMap.get("extraParams")!=null){
			extraParams += parMap.get("extraParams");
		}
		parMap.put("extraParams",extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		// 1 * 60 * 1000L = 60000 ms, so cached data counts as expired after one minute; it is set
		// before the helper is initialised.
		cvHelper.cacheExpireTm = 1*60* 1000L;
		CvHelper.initCvHelperParams(cvHelper, this, parMap);

	}
	@Override
	public void afterDataLoaded() {
		
		// When there is no current data map, every field keeps its previous value.
		if (cvHelper.getCurrentDataMap() != null) {
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
			
			itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));
		}
	}
	@Override
	public void afterCvLoaded() {
		
		// initUI picks the empty-state view from itemList, so it reflects whatever afterDataLoaded
		// stored last, or null if nothing was stored.
		initUI();
	}
	@Override
	public void afterListItemViewLoaded(int position, View ItemView,
			ViewGroup parent, Map dataMap, String bandName) {

	}
	private void initUI(){
		baseHelper.init(this);
		baseHelper.title_view.setText("更多得分渠道");
		// The right-hand title action becomes a refresh button: its image is hidden and a click
		// reloads with loadData(true).
		baseHelper.right_text.setText("刷新");
		baseHelper.right_img.setVisibility(View.GONE);
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				loadData(true);
			}
		});
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		mlistView = (ListView)findViewById(R.id.ct_field_itemlist);
		RelativeLayout layout_no_data = (RelativeLayout)findViewById(R.id.no_data_layout);
		// A null or empty list hides the ListView and shows the no-data layout; otherwise the
		// reverse, so exactly one of the two is visible.
		if(itemList==null || itemList.size()==0){
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		} else {
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
		}

	}
	@Override
	public void doListItemClick(int position, View ItemView, Map dataMap) {
		// A missing minimum-version value defaults to -1 before the support check.
		boolean IsverS = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(dataMap.get("最低版本"),-1));
		if(!IsverS){
			UserApp.showMessage(this, "提示","您的程序版本太低无法执行，请升级");
		} else {
			String url = null;
			// Each type code is compared with equals, so the order of the branches does not
			// matter; the row's ID is appended as the itemId query value, e.g. ID 42 gives a route
			// ending in ?itemId=42.
			if("001".equals(dataMap.get("积分墙类型"))){
				url = "act://MogoAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("003".equals(dataMap.get("积分墙类型"))){
				url = "act://KuGuoAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("004".equals(dataMap.get("积分墙类型"))){
				url = "act://DouMobAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("005".equals(dataMap.get("积分墙类型"))){
				url = "act://ZMAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("006".equals(dataMap.get("积分墙类型"))){
				url = "act://WinAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("007".equals(dataMap.get("积分墙类型"))){
				url = "act://XiaoMaiAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("008".equals(dataMap.get("积分墙类型"))){
				url = "act://PGSAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("010".equals(dataMap.get("积分墙类型"))){
				url = "act://JuZiAdsWallInfo/?itemId="+dataMap.get("ID");
			} else if("012".equals(dataMap.get("积分墙类型"))){
				url = "act://ZKMMAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("018".equals(dataMap.get("积分墙类型"))){
				url = "act://DianJoyAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("020".equals(dataMap.get("积分墙类型"))){
				url = "act://MpAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("009".equals(dataMap.get("积分墙类型"))){
				url = "act://MiJiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("025".equals(dataMap.get("积分墙类型"))){
				url = "act://QuMiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("027".equals(dataMap.get("积分墙类型"))){
				url = "act://YeeguoAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("022".equals(dataMap.get("积分墙类型"))){
				url = "act://YjfAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("016".equals(dataMap.get("积分墙类型"))){
				url = "act://YoumiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("029".equals(dataMap.get("积分墙类型"))){
				url = "act://BayiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("023".equals(dataMap.get("积分墙类型"))){
				url = "act://WapsAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("030".equals(dataMap.get("积分墙类型"))){
				url = "act://ZhiXunAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("013".equals(dataMap.get("积分墙类型"))){
				url = "act://MiidiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("031".equals(dataMap.get("积分墙类型"))){
				url = "act://CocounAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("017".equals(dataMap.get("积分墙类型"))){
				url = "act://LiMeiAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("033".equals(dataMap.get("积分墙类型"))){
				url = "act://SsJjAdsWallInfo/?itemId="+dataMap.get("ID");
			}else if("034".equals(dataMap.get("积分墙类型"))){
				url = "act://DtnAdsWallInfo/?itemId="+dataMap.get("ID");
			}else{
				UserApp.showMessage(this, "提示","您的程序版本太低无法执行，请升级");
				return;
			}
			if (url != null) {
				CtUrlHelper.gotoURL(this, ItemView, url);
			}
		}
		
	}
	@Override
	public void doViewClick(View view) {
		super.doViewClick(view);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is removed before reloading, so a value of "1" triggers only one refresh; any
		// other value is left in place.
		if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
			UserApp.curApp().removeGParam("RefreshList");
			loadData(true);
		}
	}

}
