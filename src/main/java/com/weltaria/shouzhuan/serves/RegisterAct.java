/*
 * Registers a new user account. doInit sets up CvHelper for this view with no caching, and initUI
 * fills in the app's referral code, if it has one, and makes that field read-only. The submit
 * button runs doReg, which checks the form in a fixed order and stops at the first failure with a
 * toast. It then encrypts the password and posts the data through CvHelper.subMitData with
 * callbacks. On success a dialog appears; confirming it stores the credentials in the global
 * "loginInfo" parameter with an autologin flag and closes the screen.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.AppRuntimeException;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册页面
 */
public class RegisterAct extends CvActivity{
	/**
	 * -1 marks the view id as not set; the registration request itself uses
	 * UserOpHelper.RegUserCvId.
	 */
	private int cvId = -1; //默认为未设置
	private int itemId = 1;
	
	String usname;  //用户名
	String password;//密码
	
	/**
	 * Nothing in this class assigns it, so "returnurl" is stored as an empty string.
	 */
	private String returnUrl=""; //返回登录后执行的动作，设置给自动登录执行方法
	@Override
	public void doInit() {
		cvHelper = new CvHelper();
		cvHelper.itemId = itemId;
		cvHelper.init(this,cvId);
		cvHelper.extraParams ="&addparam=WMCV_ENNAME:register";
		// 0 makes loaded data valid for one use only.
		cvHelper.cacheExpireTm = 0;//一次生效
	}
	
	@Override
	public void afterCvLoaded() {
		initUI();
	}
	
	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("用户注册");
		//检测邀请码
		String apprefcode = WeShareApp.curApp().getAppRefCode();
		if(apprefcode!=null && apprefcode.length()>0){
			EditText edt_refcode = (EditText)findViewById(R.id.edt_refcode);
			edt_refcode.setText(apprefcode);
			BaseActivityHelper.setEditTextReadOnly(edt_refcode);
		}
	}
	
	@Override
	public void doViewClick(View v) {
		//自己管理需要特殊处理的按钮事件，在这里拦截处理扩展
		
		if(v.getId()==R.id.btn_submit){
			doReg();
		}else{
			super.doViewClick(v);//不是自己的调用父类的方法提供对xml配置的URL ACTION 说明以app协议进行调用的处理
		}
	}


	/**
	 * 执行注册
	 */
	private void doReg() {
		// The username is trimmed and then must be non-empty, at least 4 characters long and made
		// only of letters or digits, checked in that order.
		this.usname  = ((EditText)findViewById(R.id.edt_username)).getText().toString().trim();	
		if(usname==null || "".equals(usname)){
			UserApp.showToast("请输入用户名");
			return;
		}
		
		if(usname.length()<4) {
			UserApp.showToast("用户名长度不能小于4位");
			return;
		}
		
		if(!CommonUtil.isNumAlph(usname)){
			UserApp.showToast("用户名只能使用英文字符或者数字");
			return;
		}
		
		String refcode = ((EditText)findViewById(R.id.edt_refcode)).getText().toString().trim();
		// The referral code is optional: an empty value passes, a non-empty one must be letters or
		// digits only.
		if(refcode==null || "".equals(refcode)){
		}else{
			if(!CommonUtil.isNumAlph(refcode)){
				UserApp.showToast("无效邀请码，请重新输入或清空");
				return;
			}
		}
		
		// The password is not trimmed, so leading or trailing spaces are part of it and must match
		// in the second field.
		password = ((EditText)findViewById(R.id.edt_password)).getText().toString();
		
		if(password==null || "".equals(password)){
			UserApp.showToast("请输入密码");
			return;
		}
		
		String password2  = ((EditText)findViewById(R.id.edt_password2)).getText().toString();
		
		if(password2==null || "".equals(password2)){
			UserApp.showToast("请重复密码");
			return;
		}
		
		if(!password.equals(password2)){
			UserApp.showToast("两次密码不一致");
			return;
		}

		OnCvDataEvent evt = new OnCvDataEvent(){
			
			@Override
			public void afterFetchData() {
				//设置自提交数据后返回需要在这里处理，最后需要调用onDataLoaded方法执行UI更新操作
			}
			
			@Override
			public void onDataLoaded(CvHelper cvh) {
				// Called once the submission has loaded without error, and opens the success
				// dialog.
				doReceiveRegResult();
			}
			@Override
			public void onDataCanceled() {
				UserApp.showToast(RegisterAct.this,"刷新被取消");
			}
			@Override
			public void onDataError(String msg) {
				//有错误发生时，发此事件
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterAct.this);
				builder.setTitle("错误");  
				builder.setMessage(msg);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}			
		};
		
		Map<String,Object> postDataMap = new HashMap<String,Object>();
		postDataMap.put("username",usname);
		try {
			// Only the encrypted password is sent; an encryption failure prints the stack trace
			// and is raised again as AppRuntimeException.
			postDataMap.put("loginpwd",EncryptUtil.encryptLoginPass(password));
		} catch (Exception e) {
			e.printStackTrace();
			throw new AppRuntimeException("密码加密错误");
		}
		postDataMap.put("refcode",refcode);
		// Posts to the registration view with item 1 and reqType 92, showing "正在处理.." while the
		// request runs.
		CvHelper.subMitData(this, UserOpHelper.RegUserCvId, 1,"&reqType=92",postDataMap, "正在处理..", evt);
	}

	
	/**
	 * 验证成功后，提示并返回登录页面
	 */
	protected void doReceiveRegResult() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("注册");  
		builder.setMessage("注册成功，返回自动登录");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				RegisterAct.this.returnToLogin();
			}
		});
		builder.show();
	}
	
	/**
	 * 返回登录页面中，并把地址保存在全局参数中，地址内为行为说明
	 * 用于自动登录后的处理
	 */
	protected void returnToLogin() {
		
		Map<String,String> regInfo = new HashMap<String,String>();
		regInfo.put("username", this.usname);
		// The password as typed, not the encrypted form, is put into loginInfo so that the login
		// screen can sign in automatically.
		regInfo.put("password", this.password);
		regInfo.put("autologin", "1");
		regInfo.put("returnurl", this.returnUrl);
		UserApp.curApp().setGParamValue("loginInfo", regInfo);
		this.finish();
	}

	
}
