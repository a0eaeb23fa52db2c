/*
 * Shows the user's referral code, a referral web address and a QR code for it, and lets the user
 * copy or share them. afterDataLoaded reads REFCODE from the user properties, using an empty
 * string when it is missing, and formats the web and download URLs from string resources. initUI
 * then fills the views from those fields. doViewClick copies the code or the URL, opens the URL,
 * or shares the edited message with an image.
 */
package com.weltaria.shouzhuan.serves;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.ct.CvActivity;
import com.weltaria.common.ct.CvHelper;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.R;

import java.io.File;
import java.util.Map;

/**
 * 推广赚钱
 *
 */
public class ShareAppAct extends CvActivity {
	private int cvId = -1; //默认为未设置
	private int itemId = 1;
	private String viewName = null;
	private Map<String,Object> dataMap = null;
	String refcode;
	String weburl;
	String apkurl;
	
	@Override
	public void doInit() {
		viewName = "shareapp";
		cvHelper = new CvHelper();
		cvHelper.itemId = itemId;
		cvHelper.init(this,cvId);
		cvHelper.extraParams ="&addparam=WMCV_ENNAME:"+viewName;
		// 0 makes loaded data valid for one use only.
		cvHelper.cacheExpireTm = 0;//一次生效
	}
	
	@Override
	public void afterDataLoaded() {
		refcode = TypeUtil.ObjectToString(UserApp.curApp().getUserProps().get("REFCODE"));
		if(TextUtils.isEmpty(refcode)){
			refcode = "";
		}
		weburl = String.format(this.getString(R.string.web_url),refcode);
		apkurl = String.format(this.getString(R.string.download_url),refcode);
	}
	
	@Override
	public void afterCvLoaded() {
		initUI();
	}
	
	
	
	private void initUI() {
		baseHelper.init(this);
		baseHelper.title_view.setText("推广有奖");
		
		String tt_refcode = "我的推广码:  <font color='#FF4500'>"+refcode+"</font>";
		String weburl = this.weburl;
				
		// A share text from online configuration wins; the string resource is used when the config
		// value is null or empty.
		String tt_sharemsg = BaseActivityHelper.getOnlineConfigParams(this,"SHARE_APP_MSG");
		if(tt_sharemsg==null||tt_sharemsg.length()==0){
			tt_sharemsg = this.getString(R.string.share_app_msg);
		}
		
		// The template's format arguments are, in order, the app name and the referral web URL.
		tt_sharemsg = String.format(tt_sharemsg,this.getString(R.string.app_name),this.weburl);
		
		TextView tv_refcode = (TextView) findViewById(R.id.tv_refcode);
		TextView tv_weburl = (TextView) findViewById(R.id.tv_weburl);
		EditText edt_sharemsg = (EditText) findViewById(R.id.edt_sharemsg);
		
		tv_refcode.setText(Html.fromHtml(tt_refcode));
		tv_weburl.setText(this.weburl);
		edt_sharemsg.setText(Html.fromHtml(tt_sharemsg));
		
		ImageView img_2dcode = (ImageView) findViewById(R.id.img_2dcode);
		// The QR code encodes the same referral web URL that is shown and copied.
		img_2dcode.setImageBitmap(BaseActivityHelper.Create2DCode(this.weburl, 500));
	}
	
	@Override
	public void doViewClick(View v) {
		//自己管理需要特殊处理的按钮事件，在这里拦截处理扩展
		if(v.getId()==R.id.tv_refcode){//点击邀请码，将邀请码加入剪切板
			BaseActivityHelper.copyMsgToClipboard(this, refcode);
		}else if(v.getId()==R.id.btn_copyweburl){//点击复制按钮，将推广地址加入剪切板
			BaseActivityHelper.copyMsgToClipboard(this, weburl);
		}else if(v.getId()==R.id.tv_weburl){//点击地址，调用url
			CtUrlHelper.gotoURL(this, v, weburl);
		}else if(v.getId()==R.id.btn_shareapp){
			EditText edt_sharemsg = (EditText) findViewById(R.id.edt_sharemsg);
			String msg = edt_sharemsg.getText().toString().trim();
			// A message that is empty after trimming is not shared; the user gets a toast instead.
			if(msg!=null && msg.length()>0){
				BaseActivityHelper.onEvent(this, "SHARE_APP");
				// The image is "app_show.png" in the app's private files directory; whether the
				// file exists is not checked here.
				File file = new File(getFilesDir(),"app_show.png");
	        	//分享推广信息及图片
				Uri imgUri = Uri.fromFile(file);
				BaseActivityHelper.shareMessage(this, msg,imgUri);
			}else{
				UserApp.showToast("请填写分享内容");
			}
		}else{

			super.doViewClick(v);
			
		}
		
	}


}
