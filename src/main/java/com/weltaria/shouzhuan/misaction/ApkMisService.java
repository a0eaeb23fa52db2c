/*
 * Background service that follows an app-install task from download through install to use, driven
 * by start intents whose "reqType" extra selects the step. A download start stores the task under
 * its download id in downingData, and a download end moves it to downedData. An install notice
 * matches the package name, launches the app, and then either reports the install or starts a
 * thread that counts the seconds the app spends in front before reporting. Market downloads are
 * kept by package name in mkt_downData, which a looping work thread clears after a long idle
 * spell. Reports go to the server through CvHelper.subMitData and set the list-refresh flags on
 * success.
 */
package com.weltaria.shouzhuan.misaction;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;

import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.TypeCasts;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.helps.MyMissionHelper;
import com.weltaria.shouzhuan.mission.MisActionExec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ApkMisService extends Service
{
    /**
     * Values of the "reqType" extra; an intent without that extra reads as 0 and so takes the
     * MIS_ACTION_DOWNING branch.
     */
    public static int MIS_ACTION_DOWNING = 0;
    public static int MIS_ACTION_DOWNED = 1;
    public static int MIS_ACTION_INSTALL = 2;
    public static int MIS_ACTION_RUN = 3;
    public static int MIS_ACTION_DOWN_MKT = 4;
	private final static int NEW_INTENT_COMMING = 0;
	
	private Handler handler;
	
	/**
	 * Set in onCreate, so getIntance returns the last created instance and null before any
	 * onCreate.
	 */
	static ApkMisService self;
	/**
	 * Ticks of the work loop, one per 5-second sleep.
	 */
	volatile long mCount = 0;
	volatile boolean mRun = true;
	/**
	 * Keyed by download id; onStartCommand is the only code shown that reads or writes this map
	 * and downedData.
	 */
	Map<String, Object> downingData = null;
	Map<String, Object> downedData = null;	
	/**
	 * Keyed by package name; holds market downloads until a matching install or the work loop's
	 * clear.
	 */
	Map<String, Object> mkt_downData = null;
	/**
	 * Tick count at the latest market request, which the work loop measures its idle time from.
	 */
	volatile long mLastCheck = 0;
    public static ApkMisService getIntance() {
        return self;
    }
	
    @Override
    public void onCreate() {
        UserApp.LogD("Service onCreate--->");
        super.onCreate();
        self = this;		
        downingData = new HashMap<String, Object>();
        downedData = new HashMap<String, Object>();
        // The work thread clears this map while requests add to it on the main thread.
        mkt_downData = Collections.synchronizedMap(new HashMap<String, Object>());
        HandlerThread thread = new HandlerThread("work thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new WorkThreadHanlder(thread.getLooper());
        // A single message starts the tick loop, which then holds the work thread until mRun turns
        // false.
        Message msg = handler.obtainMessage();
        msg.what = NEW_INTENT_COMMING;
        msg.sendToTarget();
    }
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	String downloadId;
		Map<String, Object> misData;
		String taskType;
		String opType;
		Integer opTime;
		String userTaskId;
		String taskId;
		String flowId;
		String pkgName;
		int reqType;
		boolean bFund;
		
        UserApp.LogD("Received start id " + startId + ": " + intent);
        if(intent!=null)
        {
			try { 
	            reqType = intent.getIntExtra("reqType", 0);
	            if(reqType==MIS_ACTION_DOWNING)
	            {
	            	downloadId = intent.getStringExtra("downloadId");
	            	taskType = intent.getStringExtra("taskType");
	            	opType = intent.getStringExtra("opType");
	            	opTime = intent.getIntExtra("opTime", 0);
	            	userTaskId = intent.getStringExtra("userTaskId");
	            	taskId = intent.getStringExtra("taskId");
	            	flowId = intent.getStringExtra("flowId");
	            	pkgName = intent.getStringExtra("pkgName");
	            	
		        	misData = new HashMap<String, Object>();
		        	misData.put("taskType", taskType);
		        	misData.put("opType", opType);
		        	misData.put("opTime", opTime);
		        	misData.put("userTaskId", userTaskId);
		        	misData.put("taskId", taskId);
		        	misData.put("flowId", flowId);
		        	misData.put("pkgName", pkgName);
		        	// A repeated download id replaces the earlier entry.
		        	downingData.put(downloadId, misData);
		        	UserApp.LogD("开始下载:"+pkgName);
	            }else if(reqType==MIS_ACTION_DOWNED)
	            {
	            	downloadId = intent.getStringExtra("downloadId");
	            	// A download end for an unknown id is ignored.
	            	if(downingData!=null && downingData.containsKey(downloadId))
	            	{
	            		downedData.put(downloadId, downingData.get(downloadId));
	            		downingData.remove(downloadId);
	            		UserApp.LogD("下载完成准备安装");
	            	}
	            }else if(reqType==MIS_ACTION_INSTALL)
	            {
	            	bFund = false;
	            	String instName = intent.getStringExtra("instName");
	            	// Takes the first downloaded task whose pkgName equals instName and removes
	            	// it. The break right after the remove keeps the iterator from being used
	            	// again on the changed map.
	            	if(downedData!=null && downedData.isEmpty()==false)
	            	{	     
	            		misData = null;
		            	Iterator<Entry<String, Object>> iter =downedData.entrySet().iterator();
		            	while (iter.hasNext()) {
		            		Entry<String, Object> entry = iter.next();
		            		Object key = entry.getKey();
		            		misData = TypeCasts.CastToMap_SO(entry.getValue());
		            		if(instName.equals(misData.get("pkgName")))
		            		{
		            			bFund = true;
		            			downedData.remove(key);
		            			break;
		            		}
		            	}
		            	if(bFund)
		            	{
		            		UserApp.LogD("安装完成开始运行");
		            		opType = TypeUtil.ObjectToString(misData.get("opType"));
		                	pkgName = TypeUtil.ObjectToString(misData.get("pkgName"));
		            		// Nothing is reported unless the app could be launched.
		            		if(openApp(pkgName))
		            		{
		            			if(MisActionExec.INSTALL_APP_ACTION.equals(opType)){
		            				UserApp.LogD("获得安装得分");
		            				checkSuccess(misData);
		                    	} else if(MisActionExec.START_APP_ACTION.equals(opType)){
		                    		startCheckRunThread(misData);
		                    	}
		            		}	            		
		            	}
	            	}
	            	// The market entries are searched only when no downloaded task matched.
	            	if(bFund==false && mkt_downData!=null && mkt_downData.isEmpty()==false)
	            	{
	            		if(mkt_downData.containsKey(instName))
	            		{
	            			// The entry is not removed here; it goes only when the work loop
	            			// clears the map.
	            			misData = (Map<String, Object>) mkt_downData.get(instName);
	            			checkMarketSuccess(misData);				
		                	openApp(instName);
	            		}	            		
	            	}	            	
	            }else if(reqType==MIS_ACTION_RUN)
	            {
	            	taskType = intent.getStringExtra("taskType");
	            	opType = intent.getStringExtra("opType");
	            	opTime = intent.getIntExtra("opTime", 0);
	            	userTaskId = intent.getStringExtra("userTaskId");
	            	taskId = intent.getStringExtra("taskId");
	            	flowId = intent.getStringExtra("flowId");
	            	pkgName = intent.getStringExtra("pkgName");
	            	
		        	misData = new HashMap<String, Object>();
		        	misData.put("taskType", taskType);
		        	misData.put("opType", opType);
		        	misData.put("opTime", opTime);
		        	misData.put("userTaskId", userTaskId);
		        	misData.put("taskId", taskId);
		        	misData.put("flowId", flowId);
		        	misData.put("pkgName", pkgName);
		        	
		        	startCheckRunThread(misData);
	            }else if(reqType==MIS_ACTION_DOWN_MKT)
	            {
	            	taskId = intent.getStringExtra("taskId");
	            	pkgName = intent.getStringExtra("pkgName");
	            	
	            	misData = new HashMap<String, Object>();
		        	misData.put("taskId", taskId);
		        	misData.put("pkgName", pkgName);
		        	mkt_downData.put(pkgName, misData);
		        	// Resets the idle baseline, so the clear happens 3600 ticks after the latest
		        	// market request; at 5 seconds a tick that is about five hours.
		        	mLastCheck = mCount;
		        	UserApp.LogD("市场开始下载:"+pkgName);
	            } 
			} catch (Exception e) {
				e.printStackTrace();
				UserApp.showToastInThread(this, "处理请求出错", false);
			} 			        
        }
 
        // After the system kills the service it is recreated with a null intent, which the null
        // check skips. onCreate gives it new, empty maps.
        return START_STICKY;
    }
 
    @Override
    public void onDestroy() {
    	UserApp.LogD("Service onDestroy--->");
        // Ends the tick loop and its thread; a recreated service starts its own.
        mRun = false;
        handler.getLooper().quit();
        super.onDestroy();
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Reports a finished step with reqType=23. An install step adds needMisInfo=1, and the data
     * returned then carries the next step's fields, which onDataLoaded reads below.
     */
    void checkSuccess(Map<String, Object> misData){
    	String taskType = TypeUtil.ObjectToString(misData.get("taskType"));
		final String opType = TypeUtil.ObjectToString(misData.get("opType"));
		Integer opTime = TypeUtil.ObjectToIntDef(misData.get("opTime"), 0);		
		final String userTaskId = TypeUtil.ObjectToString(misData.get("userTaskId"));
		String taskId = TypeUtil.ObjectToString(misData.get("taskId"));
		final String flowId = TypeUtil.ObjectToString(misData.get("flowId"));
		String pkgName = TypeUtil.ObjectToString(misData.get("pkgName"));
		
        OnCvDataEvent evt = new OnCvDataEvent() {
            @SuppressWarnings("unchecked")
			@Override
            public void onDataLoaded(CvHelper cvh) {
                if (cvh.getCurrentDataMap().get("resMsg") != null) {
                    String msg = (String) cvh.getCurrentDataMap().get("resMsg");
                    if(MisActionExec.INSTALL_APP_ACTION.equals(opType)){
                    	msg = "安装成功," + msg;
                    } else if(MisActionExec.START_APP_ACTION.equals(opType)){
                    	msg = "体验成功," + msg;
                    }
                    UserApp.showToastInThread(ApkMisService.this, msg, true);
                }
                // Removes the same start-time key that AbsMisAction stores for this task and flow.
                UserApp.curApp().removeGParam("MISLASTOPTIME_" + userTaskId + "_" + flowId);
                UserApp.curApp().removeSharePrefParam("MISLASTOPTIME_" + userTaskId + "_" + flowId);
                
                UserApp.curApp().setGParamValue("RefreshList", "1");
                UserApp.curApp().setGParamValue("refresh_on_resume", "1");
                
                // after an install step, start monitoring the follow-up run step if the server returns one
                String nextOpType = TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("操作编码"));
                // The next step's fields are read from the response under the same keys the
                // AbsMisAction constructor uses.
                if(MisActionExec.INSTALL_APP_ACTION.equals(opType) && MisActionExec.START_APP_ACTION.equals(nextOpType)){
                	Map<String, Object> nextMisData = new HashMap<String, Object>();
                	nextMisData.put("taskType", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("任务类型")));
                	nextMisData.put("opType", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("操作编码")));
                	nextMisData.put("opTime", TypeUtil.ObjectToIntDef(cvh.getCurrentDataMap().get("操作时间"), 0));
                	nextMisData.put("userTaskId", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("ID")));
                	nextMisData.put("taskId", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("TASKID")));
                	nextMisData.put("flowId", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("FLOWID")));
                	nextMisData.put("pkgName", TypeUtil.ObjectToString(cvh.getCurrentDataMap().get("包名")));
                	startCheckRunThread(nextMisData);
                }                
            }
            @Override
            public void onDataError(String msg) {
                UserApp.showToastInThread(ApkMisService.this, msg, false);
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("userTaskId", userTaskId);
        postDataMap.put("flowId", flowId);
        postDataMap.put("taskId", taskId);
        String param = "&reqType=23";
        if(MisActionExec.INSTALL_APP_ACTION.equals(opType)){
        	param += "&needMisInfo=1";
        }
        CvHelper.subMitData(this, MyMissionHelper.ExecMissionCvId, 1,
        		 param, postDataMap, null, evt);
    }
    
    /**
     * Reports a market install with reqType=26 to the no-flow mission view. Only the task id and a
     * text naming the package are sent, so no start-time keys are cleared.
     */
    void checkMarketSuccess(Map<String, Object> misData){
    	String taskId = TypeUtil.ObjectToString(misData.get("taskId"));
		String pkgName = TypeUtil.ObjectToString(misData.get("pkgName"));
		
        OnCvDataEvent evt = new OnCvDataEvent() {
            @SuppressWarnings("unchecked")
			@Override
            public void onDataLoaded(CvHelper cvh) {
                if (cvh.getCurrentDataMap().get("resMsg") != null) {
                    String msg = (String) cvh.getCurrentDataMap().get("resMsg");
                    msg = "安装成功," + msg;
                    UserApp.showToastInThread(ApkMisService.this, msg, true);
                }
                
                UserApp.curApp().setGParamValue("RefreshList", "1");
                UserApp.curApp().setGParamValue("refresh_on_resume", "1");
            }
            @Override
            public void onDataError(String msg) {
                UserApp.showToastInThread(ApkMisService.this, msg, false);
            }
            @Override
            public void onDataCanceled() {
            }
            @Override
            public void afterFetchData() {
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("taskId", taskId);
        postDataMap.put("subTxt", "已安装" + pkgName);
        String param = "&reqType=26";
        CvHelper.subMitData(this, MyMissionHelper.ExecMissionNoFlowCvId, 1,
        		 param, postDataMap, null, evt);
    }
    
    /**
     * The window is opTime plus 60 polls of one second. For example, opTime 120 allows up to 180
     * polls, and 120 of them must find the package in front.
     */
    void startCheckRunThread(final Map<String, Object> misData){
    	final Integer opTime = TypeUtil.ObjectToIntDef(misData.get("opTime"), 0);
    	final String pkgName = TypeUtil.ObjectToString(misData.get("pkgName"));
    	final int checkTime = opTime+60;		    		
    	// From Android 5.1 other apps are seen in front only with usage access, which the user
    	// grants in the system settings.
    	if (Build.VERSION.SDK_INT >= 22 && ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(
    			AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
    		UserApp.showToastInThread(this, "请允许本应用查看使用情况，以便检测试用时间", false);
    		// Only opens the settings screen; the monitor thread below starts either way.
    		startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	}
    	
    	// Each call starts its own thread, so two run requests for one task run two monitors.
    	Thread checkRun = new Thread(){
    		int mRunTime = 0;
    		int mCheckTime = 0;
			@Override
			public void run() {
				UserApp.LogD("监测程序运行开始:"+pkgName);
				// A requirement met on the window's last poll still reaches the success branch.
				while(mCheckTime<checkTime || mRunTime>=opTime)
				{
					UserApp.LogD("程序运行监测:"+pkgName+","+mCheckTime);
					// Once mRunTime reaches opTime, the next pass takes the success branch; with
					// opTime 0 that is the first pass.
					if(mRunTime<opTime)
					{
						mCheckTime++;
						if(isAppOnForeground(pkgName))
						{
							mRunTime++;
							UserApp.LogD("程序正在运行:"+pkgName+","+mRunTime);
						}						
						try {
							// Each poll counts as one second, so foreground time is measured in
							// whole polls.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						// Runs on this monitor thread, not on the main thread.
						checkSuccess(misData);
						break;
					}
				}
				UserApp.LogD("监测程序运行结束:"+pkgName);
			}
    	};
    	checkRun.start();
    }
    
    /**
     * Launches the first launcher activity of the package and returns true once startActivity is
     * called. It returns false when the package is not installed or the launch fails.
     */
    boolean openApp(String pkgName) {
    	boolean rs = false;
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			UserApp.showToast(getString(R.string.no_app));
			e.printStackTrace();
			return rs;
		}
		try {
			Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
			resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			resolveIntent.setPackage(pi.packageName);
			List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
			// With no launcher activity the list is empty and next() throws; the catch shows the
			// error toast and false is returned.
			ResolveInfo ri = apps.iterator().next();
			if (ri != null) {
				String packageName = ri.activityInfo.packageName;
				String className = ri.activityInfo.name;
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, className);
				intent.setComponent(cn);
				startActivity(intent);
				rs = true;
			}
		} catch (Exception e) {
			UserApp.showToastInThread(this,"启动程序出现错误", false);
			e.printStackTrace();
		}
		return rs;
	}
    
    boolean isAppOnForeground(String pkgName) {
        // checks whether the top task belongs to the given package
    	ActivityManager activityManager;
    	List<ActivityManager.RunningTaskInfo> tasksInfo;
    	try {
    		// From Android 5.1 the running tasks hold only this app's own, so the app moved to the
    		// front last is read from the past hour's usage events.
    		if (Build.VERSION.SDK_INT >= 22) {
    			long now = System.currentTimeMillis();
    			// top ends as the package of the latest move-to-foreground event in the past hour;
    			// with no such event it stays null and the check fails.
    			UsageEvents events = ((UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(now - 3600 * 1000, now);
    			UsageEvents.Event event = new UsageEvents.Event();
    			String top = null;
    			while (events.hasNextEvent()) {
    				events.getNextEvent(event);
    				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
    					top = event.getPackageName();
    			}
    			return pkgName.equals(top);
    		}
    		// Before Android 5.1, the package of the top activity in the first running task
    		// decides.
    		activityManager = (ActivityManager)ApkMisService.this.getSystemService(Context.ACTIVITY_SERVICE);
            tasksInfo = activityManager.getRunningTasks(1);
            if(tasksInfo.size() > 0){
                if(pkgName.equals(tasksInfo.get(0).topActivity.getPackageName())){
                    return true;
                }
            }
		} catch (Exception e) {
			UserApp.LogD("检查程序运行情况失败");
			e.printStackTrace();
		}
        
        return false;
    }
    
    /**
     * Handles only NEW_INTENT_COMMING; its loop keeps the work thread busy, so later messages
     * would wait until the loop ends.
     */
    private final class WorkThreadHanlder extends Handler {

        public WorkThreadHanlder(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case NEW_INTENT_COMMING:
                    while(mRun)
                    {
                    	mCount++;
                    	// 3600 ticks without a market request, about five hours, empties the
                    	// market map.
                    	if(mCount-mLastCheck>3600 && mkt_downData!=null)
                    	{
                    		mkt_downData.clear();
                    		mLastCheck = mCount;
                    	}                    		
                    	try { 
                 			// onDestroy ends the loop through mRun within one sleep; quitting the
                 			// looper alone would not stop a running loop.
                 			Thread.sleep(5 * 1000);
                 		} catch (InterruptedException e) {
                 			e.printStackTrace();
                 		}                    	
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
