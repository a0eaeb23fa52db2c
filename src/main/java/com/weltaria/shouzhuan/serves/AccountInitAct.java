/*
 * Builds an account setup form from a server-described view and posts the entered account details
 * back through CvHelper. doInit configures the CvHelper before anything is loaded, and
 * afterCvLoaded then sets up the title bar and prefills the referral code once the views exist.
 * submitData, reached from the title-bar button or btn_submit, checks every field in a fixed order
 * and stops at the first failure with a toast. Only after all checks pass does it post the map,
 * and the OnCvDataEvent callbacks decide between finishing the screen and showing the error.
 */
package com.weltaria.shouzhuan.serves;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.ct.OnCvDataEvent;
import com.weltaria.common.utils.CommonUtil;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.Consts;
import com.weltaria.shouzhuan.R;
import com.weltaria.shouzhuan.WeShareApp;
import com.weltaria.shouzhuan.helps.UserOpHelper;

import java.util.HashMap;
import java.util.Map;

public class AccountInitAct extends CvActivity {
	/**
	 * cvId and itemId only configure the helper that loads the form; submitData posts to
	 * UserOpHelper.InitAccountInfoCvId instead.
	 */
	private int cvId = -1;
	private int itemId = 1;
	private String viewName = null;

	@Override
	public void doInit() {
		// act_mode is parsed from the "mode" extra, falling back to Consts.VIEW_MODE when the
		// extra is missing.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		String mode = "";
		if (bundle != null) {
			mode = bundle.getString("mode");
			act_mode = TypeUtil.ObjectToIntDef(mode, Consts.VIEW_MODE);
		}
		// act_mode is then set to EDIT_MODE whatever the extra said, so viewName below ends up as
		// "accountinit".
		act_mode = Consts.EDIT_MODE;
		if (act_mode == Consts.EDIT_MODE) {
			viewName = "accountinit";
		}

		// itemId must be set before init, while extraParams and cacheExpireTm are assigned after
		// it; the loaded view is picked by the WMCV_ENNAME value.
		cvHelper = new CvHelper();
		cvHelper.itemId = itemId;
		cvHelper.init(this, cvId);
		cvHelper.extraParams = "&addparam=WMCV_ENNAME:" + viewName;
		cvHelper.cacheExpireTm = 0;
	}

	@Override
	public void afterDataLoaded() {
	}

	@Override
	public void afterCvLoaded() {
		// The title bar and edit texts are only looked up here, after the view has loaded, because
		// doInit runs before they exist.
		initUI();
	}

	int act_mode = Consts.EDIT_MODE;

