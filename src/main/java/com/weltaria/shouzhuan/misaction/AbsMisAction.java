/*
 * Base class for mission actions built from a mission data map that carries the task, flow and
 * operation fields plus a minimum operation time in seconds. doExecute records a start time under
 * a key made from userTaskId and flowId, in the app's global params and in shared preferences, but
 * only when execSuccess is already true. checkRes later compares the time since boot with that
 * start time against opTime. checkSuccess reports the finished step to the server, and on success
 * clears the stored start time and reloads the owning activity.
 */
package com.weltaria.shouzhuan.misaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.helps.MyMissionHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class AbsMisAction implements MisAction {
    /**
     * Holds the CvActivity given to the constructor; checkSuccess casts it back to CvActivity and
     * Activity, so it must stay one.
     */
    Context ctx;
    protected Map<String, Object> misData = null;
    protected String taskType = null;
    protected String opType = null;
    /**
     * Seconds the user must spend on the step; a missing value becomes 0, so checkTime then passes
     * as soon as any start time is found.
     */
    protected Integer opTime = null;
    protected String userTaskId = null;
    protected String taskId = null;
    protected String flowId = null;
    /**
     * Zero means no start time is known yet, which makes checkTime look it up in the stores.
     */
    protected long lastOpTime = 0;
    protected boolean execSuccess = false; //是否执行成功，只有成功才校验结果
    /**
     * checkTime sets this to false when the start time came only from shared preferences, and that
     * hides the error dialog in checkSuccess.
     */
    protected boolean bShowErrorMsg = true;
    @SuppressWarnings("unchecked")
    public AbsMisAction(CvActivity act, Map<String, Object> misData) {
        this.misData = misData;
        this.ctx = act;
        if (misData != null) {
            this.taskType = TypeUtil.ObjectToString(misData.get("任务类型"));
            this.opType = TypeUtil.ObjectToString(misData.get("操作编码"));
            this.opTime = TypeUtil.ObjectToIntDef(misData.get("操作时间"), 0);
            this.userTaskId = TypeUtil.ObjectToString(misData.get("ID"));
            this.taskId = TypeUtil.ObjectToString(misData.get("TASKID"));
            this.flowId = TypeUtil.ObjectToString(misData.get("FLOWID"));
        }
    }
    @Override
    public void execute() {
        doExecute();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    /**
     * Stores the start in two places under the same key, for example "MISLASTOPTIME_12_3" for
     * userTaskId "12" and flowId "3". The global param serves the running process, and the
     * preference copy outlives it.
     */
    protected void doExecute() {
        if (this.execSuccess) {
            lastOpTime = SystemClock.elapsedRealtime();
            UserApp.curApp().setGParamValue("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId, lastOpTime);
            UserApp.curApp().setSharePrefParamValue("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId, Long.toString(lastOpTime));
        }
    }
    @Override
    public void checkRes() {
        doCheckRes();
    }
    @Override
    public void destroy() {
    }
    protected boolean doCheckRes() {
        return checkTime();
    }
    /**
     * Looks for the start time in this order: the field, then the global param, then shared
     * preferences; a value that is still zero fails the check.
     */
    private boolean checkTime() {
        bShowErrorMsg = true;
        long now = SystemClock.elapsedRealtime();
        if (lastOpTime == 0) {
            lastOpTime = TypeUtil.ObjectToLongDef(UserApp.curApp().getGParamObject("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId), 0);
        }
        if (lastOpTime == 0) {
            lastOpTime = TypeUtil.ObjectToLongDef(UserApp.curApp().getSharePrefParamValue("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId, ""), 0);
            bShowErrorMsg = false;
        }
        // Passes only when a start time was found and at least opTime seconds have passed. For
        // example, with opTime 30 the check needs now - lastOpTime >= 30000 ms. Both values come
        // from elapsedRealtime, so they are milliseconds since boot. After a reboot now is below
        // the stored start, and the time since boot is the least that has passed.
        boolean rs = (now < lastOpTime ? now : now - lastOpTime) >= opTime * 1000 && lastOpTime != 0;
        // Once read, the stored start is removed, so a repeated check needs a new execute;
        // DownInstallAction keeps its start stored.
        if(lastOpTime > 0 && !(this instanceof DownInstallAction)) {
            UserApp.curApp().removeGParam("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId);
            UserApp.curApp().removeSharePrefParam("MISLASTOPTIME_" + this.userTaskId + "_" + this.flowId);
        }
        return rs;
    }
    /**
     * Posts the three ids with reqType=23 to the mission view; the result comes back in the
     * callbacks below.
     */
    synchronized void checkSuccess(){
        OnCvDataEvent evt = new OnCvDataEvent() {
            @SuppressWarnings("unchecked")
            @Override
            public void onDataLoaded(CvHelper cvh) {
                if (cvh.getCurrentDataMap().get("resMsg") != null) {
                    String msg = (String) cvh.getCurrentDataMap().get("resMsg");
                    UserApp.showToast(msg);
                }
                // Clears the start time for this task so a later check cannot pass on the old one.
                UserApp.curApp().removeGParam("MISLASTOPTIME_" + userTaskId + "_" + flowId);
                UserApp.curApp().removeSharePrefParam("MISLASTOPTIME_" + userTaskId + "_" + flowId);

                ((CvActivity)ctx).loadData(true);
                UserApp.curApp().setGParamValue("RefreshList", "1");
            }
            @Override
            public void onDataError(String msg) {
                if(bShowErrorMsg) {
                    // When showLoginErrorEx returns false, the message is shown in a plain dialog
                    // instead.
                    if(!CtUrlHelper.showLoginErrorEx(ctx, msg, true)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("错误");
                        builder.setMessage(msg);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                }
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast(ctx, "刷新被取消");
            }
            @Override
            public void afterFetchData() {
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("userTaskId", userTaskId);
        postDataMap.put("flowId", flowId);
        postDataMap.put("taskId", taskId);
        CvHelper.subMitData((Activity)ctx, MyMissionHelper.ExecMissionCvId, 1,
                "&reqType=23", postDataMap, "正在刷新..", evt);
    }
}
