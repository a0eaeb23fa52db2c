package com.weltaria.shouzhuan.serves;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.weltaria.shouzhuan.helps.MissionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopMissionListAct_Old extends CvActivity{

    private ListView mlistView;
    @SuppressWarnings("rawtypes")
    private List itemList;
    /**
     * cvId and reqType are not final because the radio listener replaces both together and
     * changeListData sends whichever pair is current.
     */
    private int cvId = MissionHelper.TopMissionListCvId;
    final private int itemId = 1;
    private int pageCount=0;
    private int pageIndex=0;
    private int curPageSize=0;
    private int listSize=0;

    final private String viewName = "topmissionlist";

    private int reqType = MissionHelper.TopMissionListTypeId;


    private RadioGroup rg_center;

    @Override
    public void doInit() {

        // Every extra is copied as a string, so a caller-supplied "extraParams" value is appended
        // after the parameters built below rather than replacing them.
        Map<String, String> parMap = new HashMap<String, String>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                parMap.put(key, TypeUtil.ObjectToString(extras.get(key)));
            }
        }
        canFinish = false;
        cvHelper = new CvHelper();
        // With reqType R this gives "&reqType=R&refresh=1&addparam=WMCV_ENNAME:topmissionlist",
        // followed by any extraParams the caller passed.
        String extraParams = "&reqType="+reqType+
                "&refresh=1&addparam=WMCV_ENNAME:" + viewName;
        if(parMap.get("extraParams")!=null){
            extraParams += parMap.get("extraParams");
        }
        parMap.put("extraParams", extraParams);
        parMap.put("cvId", Integer.toString(cvId));
        parMap.put("itemId", Integer.toString(itemId));

        // Set before initCvHelperParams, so the 60*1000 = 60000 value is already on the helper
        // when it is configured.
        cvHelper.cacheExpireTm = 60*1000;
        CvHelper.initCvHelperParams(cvHelper, this, parMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterDataLoaded() {
        // With no data map the fields keep their old values; on a first load itemList stays null
        // and initUI shows the no-data layout.
        if(cvHelper.getCurrentDataMap() == null) return;
        pageCount = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageCount"));
        pageIndex = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("pageIndex"));
        curPageSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("curPageSize"));
        listSize = TypeUtil.ObjectToInt(cvHelper.getCurrentDataMap().get("listSize"));
        itemList = TypeCasts.CastToList_SS(cvHelper.getCurrentDataMap().get("itemlist"));
    }

    @Override
    public void afterCvLoaded() {
        initUI();
    }

    private void initUI(){
        baseHelper.init(this);
        baseHelper.title_view.setText("\u505a\u4efb\u52a1\u8d5a\u79ef\u5206");

        baseHelper.right_text.setText("\u5237\u65b0");
        baseHelper.right_img.setVisibility(View.GONE);
        // The right-hand title button forces a reload with loadData(true); the left button is
        // hidden, so back is handled only through execBackKey.
        baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData(true);
            }
        });
        baseHelper.right_layout.setVisibility(View.VISIBLE);
        baseHelper.left_layout.setVisibility(View.GONE);

        mlistView = (ListView) findViewById(R.id.ct_field_itemlist);
        rg_center = (RadioGroup) findViewById(R.id.rg_center);
        // bRefreshData lets initRbChecked check a button in code without reloading: that change is
        // skipped once and the flag is set back to true, so only later user changes call
        // changeListData.
        rg_center.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (bRefreshData) {
                    if(checkedId==R.id.rb_task_center){
                        cvId = MissionHelper.TopMissionListCvId;
                        reqType = MissionHelper.TopMissionListTypeId;
                    }else if (checkedId==R.id.rb_act_center) {
                        cvId = GameHelper.GameListCvId;
                        reqType = GameHelper.GameListTypeId;
                    }
                    changeListData();
                }
                bRefreshData = true;
            }
        });
        // Runs on each initUI, so after switching to the game list the game button is checked
        // again without starting a second load.
        initRbChecked();
        RelativeLayout layout_no_data = (RelativeLayout) findViewById(R.id.no_data_layout);
        if (itemList == null || itemList.size() == 0) {
            mlistView.setVisibility(View.GONE);
            layout_no_data.setVisibility(View.VISIBLE);
        } else {
            mlistView.setVisibility(View.VISIBLE);
            layout_no_data.setVisibility(View.GONE);
        }
    }

    private boolean bRefreshData = true;

    private void initRbChecked() {
        bRefreshData = false;
        // If reqType matches neither type id, no button is checked here and bRefreshData stays
        // false.
        if (reqType==MissionHelper.TopMissionListTypeId) {
            ((RadioButton) findViewById(R.id.rb_task_center)).setChecked(true);
        }else if (reqType==GameHelper.GameListTypeId) {
            ((RadioButton) findViewById(R.id.rb_act_center)).setChecked(true);
        }
    }

    /**
     * parMap is built fresh here, so extras from the starting intent are not sent again; only the
     * current cvId, itemId and reqType are used before beforeLoadData and loadData(false).
     */
    protected void changeListData() {
        String extraParams = "&reqType="+reqType+
                "&refresh=1&addparam=WMCV_ENNAME:" + viewName;
        Map<String, String> parMap = new HashMap<String, String>();
        parMap.put("extraParams", extraParams);
        parMap.put("cvId", Integer.toString(cvId));
        parMap.put("itemId", Integer.toString(itemId));
        CvHelper.initCvHelperParams(cvHelper, this, parMap);
        beforeLoadData();
        loadData(false);
    }

    @Override
    public void afterListItemViewLoaded(int position, View ItemView,
                                        ViewGroup parent, Map dataMap, String bandName) {
        TextView tv_title = (TextView) ItemView.findViewById(R.id.tv_title);
        // Each branch sets a color, so the title color never depends on what the view showed
        // before: share-app rows get #FF4500, new-user or APK rows #436EEE, and all others black.
        if (MissionHelper.SHAREAPP_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
            tv_title.setTextColor(Color.parseColor("#FF4500"));
        }else if (MissionHelper.NEWUSER_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b")) || MissionHelper.APK_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
            tv_title.setTextColor(Color.parseColor("#436EEE"));
        }else {
            tv_title.setTextColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public void doListItemClick(int position, View v, Map dataMap) {
        // A missing or unparsable minimum version becomes -1 before it is passed to
        // WeShareHelper.isSupportVersion.
        boolean isSupport = WeShareHelper.isSupportVersion(TypeUtil.ObjectToDoubleDef(dataMap.get("\u6700\u4f4e\u7248\u672c"),-1));
        if (!isSupport) {
            UserApp.showMessage(TopMissionListAct_Old.this, "\u63d0\u793a", "\u60a8\u7684\u7a0b\u5e8f\u7248\u672c\u592a\u4f4e\u65e0\u6cd5\u6267\u884c\uff0c\u8bf7\u5347\u7ea7");
        }else {
            // url stays null when no branch matches, and then the same message as a failed version
            // check is shown.
            String url = null;

            if (MissionHelper.APK_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                url = "act://ApkMisList/";
            }else if (MissionHelper.ADSWALL_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                url = "act://AdsWallList/";
            }else if (MissionHelper.NEWUSER_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                url = "act://NewUserGuide/";
            }else if (MissionHelper.SHARE_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b")) || MissionHelper.SIGNIN_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                url = "act://MissionInfo/?itemId=" + dataMap.get("\u4efb\u52a1\u7f16\u53f7");
            }else if (MissionHelper.SHAREAPP_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                // Share-app rows are handled here and return at once, so no URL is opened for
                // them.
                WeShareHelper.shareApp(TopMissionListAct_Old.this);
                return;
            }else if (MissionHelper.APPMKT_MISTYPE.equals(dataMap.get("\u4efb\u52a1\u7c7b\u578b"))) {
                url = "act://AppMktMisList/";
            }else {
                // The game checks are separate ifs, so the last one that matches sets url; rows
                // with no matching game type leave it null.
                if (GameHelper.DAZHUANPAN_GAME.equals(dataMap.get("\u6e38\u620f\u7c7b\u578b"))) {
                    url = "act://DaZhuanPanGameInfo/?itemId=" + dataMap.get("ID");
                }
                if (GameHelper.LAOHUJI_GAME.equals(dataMap.get("\u6e38\u620f\u7c7b\u578b"))) {
                    url = "act://WheelGameInfo/?itemId=" + dataMap.get("ID");
                }
                if (GameHelper.GUAGUALE_GAME.equals(dataMap.get("\u6e38\u620f\u7c7b\u578b"))) {
                    url = "act://GuaGuaLeGameInfo/?itemId=" + dataMap.get("ID");
                }
            }
            if (url != null) {
                CtUrlHelper.gotoURL(this, v, url);
            }else {
                UserApp.showMessage(TopMissionListAct_Old.this, "\u63d0\u793a", "\u60a8\u7684\u7a0b\u5e8f\u7248\u672c\u592a\u4f4e\u65e0\u6cd5\u6267\u884c\uff0c\u8bf7\u5347\u7ea7");
            }
        }

    }

    @Override
    public void doViewClick(View v) {
        super.doViewClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is removed before reloading, so one "1" value triggers only one reload even if
        // onResume runs again.
        if("1".equals(UserApp.curApp().getGParamValue("RefreshList"))){
            UserApp.curApp().removeGParam("RefreshList");
            loadData(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // WeShareHelper gets the menu item first, and the base class handles it only when that
        // returns false.
        boolean isDone = WeShareHelper.onMainMenuItemSelected(TopMissionListAct_Old.this, featureId, item);
        if (!isDone) {
            isDone = super.onMenuItemSelected(featureId, item);
        }
        return isDone;
    }

    @Override
    public void execBackKey() {
        // Back is passed to the main activity, which this cast requires to be a MainActGroup.
        MainActGroup mag = (MainActGroup) UserApp.curApp().getMainAct();
        mag.execBackKey();
    }
}
