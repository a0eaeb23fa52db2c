/*
 * Shows the signed-in user's message list as a paged list and highlights messages created after
 * the user last opened it. doInit sets up the request and reads the previously saved read time,
 * and afterDataLoaded then records the current time. afterCvLoaded builds the title bar and list
 * state from the fields filled by afterDataLoaded. The title-bar refresh button reloads the first
 * page through refreshData, and the list's load-more gesture appends pages through getMoreData.
 * Both paths end in afterLoad, which stops the list's spinners and decides from pageIndex and
 * pageCount whether more pages can be requested.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.controls.XListView;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.Consts;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.UserHisHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的消息
 */
public class MyMsgListAct extends CvActivity implements XListView.IXListViewListener {
    private XListView mlistView;
    /**
     * Request type sent to the server and used as the cvId for both the initial load and every
     * later submit.
     */
    private final int cvId = UserHisHelper.MyMsgListCvId;
    private final int itemId = 1;
    private List itemList;
    /**
     * pageIndex and pageCount decide load-more: while pageIndex is below pageCount another page
     * may be requested.
     */
    private int pageCount = 0;
    private int pageIndex = 0;
    private int curPageSize = 0;
    private int listSize = 0;
    private final String viewName = "mymsglist";
    /**
     * Read time from the previous visit, captured once in doInit and not updated while the screen
     * is open, so messages stay highlighted until the screen is opened again.
     */
    String lastreadmsgtime="";

    @Override
    public void doInit() {
        // Every intent extra is turned into a string so that it can go into the string map that
        // CvHelper is set up from.
        Map<String, String> parMap = new HashMap<String, String>();
        Bundle ext = this.getIntent().getExtras();
        if (ext != null) {
            for (String key : ext.keySet()) {
                parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
            }
        }
        cvHelper = new CvHelper();
        // Fixed request parameters come first; any extraParams passed in by the caller are
        // appended after them.
        String extraParams = "&checklogin=1&reqType=" + cvId + "&refresh=1&addparam=WMCV_ENNAME:" + viewName;

        if (parMap.get("extraParams") != null) {
            extraParams += parMap.get("extraParams");
        }
        parMap.put("extraParams", extraParams);
        parMap.put("cvId", Integer.toString(cvId));
        parMap.put("itemId", Integer.toString(itemId));
        cvHelper.cacheExpireTm = 0;
        CvHelper.initCvHelperParams(cvHelper, this, parMap);
        // Must be read before the first saveReadMsgTime call in afterDataLoaded, which overwrites
        // the same preference with the current time.
        lastreadmsgtime=TypeUtil.ObjectToString(NetUserApp.curApp().getSharePrefParamValue(Consts.LAST_READ_MSG_TIME, null));


    }

