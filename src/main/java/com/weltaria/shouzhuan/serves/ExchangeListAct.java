/*
 * Lists the user's exchange records of one type, taken from the "exchangeType" extra. doInit
 * builds the list request and passes it to CvHelper. afterDataLoaded copies the paging counters
 * and the item list from the loaded data. initUI shows either the list or the no-data layout.
 * afterListItemViewLoaded sets each row's icon from that row's exchange type.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.ExchangeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeListAct extends CvActivity {
	// 清单Id
	private int cvId = ExchangeHelper.ExchangeListCvId;
	// 清单项ID 字段ID 页面ID
	private int itemId = 1;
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
	private String viewName = null; 
	// 列表实例
	private ListView mlistView;
	private String exchangeType = "";
	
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
		// If the extra is absent this is null, and string concatenation puts the text "null" into
		// the query.
		exchangeType = parMap.get("exchangeType");
		cvHelper = new CvHelper();
		viewName="exchangelist";
		// The list's cv id also serves as the reqType value; checklogin and refresh flags are
		// always sent.
		String extraParams = "&checklogin=1&reqType="+cvId+"&exchangetype="+exchangeType+"&refresh=1" + "&addparam=WMCV_ENNAME:" + viewName;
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
		// When no data map is loaded, the counters and itemList keep their earlier values (0 and
		// null at first).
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
		baseHelper.title_view.setText("兑换");
		
		mlistView = (ListView) findViewById(R.id.ct_field_itemlist);
		RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
		// A null or empty item list hides the ListView and shows the no-data layout instead.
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
	}
 
    
	@Override
	public void afterListItemViewLoaded(int position, View ItemView,
			ViewGroup parent, Map dataMap, String bandName) {
		// This local exchangeType shadows the field and holds the row's own type, not the screen's
		// filter.
		String exchangeType=TypeUtil.ObjectToString(dataMap.get("兑换类型"));
		ImageView img_exchange = (ImageView) ItemView.findViewById(R.id.img_exchange);
		if(ExchangeHelper.EX_TYPE_QQ.equals(exchangeType)){
			img_exchange.setBackgroundResource(R.drawable.ic_item_qq);
		} else if(ExchangeHelper.EX_TYPE_ALIPAY.equals(exchangeType)){
			img_exchange.setBackgroundResource(R.drawable.ic_item_alipay);
		} else if(ExchangeHelper.EX_TYPE_TEL.equals(exchangeType)){
			img_exchange.setBackgroundResource(R.drawable.ic_item_tel);
		} else {
			// Types other than QQ, Alipay and phone get the app icon.
			img_exchange.setBackgroundResource(R.drawable.app_icon);
		}
	}
}
