/*
 * Shows one paged referral list with a fixed cvId and reqType and no switching of kind. doInit
 * prepares the first request from the intent extras, afterDataLoaded copies the paging values and
 * rows out of the loaded data, and afterCvLoaded builds the screen through initUI. Refreshing,
 * from onRefresh or from onResume when the global "RefreshList" flag is set, reloads through
 * loadData(true). Loading more posts a next-page request and appends its rows, and its callbacks
 * end in afterLoad, which stops the list's indicators and allows loading more only while pageIndex
 * is below pageCount.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

public class UserRefuserListAct extends CvActivity implements XListView.IXListViewListener{
    /**
     * Rows from the "itemlist" entry of the loaded data; it stays null when no data map was
     * loaded, and getMoreData then appends nothing.
     */
    private List itemList;
    private final int cvId =UserHisHelper.RefUserHisListCvId;
    private final int itemId =1;
    private XListView mlistView;
    private ScrollView mScrollView;
    /**
     * Only pageIndex below pageCount is tested, to decide whether loading more stays enabled.
     */
    private int pageCount =0;
    private int pageIndex=0;
    private int curPageSize=0;
    private int listSize=0;
    private final int reqType=UserHisHelper.RefUserHisListTypeId;
    /**
     * Sent as the WMCV_ENNAME value in the addparam parameter of the first request.
     */
    private final String CVName="userrefuserlist";

    @Override
    public void doInit() {
        // Every intent extra is copied as a string. An extraParams extra is appended after the
        // built-in parameters, while cvId and itemId are overwritten.
        Map<String,String> parMap = new HashMap<String,String>();
        Bundle bundle=this.getIntent().getExtras();
        if (bundle!=null){
            Set<String> keys = bundle.keySet();
            for(String k:keys){
                parMap.put(k,TypeUtil.ObjectToString(bundle.get(k)));
            }
        }
        cvHelper=new CvHelper();
        // Example: an extra of "&x=1" yields
        // "&reqType=<reqType>&refresh=1&addparam=WMCV_ENNAME:userrefuserlist&x=1".
        String extraParams="&reqType="+reqType+"&refresh=1&addparam=WMCV_ENNAME:"+CVName;// 初始时的参数
        if (parMap.get("extraParams")!=null){
            extraParams+=parMap.get("extraParams");
        }
        parMap.put("extraParams",extraParams);   //初始化时将参数extraParams放到parMap中
        parMap.put("cvId",Integer.toString(cvId));
        parMap.put("itemId",Integer.toString(itemId));
        cvHelper.cacheExpireTm=0;
        CvHelper.initCvHelperParams(cvHelper, UserRefuserListAct.this, parMap);   // 提前加载
    }

    @Override
    public void afterDataLoaded() {
        // If no data map came back, the paging fields keep their earlier values and itemList is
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

    private void initUI(){
        baseHelper.init(UserRefuserListAct.this);
        baseHelper.title_view.setText("推广记录");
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

        // The list's own pull-to-refresh is turned off here; the touch listener below starts a
        // refresh only while the list reports pull refresh enabled.
        mlistView.setPullRefreshEnable(false);
        mlistView.setXListViewListener(this);
        // Example: pageIndex 2 with pageCount 3 allows loading more, and 3 of 3 turns it off.
        if(pageIndex<pageCount) {
            mlistView.setPullLoadEnable(true); // 下拉加载更多
        }else{
            mlistView.setPullLoadEnable(false);
        }
        // 顶部和底部的刷新 
        mScrollView=(ScrollView)findViewById(R.id.scrollView_data);
        mScrollView.setOnTouchListener(new TouchListenerImpl());
    }

    @Override
    public void doViewClick(View v) {
        super.doViewClick(v);
    }

    // 刷新，传的参数是true
    protected void onResume() {
        super.onResume();

        // "1" is a one-shot flag from elsewhere in the app; it is removed before refreshing so
        // later resumes do not repeat the refresh.
        if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
            UserApp.curApp().removeGParam("RefreshList");
            refreshData();
        }
    }
    /**
     * Unlike the load-more path, no callbacks are attached here, so afterLoad is not called from
     * this method.
     */
    protected void refreshData() {
        loadData(true);  // 如果找的是数据，使用的是loadData方法   如果取各种数据都要使用loadData方法
    }
    public void getMoreData() {
        OnCvDataEvent evt=new OnCvDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataCanceled() {
                UserApp.showToast(UserRefuserListAct.this, "刷新被取消");
                afterLoad();
            }

            @Override
            public void onDataError(String error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        UserRefuserListAct.this);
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
                // unchanged; afterLoad still runs so the load-more indicator stops.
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
        CvHelper.subMitData(UserRefuserListAct.this, cvId, itemId, "&reqType="+reqType+"&refresh=0&page=next", postDataMap, "正在加载..", evt);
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
        // Called from every load-more callback, so the load-more indicator stops whether the
        // request succeeded, failed or was cancelled.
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
                        // Any move below 50 counts, including an upward drag with a negative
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
