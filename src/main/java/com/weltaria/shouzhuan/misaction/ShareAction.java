/*
 * Turns a mission record into a webpage share on WeChat Moments or Sina Weibo through ShareSDK,
 * and reports a completed share to the server. The constructor reads the record, puts the user's
 * referral code in place of #REFCODE#, builds one set of share parameters, picks the platform by
 * share type and attaches a single listener to it. execute then sends the share; for Weibo it
 * first lets the user edit the text in a dialog. When ShareSDK reports completion, the listener
 * calls checkSuccess, which submits the task id and raises the app's refresh flags. checkRes,
 * onActivityResult and destroy do nothing.
 */
package com.weltaria.shouzhuan.misaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.helps.MyMissionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 分享操作
 */
public class ShareAction implements MisAction {

    //分享到微信朋友圈
    public static final String WXCIRCLE_SHARETYPE = "001";
    //分享到新浪微博
    public static final String SINAWEIBO_SHARETYPE = "002";
    /**
     * Mission record from the caller; when it is null the constructor skips all setup, and every
     * field below keeps its default.
     */
    Map<String, Object> misData = null;
    String taskType = "";
    String taskId = "";
    String sharetitle = "";
    String sharecontent = "";
    String shareimg = "";
    String shareurl = "";
    String sharetype = "";
    /**
     * sp, paListener and platform are only built when misData is non-null. platform also stays
     * null when the share type is neither 001 nor 002.
     */
    Platform.ShareParams sp = null;
    PlatformActionListener paListener = null;
    Platform platform = null;

    Context ctx;

    public ShareAction(CvActivity act, Map<String, Object> misData) {
        this.misData = misData;
        this.ctx = act;

        if (misData != null) {
            taskType = TypeUtil.ObjectToString(misData.get("任务类型"));
            taskId = TypeUtil.ObjectToString(misData.get("ID"));
            sharetype = TypeUtil.ObjectToString(misData.get("分享类型"));
            sharetitle = TypeUtil.ObjectToString(misData.get("分享标题"));
            sharecontent = TypeUtil.ObjectToString(misData.get("分享内容"));
            shareimg = TypeUtil.ObjectToString(misData.get("分享图片"));
            shareurl = TypeUtil.ObjectToString(misData.get("分享链接"));

            // Every occurrence of the placeholder is replaced in the title, content and link, but
            // not in the image URL. For example, with referral code A1, the content "code
            // #REFCODE#" becomes "code A1".
            sharetitle = sharetitle.replace("#REFCODE#", WeShareApp.curApp().getUserRefcode());
            sharecontent = sharecontent.replace("#REFCODE#", WeShareApp.curApp().getUserRefcode());
            shareurl = shareurl.replace("#REFCODE#", WeShareApp.curApp().getUserRefcode());
            sp = new Platform.ShareParams();
            sp.setTitle(sharetitle);
            sp.setUrl(shareurl);
            sp.setText(sharecontent);
            sp.setImageUrl(shareimg);
            paListener = new PlatformActionListener() {

                @Override
                public void onError(Platform platform, int action, Throwable e) {
                    // Failures are only logged: no toast is shown and nothing is reported to the
                    // server.
                    UserApp.LogD("分享出错");
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                    UserApp.LogD("分享成功");
                    // Only a completed share leads to the server submission; a cancel or error
                    // reports nothing.
                    checkSuccess();
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    UserApp.LogD("分享取消");
                }
            };

            // Every share is sent as a webpage, so the title, URL, text and image set above travel
            // together.
            sp.setShareType(Platform.SHARE_WEBPAGE);

            if (WXCIRCLE_SHARETYPE.equals(sharetype)) {
                platform = ShareSDK.getPlatform(ctx, WechatMoments.NAME);
            } else if (SINAWEIBO_SHARETYPE.equals(sharetype)) {
                platform = ShareSDK.getPlatform(ctx, SinaWeibo.NAME);
            }

            if (platform != null) {
                // The listener is set on the platform instance, so results of platform.share come
                // back to this action.
                platform.setPlatformActionListener(paListener);
            }
        }

    }

    public void execute() {
        UserApp.LogD("开始分享");

        // WeChat Moments shares right away with the constructor's text; any exception from share
        // becomes a retry toast.
        if (WXCIRCLE_SHARETYPE.equals(sharetype)) {
            try {
                platform.share(sp);
            } catch (Exception e) {
                UserApp.showToast("分享出错，请稍后重试");
                e.printStackTrace();
            }
        } else if (SINAWEIBO_SHARETYPE.equals(sharetype)) {
            // Weibo gets an eight-line editable box, prefilled with the share content and aligned
            // to the top.
            final EditText edittext_Msg = new EditText(ctx);
            edittext_Msg.setGravity(Gravity.TOP);
            edittext_Msg.setLines(8);
            edittext_Msg.setText(sharecontent);

            AlertDialog.Builder bd = new AlertDialog.Builder(ctx);
            bd.setTitle("分享内容").setIcon(android.R.drawable.ic_dialog_info).setView(edittext_Msg)
                    .setNeutralButton("分享", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String text = edittext_Msg.getText().toString().trim();
                                // The text is trimmed first, so content of only spaces counts as
                                // empty and shows a toast instead of sharing.
                                if (TextUtils.isEmpty(text) == false) {
                                    // The edited text replaces the text in sp before sharing.
                                    sp.setText(text);
                                    platform.share(sp);
                                } else {
                                    UserApp.showToast("请填写分享内容");
                                }
                            } catch (Exception e) {
                                UserApp.showToast("分享出错，请稍后重试");
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton("取消", null);
            bd.show();
        }
    }

    public void checkRes() {
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
    }


    /**
     * Posts the task id and a fixed success note with reqType 26 to the mission view
     * MyMissionHelper.ExecMissionNoFlowCvId.
     */
    void checkSuccess() {
        OnCvDataEvent evt = new OnCvDataEvent() {

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String resMsg) {
                // The server's error message is shown as a toast.
                UserApp.curApp().showToastInThread(ctx, resMsg, false);
            }

            @Override
            public void onDataLoaded(CvHelper cvh) {
                // The server's resMsg is shown after a success prefix. When the server sends no
                // resMsg, no toast appears, but the refresh flags below are still set.
                if (cvh.getCurrentDataMap().get("resMsg") != null) {
                    String rmsg = (String) cvh.getCurrentDataMap().get("resMsg");
                    rmsg = "分享成功," + rmsg;
                    UserApp.curApp().showToastInThread(ctx, rmsg, true);
                }

                // Sets global flags to "1" for any screens that read RefreshList or
                // refresh_on_resume.
                UserApp.curApp().setGParamValue("RefreshList", "1");
                UserApp.curApp().setGParamValue("refresh_on_resume", "1");
            }

            @Override
            public void afterFetchData() {

            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("taskId", taskId);
        postDataMap.put("subTxt", "分享成功");
        String param = "&reqType=26";
        CvHelper.subMitData(ctx, MyMissionHelper.ExecMissionNoFlowCvId, 1, param, postDataMap, null, evt);
    }

}
