/*
 * Picks the concrete action for a mission record from its operation code and forwards execute and
 * checkRes to it. Only codes 001 (install) and 002 (start app) create an action. Codes 003, 004,
 * 005 and unknown codes leave misAction null, so every later call only shows the invalid-type
 * toast.
 */
package com.weltaria.shouzhuan.mission;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.misaction.DownInstallAction;
import com.weltaria.shouzhuan.misaction.MisAction;
import com.weltaria.shouzhuan.misaction.StartAppAction;

import java.util.Map;

/**
 * 任务操作执行类
 */
public class MisActionExec {
    public static String INSTALL_APP_ACTION = "001";
    public static String START_APP_ACTION = "002";
    public static String VIEW_URL_ACTION = "003";
    public static String SUBMIT_ACTION = "004";
    public static String MARKET_INSTALL_APP_ACTION = "005"; //市场安装

    MisAction misAction;

    public MisActionExec(CvActivity act, Map<String, Object> misData) {
        // A null record only shows a toast; misAction stays null.
        if (misData == null) {
            UserApp.showToast("数据加载错误");
        } else {
            String opType = TypeUtil.ObjectToString(misData.get("操作编码"));

            if (INSTALL_APP_ACTION.equals(opType)) {//应用安装
                misAction = new DownInstallAction(act, misData);
            } else if (START_APP_ACTION.equals(opType)) {//启动应用
                misAction = new StartAppAction(act, misData);
            } else if (VIEW_URL_ACTION.equals(opType)) {//查看链接

            } else if (SUBMIT_ACTION.equals(opType)) {//一键提交

            } else if (MARKET_INSTALL_APP_ACTION.equals(opType)) {//自动市场安装

            } else {
                // An unknown code shows the toast now and again on each execute or checkRes call.
                UserApp.showToast("无效操作类型");
            }
        }

    }

    /**
     * 执行操作
     */
    public void execute() {
        if (misAction != null) {
            misAction.execute();
        } else {
            UserApp.showToast("无效操作类型");
        }
    }

    /**
     * 核验操作是否有效
     */
    public synchronized void checkRes() {
        // The method is synchronized, so concurrent checkRes calls on one executor run one after
        // another.
        if (misAction != null) {
            misAction.checkRes();
        } else {
            UserApp.showToast("无效操作类型");
        }
    }
}
