/*
 * Shows a ranking list, with a tab for each ranking type and a toggle between the current and the
 * previous period. doInit turns the intent extras into request parameters for CvHelper,
 * afterDataLoaded copies paging values and the item list out of the loaded data map, and
 * afterCvLoaded builds the screen through initUI. A radio tab change or the previous-period button
 * updates rankType or period and calls changeListData, which re-initialises the same CvHelper and
 * reloads. The title-bar refresh button forces a reload that skips the cache. bRefreshData keeps
 * initRbChecked's own tab selection from starting a reload.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserHisHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankListAct extends CvActivity {

	private final int cvId = UserHisHelper.RankListCvId;
	private final int itemId = 1;
	private final int reqType = UserHisHelper.RankListTypeId; //获取排行列表数据
	
	//列表控件
	private ListView mlistView;
	RadioGroup rg_rank;
	
	private int pageCount = 0;
	private int pageIndex = 0;
	private int curPageSize = 0;
	private int listSize = 0;
	private List itemList;
	/**
	 * Static, so the chosen period is shared by every instance of this screen and is still set
	 * when the screen is opened again.
	 */
	private static int period=0; //期数，为0表示当前期，为-x表示往前推x期  ，控制查看上期信息
	private String rankType = "003"; //排行榜类型 001 兑换排行 002 任务排行 003 推广排行
	String viewName = "ranklist";

	
	//用于记录上次更新数据的时间
	String updatetime="";

	//用于记录是否由radiogroup控件换期引起重新加载新数据
	boolean bRefreshData=true;
	
	@Override
	public void doInit() {
		Map<String, String> parMap = new HashMap<String, String>();
		Bundle ext = this.getIntent().getExtras();
		if(ext!=null){
			for(String key : ext.keySet()){
				parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
			}
		}
		cvHelper = new CvHelper();
		// With period 0 and rankType "003" this gives
		// "&period=0&ranktype=003&reqType=87&refresh=1&addparam=WMCV_ENNAME:ranklist"; any
		// extraParams passed in the intent are appended after it.
		String extraParams = "&period="+period+"&ranktype="+rankType+"&reqType=87&refresh=1&addparam=WMCV_ENNAME:"+viewName;
		if(parMap.get("extraParams")!=null){
			extraParams +=parMap.get("extraParams"); //合并参数
		}

		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		// 60*10*1000 = 600000 ms, so cached data counts as fresh for ten minutes.
		cvHelper.cacheExpireTm = 60*10*1000; //10分钟内不重新刷新
		CvHelper.initCvHelperParams(cvHelper, this, parMap);
	}
	
	@Override
	public void afterDataLoaded() {
		if(cvHelper.getCurrentDataMap()!=null){
			// Missing keys are read through TypeUtil.ObjectToInt; the fields keep their old values
			// when the data map itself is null.
			pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
			pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
			curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
			listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
			
			itemList =  TypeCasts.CastToList_SS( cvHelper.getCurrentDataMap().get("itemlist") );
		}
		// Cleared on each load so that initUI takes the time from the new first row and does not
		// keep an old one.
		updatetime="";
	}
	
	@Override
	public void afterCvLoaded() {
			initUI();
	}
	
	private ScrollView mScrollView; //滚动框
 	Button btn_beforePeriod;

    TextView  tv_update;

	private void initUI() {
		
		//初始化标题栏
		baseHelper.init(this);

		baseHelper.title_view.setText("排行榜");
		baseHelper.right_text.setText("刷新");

		baseHelper.right_img.setVisibility(View.GONE);
		
		// The title bar's right-hand area acts as the refresh button, with its text "刷新" and its
		// image hidden.
		baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshData();
			}
		});
		
		baseHelper.right_layout.setVisibility(View.VISIBLE);
		
			
		mlistView = (ListView) findViewById(R.id.ct_field_itemlist);

		btn_beforePeriod = (Button)findViewById(R.id.btn_before);
		// The button text follows the static period: at 0 it offers the previous period, at any
		// other value it offers a return to the latest.
		if(period==0){
			btn_beforePeriod.setText("<  查看上一期");
		}else{
			btn_beforePeriod.setText("<  查看最新");
		}
		
		RelativeLayout layout_no_data = (RelativeLayout)findViewById(R.id.no_data_layout);
		
		// A null or empty list hides the ListView and shows the no-data layout instead.
		if(itemList==null || itemList.size()==0){
			mlistView.setVisibility(View.GONE);
			layout_no_data.setVisibility(View.VISIBLE);
		}else{
			mlistView.setVisibility(View.VISIBLE);
			layout_no_data.setVisibility(View.GONE);
			
			BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
			// The update time shown for the whole list is taken from the "更新时间" entry of the first
			// row.
			updatetime = TypeUtil.ObjectToString( TypeCasts.CastToList_SO(itemList).get(0).get("更新时间") );
		}
		
		mScrollView = (ScrollView) findViewById(R.id.scrollView_data);
		rg_rank = (RadioGroup)findViewById(R.id.rg_rank);
		RadioGroup.OnCheckedChangeListener ocl = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

		        // initRbChecked sets this false while it checks a button itself, so that check
		        // does not reload data. The flag is set back to true after every callback, and
		        // by initRbChecked when the button was already checked and no callback came.
		        if (bRefreshData) {
					if (checkedId == R.id.rb_rank_income) {
						rankType = "001";
					} else if (checkedId == R.id.rb_rank_mis) {
						rankType = "002";
					} else if (checkedId == R.id.rb_rank_ref) {
						rankType = "003";
					}
					// Changing tabs always goes back to the current period.
					RankListAct.period = 0;
					changeListData(); //点击后重新加载数据
				}
		        bRefreshData = true;
			}
		};
		rg_rank.setOnCheckedChangeListener(ocl);
		// Must run after the listener is attached: it checks the tab that matches rankType while
		// bRefreshData is false, so the callback this fires does not start another load.
		initRbChecked();
		

				TextView tv_myrank = (TextView) findViewById(R.id.tv_myrank);
				// A null data map or a missing "我的排名" gives an empty string and the black "未入榜"
				// text; a value such as "5" becomes a red "第5名".
				String myrank = TypeUtil.ObjectToString(cvHelper.getCurrentDataMap() == null ? null : cvHelper
						.getCurrentDataMap().get("我的排名"));
				if (TextUtils.isEmpty(myrank)) {
					myrank = "<font color='black'>未入榜</font>";
				} else {
					myrank = String.format("<font color='red'>第%s名</font>", myrank);
				}
				tv_myrank.setText(Html.fromHtml("我的排名:  " + myrank));

				TextView tt_value = (TextView) findViewById(R.id.tt_value);
				// The column header follows rankType; an unknown type leaves the layout's own
				// text.
				if ("001".equals(this.rankType)) {
					tt_value.setText("已兑换积分");
				} else if ("002".equals(this.rankType)) {
					tt_value.setText("日任务得分");
				} else if ("003".equals(this.rankType)) {
					tt_value.setText("周推广得分");
				}

				tv_update = (TextView) findViewById(R.id.tv_updatetime);
				// When no update time was found, the view keeps its layout text.
				if (!TextUtils.isEmpty(updatetime)) {
					tv_update.setText("更新时间:  " + updatetime);
				}


		this.baseHelper.closeProcessDlg();
	}

	
	/**
	 * Also sets the previous-period button: it is hidden for type "001" and shown for "002" and
	 * "003".
	 */
	private void initRbChecked(){
		bRefreshData = false;   //程序根据历史排行类型直接 check 不需要再刷新数据
		if("001".equals(this.rankType)){
			btn_beforePeriod.setVisibility(View.INVISIBLE);//实时的 隐藏向前按钮
			((RadioButton)findViewById(R.id.rb_rank_income)).setChecked(true);
		}else if("002".equals(this.rankType)){
			((RadioButton)findViewById(R.id.rb_rank_mis)).setChecked(true);
			btn_beforePeriod.setVisibility(View.VISIBLE);
		}else if("003".equals(this.rankType)){
			((RadioButton)findViewById(R.id.rb_rank_ref)).setChecked(true);
			btn_beforePeriod.setVisibility(View.VISIBLE);
		}
		bRefreshData = true;
	}
	
	/**
	 * 当点击上一期 改变  period 变量  
	 * 改变列表数据
	 */
	protected void changeListData() {	
		
		this.baseHelper.showProcessDlgInThread("正在加载..");
		// Built from scratch, so only period, ranktype and the fixed parts are sent; extras from
		// the starting intent are not added again here.
		String extraParams = "&period="+period+"&ranktype="+rankType+"&reqType=87&refresh=1&addparam=WMCV_ENNAME:"+viewName;
		 
		Map<String, String> parMap = new HashMap<String, String>();
		parMap.put("extraParams", extraParams);
		parMap.put("cvId", Integer.toString(cvId));
		parMap.put("itemId", Integer.toString(itemId));
		CvHelper.initCvHelperParams(cvHelper, this, parMap); 

		// beforeLoadData runs before loadData(false), which does not force a reload the way
		// refreshData's loadData(true) does.
		this.beforeLoadData();
		this.loadData(false);
	}

	@Override
	public void afterListItemViewLoaded(int position, View ItemView,
			ViewGroup parent,Map dataMap, String bandName) {
		//不需要再对ListItemView 进行处理

	}
	
	@Override
	public void doViewClick(View v) {

		//如果是自己写的按钮事件，在这里拦截处理扩展

		if(v.getId()==R.id.btn_before){

			//点击上一期 切换数据 period 单位期数
			if(RankListAct.period==0){
				// period only moves between 0 and -1: from 0 it goes back one period, from -1 it
				// returns to the current one.
				RankListAct.period = -1;
				changeListData();
			}else{
				RankListAct.period = 0;
				changeListData();
			}
			

		}else if (v.getId() == R.id.btn_rank_rules) {
			String url = "app://showweb/?title=排行奖励规则&url="
					+ getString(R.string.rankrules_url);
			CtUrlHelper.gotoURL(this, v, url);
		} else {
			// Any other view click goes to CvActivity's URL-action handling.
			super.doViewClick(v);//不是自己的调用父类的方法提供对xml配置的URL ACTION 说明以app协议进行调用的处理
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void refreshData() {
		// Runs from the title-bar button and reloads with the current period and rankType.
		loadData(true);//表示强制重新加载 不读缓存
	}

}
