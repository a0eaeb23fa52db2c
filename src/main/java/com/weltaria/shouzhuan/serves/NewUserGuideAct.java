/*
 * Shows a new user's current points and a list of starter steps, each of which opens another
 * screen or action. doInit sets up a user-info request; afterDataLoaded copies points and related
 * values from the response into fields and into the saved user profile; afterCvLoaded then draws
 * the title bar and points from those fields. The third step's label and its destination both
 * depend on whether account info has already been set up, so the two always agree.
 */
package com.weltaria.shouzhuan.serves;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.Consts;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.WeShareHelper;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 新用户向导
 */
public class NewUserGuideAct extends CvActivity {
    private final int cvId = UserOpHelper.UserInfoCvId;
    private String viewName = null;
    private Map<String, Object> dataMap = null;

    Integer score=0;
    Integer rescoresum=0;

    String refcode="";
    String loginpwd="";
    @Override
    public void doInit() {
        // Intent extras are converted to strings, and any caller-supplied extraParams are appended
        // after the fixed request parameters.
        Map<String, String> parMap = new HashMap<String, String>();
        Bundle ext = this.getIntent().getExtras();
        if (ext != null) {
            for (String key : ext.keySet()) {
                parMap.put(key, TypeUtil.ObjectToString(ext.get(key)));
            }
        }
        viewName = "newuserguide";
        cvHelper = new CvHelper();
        String extraParams = "&checklogin=1&reqType=" + cvId + "&addparam=WMCV_ENNAME:" + viewName;
        if (parMap.get("extraParams") != null) {
            extraParams += parMap.get("extraParams");
        }
        parMap.put("extraParams", extraParams);
        parMap.put("cvId", Integer.toString(cvId));
        cvHelper.cacheExpireTm=0;
        CvHelper.initCvHelperParams(cvHelper, this, parMap);
    }

    @Override
    public void afterDataLoaded() {
        dataMap = cvHelper.getCurrentDataMap();
        if (dataMap != null) {
            // Missing or non-numeric points fall back to 0, so the header always shows a number.
            score = TypeUtil.ObjectToIntDef(dataMap.get("score"), 0);
            refcode = TypeUtil.ObjectToString(dataMap.get("refcode"));
            loginpwd = TypeUtil.ObjectToString(dataMap.get("loginpwd"));
            rescoresum = TypeUtil.ObjectToIntDef(dataMap.get("rescoresum"), 0);
            // The whole response map is merged into the app's user info and persisted, so other
            // screens see the refreshed profile.
            UserApp.curApp().updateUserInfo(dataMap);
            UserApp.curApp().saveUserInfo();
        }
    }

    @Override
    public void afterCvLoaded() {
        initUI();
    }

    private void initUI() {
        // 初始化出标题栏
        baseHelper.init(this);
        baseHelper.title_view.setText("新手向导");

        baseHelper.right_text.setText("刷新");
        baseHelper.right_img.setVisibility(View.GONE);
        baseHelper.right_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 刷新数据
                NewUserGuideAct.this.loadData(true);
            }
        });
        baseHelper.right_layout.setVisibility(View.VISIBLE);


        // The points are wrapped in an HTML font tag and rendered with Html.fromHtml, so only the
        // number is coloured.
        String tt_score="我当前的积分:  <font color='#FF4500'>"+score+"</font>";
        TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
        tv_title.setText(Html.fromHtml(tt_score));

        if(WeShareApp.curApp().isInitedAccountInfo()){
            TextView tt_step3 = (TextView) this.findViewById(R.id.tt_step3);
            tt_step3.setText("3.  完善帐号更多信息");
        }else{
            TextView tt_step3 = (TextView) this.findViewById(R.id.tt_step3);
            tt_step3.setText("3.  填写帐号基本信息");
        }

    }

    @Override
    public void doViewClick(View v) {
        if (v.getId() == R.id.layout_step1) {
            String url = "act://DianJoyAdsWallInfo/?itemId=0";
            CtUrlHelper.gotoURL(this, v, url);
        } else if (v.getId() == R.id.layout_step2) {
            String url = "act://ApkMisList/";
            CtUrlHelper.gotoURL(this, v, url);
        }else if (v.getId() == R.id.layout_step3) {
            // Edit mode on the existing account when info has been set up, otherwise the
            // first-time setup screen, matching the label chosen in initUI.
            String url ="";
            if(WeShareApp.curApp().isInitedAccountInfo()){
                url = "act://AccountInfo/?&itemId=-1&mode="+Integer.toString(Consts.EDIT_MODE);
            }else {
                url = "act://AccountInit/";
            }
            CtUrlHelper.gotoURL(this, v, url);
        } else if (v.getId() == R.id.layout_step4) {
            String url = "act://ExchangeList/?&exchangeType=002";
            CtUrlHelper.gotoURL(this, v, url);
        }else if (v.getId() == R.id.layout_step5) {
            String url = "act://UserExchangelist/";
            CtUrlHelper.gotoURL(this, v, url);
        }else if (v.getId() == R.id.layout_step6) {

            // Sharing opens directly instead of going through a URL like the other steps.
            WeShareHelper.shareApp(this);
        } else if (v.getId() == R.id.layout_step7) {
            String url = "app://showweb/?title="+"用户协议"+"&url=" + getString(R.string.policy_readme);
            CtUrlHelper.gotoURL(this, v, url);
        }else if (v.getId() == R.id.tv_contacts_us) {
            String url = "app://showweb/?title="+"联系方式"+"&url=" + getString(R.string.contacts_url);
            CtUrlHelper.gotoURL(this, v, url);
        }else {
            super.doViewClick(v);
        }
    }

}