    @Override
    public void afterDataLoaded() {
        // With no data map, the paging fields stay at 0 and itemList stays null, so initUI shows
        // the empty layout and disables load-more.
        if (cvHelper.getCurrentDataMap() != null) {
            pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
            pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
            curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
            listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
            itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));
        }
        // Runs even when no data came back, so simply opening the screen marks all messages as
        // read for the next visit.
        saveReadMsgTime();
    }

    @Override
    public void afterCvLoaded() {
        initUI();
    }

    private void initUI() {
        // 初始化出标题栏
        baseHelper.init(this);
        baseHelper.title_view.setText("我的消息");

        baseHelper.right_text.setText("刷新");
        baseHelper.right_img.setVisibility(View.GONE);
        baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 刷新数据
                refreshData();
            }
        });
        baseHelper.right_layout.setVisibility(View.VISIBLE);
        mlistView = (XListView) this.findViewById(R.id.ct_field_itemlist);
        RelativeLayout layout_no_data = (RelativeLayout) this.findViewById(R.id.no_data_layout);
        // Shows either the list or the no-data layout, never both, depending on whether any items
        // were loaded.
        if (itemList==null || itemList.size() == 0) {
            mlistView.setVisibility(View.GONE);
            layout_no_data.setVisibility(View.VISIBLE);
        } else {
            mlistView.setVisibility(View.VISIBLE);
            layout_no_data.setVisibility(View.GONE);
        }
        // Pull-to-refresh on the list is turned off; refreshing goes through the title-bar button
        // instead, while onRefresh still routes to refreshData.
        mlistView.setPullRefreshEnable(false);
        mlistView.setXListViewListener(this);
        // For example, pageIndex 1 of pageCount 3 enables load-more, and pageIndex 3 of 3 disables
        // it.
        if (pageIndex < pageCount) {
            mlistView.setPullLoadEnable(true);
        } else {
            mlistView.setPullLoadEnable(false);
        }

    }

    @Override
    public void doViewClick(View v) {
        super.doViewClick(v);
    }

    @Override
        protected void onResume() {
            super.onResume();
            // The flag is removed before reloading so that it triggers exactly one reload, set
            // elsewhere in the app by other screens.
            if ("1".equals(UserApp.curApp().getGParamValue("RefreshList"))) {
                UserApp.curApp().removeGParam("RefreshList");
                this.loadData(true);
            }
        }


    @SuppressWarnings("rawtypes")
    @Override
    public void afterListItemViewLoaded(int position, View ItemView, ViewGroup parent, Map dataMap, String bandName) {
        boolean bNewMsg=false;
        // A message counts as new when it has a creation date that is later than the stored read
        // time, or when no read time has been stored yet. Both are parsed to minutes, so a message
        // created in the same minute as the last read compares equal and is not highlighted.
        String msgtime=TypeUtil.ObjectToString(dataMap.get("创建日期"));
        if(msgtime!=null&&msgtime.length()>0){
            if(lastreadmsgtime!=null&&lastreadmsgtime.length()>0){
                Date date1=TypeUtil.parseDate(msgtime,"yyyy-MM-dd HH:mm");
                Date date2=TypeUtil.parseDate(lastreadmsgtime,"yyyy-MM-dd HH:mm");
                if(date1!=null&&date1.compareTo(date2)>0){
                    bNewMsg=true;
                }
            }else{
                bNewMsg=true;
            }
        }
        TextView tv_title = (TextView) ItemView.findViewById(R.id.tv_title);
        if(bNewMsg){
            // New messages get a blue title and others a black one; both branches set the colour
            // because item views can be reused for other rows.
            tv_title.setTextColor(Color.parseColor("#436EEE"));
        }else{
            tv_title.setTextColor(Color.parseColor("#000000"));
        }
    }

    protected void refreshData() {
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showToast(MyMsgListAct.this, "刷新被取消");
                afterLoad();
            }

            @Override
            public void onDataError(String err) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyMsgListAct.this);
                builder.setTitle("错误");
                builder.setMessage(err);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                });

                builder.show();
                afterLoad();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onDataLoaded(CvHelper cvh) {
                // With no list bound (none was loaded, or the last refresh had no data), the screen
                // loads this request itself, which draws it and binds a new list.
                if (itemList == null) {
                    cvHelper.extraParams = cvh.extraParams;
                    loadData(true);
                    return;
                }
                // The list is cleared and refilled in place, so itemList keeps pointing at the
                // same list object.
                itemList.clear();
                if (cvh.getCurrentDataMap() != null) {
                    if ( cvh.getCurrentDataMap().get("itemlist") !=null){
                        itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));
                    }
                    pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
                    pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
                    curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
                    listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
                } else {
                    // Clearing the paging fields makes afterLoad disable load-more, and nulling
                    // itemList sends the next refresh through the loadData branch above.
                    pageCount = 0;
                    pageIndex = 0;
                    curPageSize = 0;
                    listSize = 0;
                    itemList = null;
                }
                RelativeLayout layout_no_data = (RelativeLayout) MyMsgListAct.this.findViewById(R.id.no_data_layout);
                if (itemList==null || itemList.size() == 0) {
                    mlistView.setVisibility(View.GONE);
                    layout_no_data.setVisibility(View.VISIBLE);
                } else {
                    mlistView.setVisibility(View.VISIBLE);
                    layout_no_data.setVisibility(View.GONE);


                }
                BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
                // A successful refresh moves the stored read time forward, but lastreadmsgtime is
                // left unchanged, so highlighting on this screen stays as it was.
                saveReadMsgTime();
                afterLoad();
            }

            @Override
            public void afterFetchData() {
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();

        // Same parameters as doInit with refresh=1, but without any caller-supplied extraParams.
        String extraParams = "&checklogin=1&reqType=" + cvId + "&refresh=1&addparam=WMCV_ENNAME:" + viewName;
        CvHelper.subMitData(this, cvId, 1, extraParams, postDataMap, "正在刷新..", evt);
    }

    public void getMoreData() {
        OnCvDataEvent evt = new OnCvDataEvent() {
            @Override
            public void onDataCanceled() {
                UserApp.showToast(MyMsgListAct.this, "刷新被取消");
                afterLoad();
            }

            @Override
            public void onDataError(String err) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyMsgListAct.this);
                builder.setTitle("错误");
                builder.setMessage(err);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                    }
                });

                builder.show();
                afterLoad();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onDataLoaded(CvHelper cvh) {
                // Rows and paging fields change only when a page actually arrives; otherwise
                // pageIndex is unchanged and afterLoad leaves load-more as it was, so the user can
                // try again.
                if (itemList != null && cvh.getCurrentDataMap() != null && cvh.getCurrentDataMap().get("itemlist") !=null){
                    itemList.addAll((List) cvh.getCurrentDataMap().get("itemlist"));
                    pageCount = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageCount"));
                    pageIndex = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("pageIndex"));
                    curPageSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("curPageSize"));
                    listSize = TypeUtil.ObjectToInt(cvh.getCurrentDataMap().get("listSize"));
                    BaseActivityHelper.listViewNotifyDataSetChanged(mlistView);
                }
                afterLoad();

            }

            @Override
            public void afterFetchData() {
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();

        // Asks for the next page without refresh and without the login check used for the first
        // page.
        String extraParams = "&reqType=" + cvId + "&refresh=0&page=next";
        CvHelper.subMitData(this, cvId, 1, extraParams, postDataMap, "正在加载..", evt);
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onLoadMore() {
        getMoreData();
    }

    /**
     * Called from every refresh and load-more outcome, including cancel and error, so that the
     * list's spinners always stop. Both are stopped because either kind of load may have started
     * them.
     */
    private void afterLoad() {
        mlistView.stopRefresh();
        mlistView.stopLoadMore();
        if (pageIndex < pageCount) {
            mlistView.setPullLoadEnable(true);
        } else {
            mlistView.setPullLoadEnable(false);
        }
    }


    void saveReadMsgTime(){
        // Stored at minute precision in the same format that afterListItemViewLoaded parses, so
        // the comparison there works on whole minutes.
        String time = TypeUtil.formatDate(new Date(),"yyyy-MM-dd HH:mm");
        UserApp.curApp().setSharePrefParamValue(Consts.LAST_READ_MSG_TIME,time);
    }
}
