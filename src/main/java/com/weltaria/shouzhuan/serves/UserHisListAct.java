/*
 * Shows a paged history list in three kinds chosen by radio buttons, each kind a pair of cvId and
 * reqType from UserHisHelper. doInit prepares the first request from the intent extras,
 * afterDataLoaded copies the paging values and rows out of the loaded data, and afterCvLoaded then
 * builds the screen in initUI. Switching kind rebuilds the request and reloads through
 * changeListData. onRefresh, and onResume when a global flag is set, rerun the first page with
 * refreshData, while onLoadMore appends the next page with getMoreData. The refresh and load-more
 * callbacks end in afterLoad, except when refresh hands off to loadData; afterLoad stops the
 * list's indicators and allows loading more only while pageIndex is below pageCount.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.controls.XListView;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserHisHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserHisListAct extends CvActivity implements XListView.IXListViewListener{
    /**
     * Rows of the current list, taken from the "itemlist" entry of the loaded data. It is null
     * before any data map has loaded, or after a refresh whose response had no data map, which
     * makes refreshData go through loadData instead of refilling it.
     */
    private List itemList;
    private final int itemId =1;
    private XListView mlistView;
    private ScrollView mScrollView;
    /**
     * Paging state from the response. The only test made with these is pageIndex below pageCount,
     * which decides whether loading more stays enabled.
     */
    private int pageCount =0;
    private int pageIndex=0;
    private int curPageSize=0;
    private int listSize=0;
    private int cvId = UserHisHelper.RefUserHisListCvId;     //请求数据时cvId
    private RadioGroup rg_his;
    /**
     * Together with cvId, picks which history is requested; the radio listener replaces both, and
     * every later request uses the current pair.
     */
    private int reqType = UserHisHelper.RefUserHisListTypeId;
    boolean bRefreshData = true;   // 为false时，选中状态的变化不重新加载数据

    @Override
    public void doInit() {
        // Every intent extra is copied as a string. An extraParams extra is appended after the
        // built-in parameters below, while cvId and itemId are overwritten.
        Map<String,String> parMap = new HashMap<String,String>();
        Bundle bundle=this.getIntent().getExtras();
        if (bundle!=null){
            Set<String> keys = bundle.keySet();
            for(String k:keys){
                parMap.put(k, TypeUtil.ObjectToString(bundle.get(k)));
            }
        }
        cvHelper=new CvHelper();
        String extraParams="&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:userhislist";// 初始时的参数
        // Example: an extra of "&x=1" gives
        // "&reqType=<reqType>&refresh=1&addparam=WMCV_ENNAME:userhislist&x=1".
        if (parMap.get("extraParams")!=null){
            extraParams+=parMap.get("extraParams");
        }
        parMap.put("extraParams",extraParams);   //初始化时将参数extraParams放到parMap中
        parMap.put("cvId",Integer.toString(cvId));
        parMap.put("itemId",Integer.toString(itemId));
        cvHelper.cacheExpireTm=0;
        CvHelper.initCvHelperParams(cvHelper, UserHisListAct.this, parMap);   // 提前加载
    }

    @Override
    public void afterDataLoaded() {
        // When no data map came back, the paging fields keep their earlier values and itemList is
        // not replaced, so on a first load initUI shows the no-data layout.
        if(cvHelper.getCurrentDataMap()!=null){
            pageCount=TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
            pageIndex=TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
            curPageSize=TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
            listSize=TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));

            itemList= TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));
        }
    }

    @Override
    public void afterListItemViewLoaded(int position, View ItemView, ViewGroup parent, Map dataMap, String bandName) {

    }

    @Override
    public void afterCvLoaded() {
        initUI();
    }

    /**
     * Called from afterCvLoaded; it picks the visible layout from itemList, hooks up the list and
     * scroll view listeners and syncs the radio buttons to reqType.
     */
    private void initUI(){
        baseHelper.init(UserHisListAct.this);
        baseHelper.title_view.setText("我的纪录");
        mlistView=(XListView)findViewById(R.id.ct_field_itemlist);  // 加载数据
        RelativeLayout layout_no_data=(RelativeLayout)findViewById(R.id.no_data_layout);
        if (itemList==null||itemList.size()==0){
            mlistView.setVisibility(View.GONE);
            layout_no_data.setVisibility(View.VISIBLE);
        }else{
            mlistView.setVisibility(View.VISIBLE);
            layout_no_data.setVisibility(View.GONE);
            // 重新设置listview的高度
            BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
        }

        mlistView.setPullRefreshEnable(false);  // 已经加载完成后，上拉刷新失去功能
        mlistView.setXListViewListener(this);
        // Same rule as afterLoad; for example, pageIndex 2 with pageCount 3 allows loading more,
        // and 3 with 3 turns it off.
        if(pageIndex<pageCount) {
            mlistView.setPullLoadEnable(true); // 下拉加载更多
        }else{
            mlistView.setPullLoadEnable(false);
        }

        // 顶部和底部的刷新
        mScrollView=(ScrollView)findViewById(R.id.scrollView_data);
        mScrollView.setOnTouchListener(new TouchListenerImpl());
        // 两个选择按钮的添加
        rg_his = (RadioGroup)findViewById(R.id.rg_his);
        // The listener is set before initRbChecked, so a check made from code also reaches it, and
        // there bRefreshData being false stops a reload.
        rg_his.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When the check came from initRbChecked the switch is skipped and only the flag
                // is restored below, so the next user tap reloads again.
                if(bRefreshData) {
                    if (checkedId == R.id.rb_his_score) {
                        cvId = UserHisHelper.ScoreHisListCvId;
                        reqType = UserHisHelper.ScoreHisListTypeId;
                    } else if (checkedId == R.id.rb_his_exchange) {
                        cvId = UserHisHelper.ExchangeHisListCvId;
                        reqType = UserHisHelper.ExchangeHisListTypeId;
                    } else if (checkedId == R.id.rb_his_refuser) {
                        cvId = UserHisHelper.RefUserHisListCvId;
                        reqType = UserHisHelper.RefUserHisListTypeId;
                    }
                    changeListData();
                }
                bRefreshData = true;
            }
        });
        initRbChecked();
    }
    /** 
    * @Description: TODO(初始化checked状态)
    */ 
    private void initRbChecked(){
        // Cleared before setChecked so the listener treats the change as a display sync and does
        // not reload; the listener sets it back to true.
        bRefreshData = false;
        // A reqType matching none of the three kinds leaves every button as it was.
        if(reqType==UserHisHelper.ScoreHisListTypeId){
            ((RadioButton)findViewById(R.id.rb_his_score)).setChecked(true);
        }else if(reqType==UserHisHelper.ExchangeHisListTypeId){
            ((RadioButton)findViewById(R.id.rb_his_exchange)).setChecked(true);
        }else if(reqType==UserHisHelper.RefUserHisListTypeId){
            ((RadioButton)findViewById(R.id.rb_his_refuser)).setChecked(true);
        }
    }
    
    /** 
    * @Description: TODO(选择数据项改变时的，刷新方法)
    */ 
    protected void changeListData(){
        // Unlike doInit, no intent extras are merged here, so only the parameters built from the
        // current reqType, cvId and itemId are sent.
        String extraParams="&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:userhislist";// 初始时的参数
        Map<String,String> parMap = new HashMap<String,String>();
        
        parMap.put("extraParams",extraParams);   //初始化时将参数extraParams放到parMap中
        parMap.put("cvId",Integer.toString(cvId));
        parMap.put("itemId",Integer.toString(itemId));
        cvHelper.cacheExpireTm=0;
        CvHelper.initCvHelperParams(cvHelper, UserHisListAct.this, parMap);// 预先加载数据
        // initCvHelperParams runs first so that the load which follows uses the newly selected
        // cvId and reqType rather than the previous kind.
        beforeLoadData();
        loadData(false);   // 如果取各种数据都要使用loadData方法
    }
    @Override
    public void doViewClick(View v) {
        super.doViewClick(v);
    }

    protected void onResume() {
        super.onResume();

        // A global "RefreshList" value of "1" acts as a one-shot request from elsewhere in the
        // app; it is removed before refreshing so later resumes do not refresh again.
        if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
            UserApp.curApp().removeGParam("RefreshList");
            refreshData();
        }
    }
    protected void refreshData() {
        // Callbacks for the first-page request; cancel and error still call afterLoad so the
        // list's refresh indicator stops.
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast(UserHisListAct.this, "刷新被取消");
                afterLoad();
            }

            @Override
            public void onDataError(String error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UserHisListAct.this);
                builder.setTitle("错误");
                builder.setMessage(error);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                afterLoad();
            }

            @Override
            public void onDataLoaded(CvHelper cvh) {
                // 下拉刷新的时候，重新获取数据
                // With no list bound (none was loaded, or the last refresh had no data), the screen
                // loads this request itself, which draws it and binds a new list.
                if (itemList == null) {
                    cvHelper.extraParams = cvh.extraParams;
                    loadData(true);
                    return;
                }
               // The list is refilled in place, keeping the same object, instead of being
               // replaced.
               itemList.clear();
                if(cvh.getCurrentDataMap()!=null) {
                    if(cvh.getCurrentDataMap().get("itemlist")!=null) {
                        itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));  //取出下面的itemlist列表
                    }
                    pageCount=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
                    pageIndex=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
                    curPageSize=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
                    listSize=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
                }else{

                    pageCount = 0;
                    pageIndex = 0;
                    curPageSize = 0;
                    listSize = 0;
                    // Setting itemList to null sends the next refresh through the loadData branch
                    // above.
                    itemList=null;
                }
                RelativeLayout layout_no_data=(RelativeLayout)findViewById(R.id.no_data_layout);
                if (itemList==null||itemList.size()==0){
                    mlistView.setVisibility(View.GONE);
                    layout_no_data.setVisibility(View.VISIBLE);
                }else{
                    mlistView.setVisibility(View.VISIBLE);
                    layout_no_data.setVisibility(View.GONE);
                    BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
                }
                BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);  // notifyDataset  并且重新设置listview的高度
                afterLoad();
            }
        };
        // The refresh posts an empty body; its query repeats doInit's base parameters with
        // refresh=1 and leaves out any intent-supplied extras.
        Map postDataMap = new HashMap();
        String extraParams="&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:userhislist";// 初始时的参数
        CvHelper.subMitData(UserHisListAct.this, cvId, itemId, extraParams, postDataMap, "正在刷新..", evt);

    }
    public void getMoreData() {
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast(UserHisListAct.this, "刷新被取消");
                afterLoad();
            }

            @Override
            public void onDataError(String error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UserHisListAct.this);
                builder.setTitle("错误");
                builder.setMessage(error);
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                afterLoad();
            }

            @Override
            public void onDataLoaded(CvHelper cvh) {
                // A response without rows, or no list to append to, leaves the list and paging
                // values untouched, and afterLoad then decides from the old pageIndex and
                // pageCount.
                if(itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist")!=null){
                    itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));  // 将加载的数据添加到itemList中
                    pageCount=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
                    pageIndex=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
                    curPageSize=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
                    listSize=TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
                    BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);  // 从缓存的数据中取数据，并且重新设置listview的高度
                    BaseActivityHelper.setListViewHeightBasedOnChildren(mlistView);
                }
                afterLoad();  // 重新设置向上拉和向下拉，防止xlistview一直处于受刷新和加载的状态

            }
        };
        Map postDataMap=new HashMap();
        // The body is empty, and the query names only reqType, refresh=0 and page=next; no page
        // number is sent.
        CvHelper.subMitData(UserHisListAct.this, cvId, itemId, "&reqType="+reqType+"&refresh=0&page=next", postDataMap, "正在加载..", evt);
    }

    @Override
    public void onRefresh() {    // 下拉刷新时调用
        refreshData();
    }

    @Override
    public void onLoadMore() {   // 上拉加载更多
        getMoreData();
    }
    /**
     * @Description: TODO(完成后刷新状态)
     */
    private void afterLoad(){
        // Both stop calls run whichever request finished, so one method serves the endings of
        // refresh and load-more.
        mlistView.stopRefresh();
        mlistView.stopLoadMore();
        if(pageIndex<pageCount) {
            mlistView.setPullLoadEnable(true); // 下拉加载更多
        }else{
            mlistView.setPullLoadEnable(false);
        }
    }

    /**
     * @ClassName: TouchListenerImpl
     * @Description: TODO(对scrollview滑事做判断，是否到达顶部或者底部)
     */
    private class TouchListenerImpl implements View.OnTouchListener {

        /**
         * Minimum raw-pixel movement between two move events that counts as a pull at the top.
         */
        final static int PULL_LOAD_MORE_DELTA =50;  //上拉和下拉的最小距离
        /**
         * -1 means no reading yet; the first event of any kind seeds it, so no delta is measured
         * from -1.
         */
        float mLastY = -1;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
//将事件包装为scrollview的处理事件还是由listview自已处理
            //重置mLastY值
            if (mLastY == -1) {
                mLastY =  motionEvent.getRawY();
            }
            // false is returned at the end, so the ScrollView keeps handling every event and this
            // listener only watches.
            switch ( motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastY =  motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: raw Y going from 400 to 470 gives a deltaY of 70, which passes the
                    // 50 threshold when scrollY is 0.
                    final float deltaY =  motionEvent.getRawY() - mLastY;
                    mLastY =  motionEvent.getRawY();
                    int scrollY = view.getScrollY();
                    int height = view.getHeight();
                    // The scroll view is at its end when its offset plus its own height equals its
                    // child's measured height, e.g. 1200 + 800 = 2000.
                    int scrollViewMeasuredHeight = mScrollView.getChildAt(0).getMeasuredHeight();
                    //大于顶部的下拉
                    if (scrollY == 0 && deltaY > PULL_LOAD_MORE_DELTA) {
                        if(mlistView.isEnablePullRefresh()&&!mlistView.isPullRefreshing()  ) {
                            mlistView.startRefresh();
                        }
                    }
                    //已经到达底部
                    if (scrollY + height == scrollViewMeasuredHeight ) {
                        // Any move below 50 counts here, including an upward drag with a negative
                        // delta.
                        if(deltaY < PULL_LOAD_MORE_DELTA) {
                            //上拉
                            if (mlistView.isEnablePullLoad()&&!mlistView.isPullLoading() ) {
                                mlistView.startLoadMore();
                                mlistView.resetFooterHeight();
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
            return false;
        }
    }

}
