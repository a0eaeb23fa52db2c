/*
 * Entry activity behind the welcome screen: initAppTask records installed apps and stops early
 * when WeShareHelper.checkCheatApp fails. Otherwise it sets up the referral code and IP address
 * and starts auto-login unless running on an emulator. Each path either sets bIsInitReady to 1
 * directly or leaves that to the auto-login callbacks. initSuccess then opens the guide on the
 * first start of this version, or the main screen otherwise, and finishes this activity.
 */
package com.weltaria.shouzhuan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.act.WelcomeAct;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.ct.login.CtAutoLoginHelper;
import com.weltaria.common.net.NetUserApp;

import java.util.List;

/**
 * 应用程序入口活动
 *
 */
public class StartAct extends WelcomeAct {
    public boolean checkEmulator = true;

    protected void initControls() {
        super.initControls();
    }

    @Override
    public void initAppTask() {
        doLogInstalPkg(); // 记录已安装的应用
        if (!WeShareHelper.checkCheatApp(this)) {
            // A failed check clears the saved password and marks init ready without logging in.
            NetUserApp.curApp().setSharePrefParamValue("lastPassword", "");
            bIsInitReady = 1;
            return; 
        }
        WeShareApp.curApp().initAppRefCode();
        WeShareHelper.getMyIpAddress();
        // On an emulator, auto-login is skipped and init is marked ready.
        if(!UserApp.curApp().isEmulator(this))
        {
        	doAutoLogin();
        }else{
        	bIsInitReady = 1;
        }
    }

    /**
     * 初始化完成
     */
    @Override
    public void initSuccess() {
        //初始化成功
        if (!isFinishing()) {
            //判断进入欢迎页面还是主界面 如果当前版本首次启动，则显示欢迎页面
            if (UserApp.isFirstStartVer(this)) {
                BaseActivityHelper.showGuide(this);
                // Stores the current version so the guide shows once per version.
                UserApp.setLastVer(this);
            } else {
                BaseActivityHelper.showMain(this);
            }
            this.finish();
        }
    }

    // 记录已安装的非系统应用包名
    private void doLogInstalPkg() {
        // Merges non-system package names into the stored comma-separated list; wrapping both
        // sides in commas makes the match whole-name. For example, with "a.b,c.d" stored, "c" is
        // not found in ",a.b,c.d," and gets appended.
        String strInstalPkgList = WeShareApp.getInstallPkgList(this);
        List<PackageInfo> pgkList = this.getPackageManager()
                .getInstalledPackages(0);
        for (PackageInfo pi : pgkList) {
            // 排除系统默认程序
            if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // 获取程序包名
                String packagename = pi.packageName;
                if (("," + strInstalPkgList + ",").indexOf("," + packagename
                        + ",") < 0) {
                    // An empty list takes the first name alone, so no leading comma is stored.
                    if (strInstalPkgList == null
                            || strInstalPkgList.length() == 0)
                        strInstalPkgList = packagename;
                    else
                        strInstalPkgList += "," + packagename;
                }
            }
        }
        WeShareApp.saveInstalPkgList(this, strInstalPkgList);
    }

    //自动登录
    protected void doAutoLogin() {
        boolean isAutoLogin = false;
        // A guest with no saved user name and no saved password gets "LOGIN_BY_CLIENT" saved as
        // its password, so auto-login goes ahead; a guest with a saved user name but an empty
        // password skips login and marks init ready.
        if ("guest".equals(NetUserApp.curApp().getUserName())) {
            String lastPassword = NetUserApp.curApp().getSharePrefParamValue("lastPassword", "");
            String lastUserName = NetUserApp.curApp().getSharePrefParamValue("lastUserName", "");
            if ((lastUserName == null || lastUserName.length() == 0)
                    && (lastPassword == null || lastPassword.length() == 0)) {
                lastPassword = "LOGIN_BY_CLIENT";
                NetUserApp.curApp().setSharePrefParamValue("lastPassword", lastPassword);
            }

            if (lastPassword == null || lastPassword.length() == 0) {
                bIsInitReady = 1;
            } else {
                //自动登录
                isAutoLogin = true;
            }
        } else {
            //已经登录了
            isAutoLogin = true;
        }

        // Every callback outcome (success, error, cancel or after fetch) marks init ready, so
        // start-up continues whether or not login works.
        if (isAutoLogin) {
            OnCvDataEvent openFormDataEvent = new OnCvDataEvent() {

                @Override
                public void onDataLoaded(CvHelper cvHelper) {
                    bIsInitReady = 1;
                }

                @Override
                public void onDataError(String cvErrorString) {
                    bIsInitReady = 1;
                }

                @Override
                public void onDataCanceled() {
                    bIsInitReady = 1;
                }

                @Override
                public void afterFetchData() {
                    bIsInitReady = 1;
                }
            };

            CtAutoLoginHelper.callAutoLogin(openFormDataEvent);
        }
    }
}
