package com.weltaria.shouzhuan.serves;

import android.view.MenuItem;
import android.view.View;

import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareHelper;

/**
 * 关于窗口
 */
public class AboutAct extends com.weltaria.common.act.AboutAct {

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.act_about);
    }

    @Override
    protected void initControls() {
        super.initControls();
    }

    @Override
    public void onClick_Event(View v) {
        if (v.getId() == R.id.layout_share) {
            WeShareHelper.shareApp(AboutAct.this);
        } else if (v.getId() == R.id.layout_contacts_us) {//联系我们
            // The title and the resource URL are joined into the query string as they are, without
            // encoding.
            String gotoURL = "app://showweb/?title=联系方式&url=" + getString(R.string.contacts_url);
            CtUrlHelper.gotoURL(AboutAct.this, v, gotoURL);
        } else if (v.getId() == R.id.tv_policy) {//用户协议
            String gotoURL = "app://showweb/?title=用户协议&url=" + getString(R.string.policy_readme);
            CtUrlHelper.gotoURL(AboutAct.this, v, gotoURL);
        } else if (v.getId() == R.id.layout_questions) {//使用说明
            String gotoURL = "app://showweb/?title=使用说明&url=" + getString(R.string.help_url);
            CtUrlHelper.gotoURL(AboutAct.this, v, gotoURL);
        } else {
            super.onClick_Event(v);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The shared main-menu handler gets the first chance; the base class only runs when it
        // returns false.
        boolean isDone = WeShareHelper.onMainMenuItemSelected(AboutAct.this, featureId, item);

        if (isDone == false) {
            isDone = super.onMenuItemSelected(featureId, item);
        }

        return isDone;
    }
}
