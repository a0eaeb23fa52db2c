/*
 * Main tab screen: it hosts one sub-activity at a time inside container and switches it from a
 * five-button footer. At start it runs the app start-up hooks, checks for updates, initialises the
 * share SDK and then opens tab 0. Footer taps map to tab indexes through view tags set by
 * addMenuBtn; doClickMenuButton opens the matching activity and highlights that button. Back is
 * intercepted to ask for confirmation, and finishAct shows the exit page, logs out and stops the
 * share SDK.
 */
package com.weltaria.shouzhuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.login.CtLogoutHelper;
import com.weltaria.common.helpers.AppUpdateHelper;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.shouzhuan.helps.UserOpHelper;
import com.weltaria.shouzhuan.serves.ExchangeCenterAct;
import com.weltaria.shouzhuan.serves.GameListAct;
import com.weltaria.shouzhuan.serves.IndexAct;
import com.weltaria.shouzhuan.serves.MyCenterAct;
import com.weltaria.shouzhuan.serves.TopMissionListAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用主组活动。
 */
public class MainActGroup extends com.weltaria.common.MainActGroup {
    /**
     * Content area that receives the decor view of the current tab's activity.
     */
    public LinearLayout container;
    /**
     * Footer buttons in tab order; a button's index here equals the tag on its parent view.
     */
    public List<ImageButton> menuBtns = new ArrayList<ImageButton>();

    /**
     * 当活动第一次被创建的时候调用。 。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化主活动。返回对应初始化是否成功
     */
    @Override
    protected boolean initMainAct() {
        // Registers this activity with the app object before the update check and share SDK setup;
        // returning true reports that start-up succeeded.
        UserApp.curApp().onAppStart();
        WeShareApp.curApp().setMainAct(this);
        AppUpdateHelper.ForceUpdate = false;
        AppUpdateHelper.checkUpdate(this, false, 0);//检测是否有更新
        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
        return true;
    }

    /**
     * 设置内容视图
     */
    @Override
    protected void setContentView() {
        super.setContentView();
        this.setContentView(R.layout.act_main);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void initControls() {
        super.initControls();

        container = (LinearLayout) findViewById(R.id.container);

        //设置底部菜单按钮事件监听器
        View.OnClickListener ls = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the Integer set by addMenuBtn, that is, the button's tab index.
                int idx = ((Number) v.getTag()).intValue();
                doClickMenuButton(idx);
            }
        };

        // Clearing first keeps the tags starting at 0 if initControls runs again.
        menuBtns.clear();
        addMenuBtn((ImageButton) findViewById(R.id.img_foot_index), ls);
        addMenuBtn((ImageButton) findViewById(R.id.img_foot_misctr), ls);
        addMenuBtn((ImageButton) findViewById(R.id.img_foot_exchange), ls);
        addMenuBtn((ImageButton) findViewById(R.id.img_foot_accout), ls);
        addMenuBtn((ImageButton) findViewById(R.id.img_foot_game), ls);

