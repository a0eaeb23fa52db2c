/*
 * Paired type and Cv IDs, 20 to 26, for the user's own missions: list, detail, start, execute,
 * delete, sign-in and execution without a flow.
 */
package com.weltaria.shouzhuan.helps;

public class MyMissionHelper{
	
	//我的任务基本信息ID --辅助类
	public static final int MyMissionListTypeId = 20;
	public static final int MyMissionListCvId = 20;
	
	//我的任务AD基本信息ID --辅助类
	public static final int MyMissionInfoTypeId = 21;
	public static final int MyMissionInfoCvId = 21;
	
	//开始我的任务ID
	public static final int StartMissionTypeId = 22;
	public static final int StartMissionCvId = 22;
	
	//执行任务ID
	public static final int ExecMissionTypeId = 23;
	public static final int ExecMissionCvId = 23;
	
	//删除我的任务ID
	public static final int DelMyMissionTypeId = 24;
	public static final int DelMyMissionCvId = 24;
	//签到ID
	public static final int SignInTypeId = 25;
	public static final int SignInCvId = 25;
	//执行任务（无流程）ID
	public static final int ExecMissionNoFlowTypeId = 26;
	/**
	 * 26 is the highest ID in this block, so 27 to 29 are free before the ad wall block starts at
	 * 30.
	 */
	public static final int ExecMissionNoFlowCvId = 26;
}