	private void initUI() {

		baseHelper.init(this);
		baseHelper.title_view.setText("帐号信息");
		// In edit mode the right-hand button submits; otherwise it opens AccountInfo in edit mode
		// and closes this screen.
		if (act_mode == Consts.EDIT_MODE) {
			baseHelper.right_text.setText("提交");
			baseHelper.right_layout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							submitData();
						}
					});
		} else {
			baseHelper.right_text.setText("编辑");
			baseHelper.right_layout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CtUrlHelper.gotoURL(
									AccountInitAct.this,v,
									"act://AccountInfo/?&itemId=-1&mode="
											+ Integer.toString(Consts.EDIT_MODE));
							finish();
						}
					});
		}

		baseHelper.right_layout.setVisibility(View.VISIBLE);

		// When the app already has a referral code, the field is filled and made read-only, so
		// submitData posts that code.
		String apprefcode = WeShareApp.curApp().getAppRefCode();
		if (apprefcode != null && apprefcode.length() > 0) {
			EditText edt_refcode = (EditText) findViewById(R.id.edt_refcode);
			edt_refcode.setText(apprefcode);
			BaseActivityHelper.setEditTextReadOnly(edt_refcode);
		}
	}

	@Override
	public void doViewClick(View v) {
		if (v.getId() == R.id.btn_submit) {
			submitData();
		}
	}

    private void submitData(){
        // The username is trimmed, must be non-empty, at least 4 characters and accepted by
        // isNumAlph; "abc" is rejected by the length check.
        String usname = ((EditText)findViewById(R.id.edt_username)).getText().toString().trim();
        if(usname==null||"".equals(usname)) {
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
        // Neither password is trimmed, so surrounding spaces count and must pass isNumAlph and
        // match exactly between the two fields.
        String loginpwd = ((EditText)findViewById(R.id.edt_loginpwd)).getText().toString();
        if(loginpwd==null||"".equals(loginpwd)) {
			UserApp.showToast("请输入登录密码");
            return;
        }
        if(!CommonUtil.isNumAlph(loginpwd)){
			UserApp.showToast("登录密码只能使用英文字符或者数字");
            return;
        }
        String loginpwd2 = ((EditText)findViewById(R.id.edt_loginpwd2)).getText().toString();
        if(loginpwd2==null||"".equals(loginpwd2)) {
			UserApp.showToast("请重复登录密码");
            return;
        }
        if(!loginpwd.equals(loginpwd2)){
			UserApp.showToast("两次登录密码不一致");
            return;
        }
        // The referral code, phone, email, QQ and Alipay fields are optional: each is only checked
        // when non-empty after trimming, and empty strings are still posted.
        String refcode = ((EditText)findViewById(R.id.edt_refcode)).getText().toString().trim();
        if(refcode!=null&&!"".equals(refcode)){
            if(!CommonUtil.isNumAlph(refcode)){
				UserApp.showToast("无效邀请码，请重新输入或清空");
                return;
            }
        }
        String phoneno = ((EditText)findViewById(R.id.edt_phoneno)).getText().toString().trim();
        if(phoneno!=null&&phoneno.length()>0){
            if(!CommonUtil.isMobile(phoneno)){
				UserApp.showToast("无效手机号,请重新输入");
                return;
            }
        }
        String email = ((EditText)findViewById(R.id.edt_email)).getText().toString().trim();
        if(email!=null&&email.length()>0){
            if(!CommonUtil.isEmail(email)){
				UserApp.showToast("无效电子邮件,请重新输入");
                return;
            }
        }
        String qq = ((EditText)findViewById(R.id.edt_qq)).getText().toString().trim();
        if(qq!=null&&qq.length()>0){
            if(!CommonUtil.isNum(qq)){
				UserApp.showToast("无效QQ号,请重新输入");
                return;
            }
        }
        String alipay = ((EditText)findViewById(R.id.edt_alipay)).getText().toString().trim();
        if(alipay!=null&&alipay.length()>0){
            // An Alipay account passes if it satisfies either the mobile check or the email check.
            if(!CommonUtil.isMobile(alipay) && !CommonUtil.isEmail(alipay)){
				UserApp.showToast("无效支付宝帐号，请重新输入");
                return;
            }
        }
        OnCvDataEvent evt = new OnCvDataEvent(){
            @Override
            public void afterFetchData() {

            }
            @Override
            public void onDataLoaded(CvHelper cvh) {
				// On success a global "refresh_on_resume" flag is set to "1" before the screen
				// finishes.
				UserApp.showToast(AccountInitAct.this,"设置成功，您可以进行积分兑换了");

				UserApp.curApp().setGParamValue("refresh_on_resume", "1");
				finish();
            }
            @Override
            public void onDataError(String errcode) {
                // showLoginError returns false when it did not handle the code, and only then is
                // the raw error text shown in a dialog.
                if(!CtUrlHelper.showLoginError(AccountInitAct.this, errcode)){
                    AlertDialog.Builder b = new AlertDialog.Builder(AccountInitAct.this);
                    b.setTitle("错误");
                    b.setMessage(errcode);
                    b.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    b.show();
                }
            }
            @Override
            public void onDataCanceled() {
                UserApp.showToast(AccountInitAct.this,"刷新被取消");
            }
        };
        Map<String, Object> postDataMap = new HashMap<String, Object>();
        // Only the password goes through EncryptUtil.encryptLoginPass; any exception while
        // building the map shows a toast and cancels the post.
        try {
            postDataMap.put("username", usname);
            postDataMap.put("refcode", refcode);
            postDataMap.put("loginpwd",  EncryptUtil.encryptLoginPass(loginpwd));
            postDataMap.put("phoneno",  phoneno);
            postDataMap.put("email",  email);
            postDataMap.put("qq",  qq);
            postDataMap.put("alipay",  alipay);
        } catch (Exception e) {
            e.printStackTrace();
			UserApp.showToast(this,"执行错误");
            return;
        }

        // The post uses item 1 with reqType=98 and refresh=1, and the evt callbacks above handle
        // the result.
        CvHelper.subMitData(this, UserOpHelper.InitAccountInfoCvId, 1, "&reqType=98"+ "&refresh=1",postDataMap, "正在提交..", evt);
    }
}