        // Opens and highlights the first tab on start.
        doClickMenuButton(0);
    }

    /**
     * Tags and listens on the button's parent so the whole footer cell is the tap target; the tag
     * is the list size before adding, so the third call tags its cell 2.
     */
    public void addMenuBtn(ImageButton btn, View.OnClickListener ls) {
        ((View) btn.getParent()).setTag(new Integer(menuBtns.size()));
        ((View) btn.getParent()).setOnClickListener(ls);
        ((View) btn.getParent()).setClickable(true);
        menuBtns.add(btn);
    }

    public void doClickMenuButton(int idx) {
        switch (idx) {
            case 0:
                openActInContent(IndexAct.class);
                break;
            case 1:
                openActInContent(TopMissionListAct.class);
                break;
            case 2: {
                if (NetUserApp.curApp().isLoggedIn()) {
                    openActInContent(ExchangeCenterAct.class);
                } else {
                    String url = "app://login/";
                    url = CtUrlHelper.setUrlParamValue(url, "returnurl", "refresh");
                    CtUrlHelper.gotoURL(this, null, url);
                    return;
                }
            }
            break;
            case 3: {
                if (NetUserApp.curApp().isLoggedIn()) {
                    openActInContent(MyCenterAct.class);
                } else {
                    String url = "app://login/";
                    url = CtUrlHelper.setUrlParamValue(url, "returnurl", "refresh");
                    CtUrlHelper.gotoURL(this, null, url);
                    return;
                }
                break;
            }
            case 4: {
                //游戏列表页面
                openActInContent(GameListAct.class);
                break;
            }
        }
        //选中
        for (int i = 0; i < menuBtns.size(); i++) {
            // Selects both the button and its parent cell for the chosen index and clears all
            // others.
            if (i == idx) {
                menuBtns.get(i).setSelected(true);
                ((View) menuBtns.get(i).getParent()).setSelected(true);
            } else {
                menuBtns.get(i).setSelected(false);
                ((View) menuBtns.get(i).getParent()).setSelected(false);
            }
        }
    }

    /**
     * 开启一个新的子视图在内容窗口
     */
    public void openActInContent(Class<?> cls) {
        // Removes the previous tab's view before adding the new one, so only one view fills the
        // container.
        container.removeAllViews();
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With one fixed id and FLAG_ACTIVITY_CLEAR_TOP, LocalActivityManager destroys the
        // previous sub-activity and creates a fresh one, even when the same tab is tapped again.
        Window window = getLocalActivityManager().startActivity("subActivity", intent);
        container.addView(window.getDecorView(), LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    /**
     * 退出：显示退出页、注销登录并停止分享SDK。
     */
    @Override
    public void finishAct() {
        // Reached from the quit dialog's yes button; the exit page, logout and SDK stop all happen
        // before the base class finishes this group.
        BaseActivityHelper.showExit(this);
        CtLogoutHelper.callLogout(this, true, null);
        ShareSDK.stopSDK(this);
        super.finishAct();
    }

    /**
     * 当活动将被销毁的时候调用。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 当一个选项菜单项被选择时，调用此函数。
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The shared helper gets the first chance at the menu item; super handles it only when the
        // helper reports it was not handled.
        boolean isDone = WeShareHelper.onMainMenuItemSelected(this, featureId, item);
        if (!isDone) {
            isDone = super.onMenuItemSelected(featureId, item);
        }
        return isDone;
    }

    /**
     * Set on a back key down, so a later key up is acted on only if its down also reached this
     * activity.
     */
    private boolean lastBackKeyDn = false;

    /**
     * Called to process key events. 用来处理Key事件.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 屏蔽返回事件
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both the down and the up of back are consumed, so the base class never receives
            // back.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                lastBackKeyDn = true;
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (lastBackKeyDn) {
                    lastBackKeyDn = false;
                    // The confirm dialog opens on release, once per press.
                    execBackKey();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 执行返回键
     */
    public void execBackKey() {
        String backMessage = "完成任务，可兑换Q币，确定要退出吗？";
        // Yes calls finishAct; no just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.quit).setMessage(backMessage)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finishAct();
                            }
                        })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onStartRun() {
        //检查是否存在新消息
        if (UserOpHelper.checkNewMsg()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            String title = "提示";
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage("您有新的消息");

            alertDialogBuilder.setPositiveButton("阅读", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    CtUrlHelper.gotoURL(MainActGroup.this, null, "act://MyMsgList/");
                }
            });
            alertDialogBuilder.setNegativeButton("取消", null);
            alertDialogBuilder.show();
        }

        //检查是否为新用户
        if (UserOpHelper.isNewUser()) {
            // New users get an explanation dialog; if both checks are true, both dialogs are shown
            // one over the other.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            String title = "提示";
            alertDialogBuilder.setTitle(title);

            String text = "本应用不能直接获得游戏道具，而是通过做任务（下应用，分享，签到等方式）获取积分，再使用积分可兑换Q币,使用Q币购买游戏道具，同时积分也可以选择兑换话费，或转账人民币到支付宝！";
            alertDialogBuilder.setMessage(text);

            alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.show();
        }
        // The base onStartRun runs after the dialogs have been shown.
        super.onStartRun();
    }

}
