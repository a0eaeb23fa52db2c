/*
 * Builds a share picker: at construction it lists the share targets whose apps are installed, plus
 * a final generic entry, and shareContent shows them in a dialog. Tapping a row passes its
 * position to ShareNeedIntent, which looks up the same entry in intentneed, shapes a send intent
 * from that entry's title id and whether an image Uri was given, and starts it. shareContent
 * stores the context, text and Uri in fields, so it must run before ShareNeedIntent.
 */
package com.weltaria.common.helpers;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareHelpers {
	 /**
	  * Rows in the order init adds them; dialog positions index straight into this list, so its
	  * order must match what the adapter shows.
	  */
	 List<Intentneed> intentneed = new ArrayList<Intentneed>();
	 static final String sinapackage ="com.sina.weibo";
	 static final String weixinpackage = "com.tencent.mm";
	 static final String facebookpackage = "com.facebook.katana";
	 static final String twitterpackage = "com.twitter.android";
	 static final String sinaclassname = "com.sina.weibo.EditActivity";
	 static final String weixinclassname = "com.tencent.mm.ui.tools.ShareImgUI";
	 static final String pengyouquanclassname = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
	 static final String facebookclassname = "com.facebook.katana.activity.composer.ImplicitShareIntentHandler";
	 static final String twitterclassname = "com.twitter.android.composer.TextFirstComposerActivity";
	 /**
	  * The title string ids double as keys: ShareNeedIntent compares them to tell which target a
	  * row stands for.
	  */
	 static final int sinatitle  =R.string.share_sina;
	 static final int sinalogo  =R.drawable.logo_sinaweibo;
	 static final int weixintitle  =R.string.share_wechat;
	 static final int weixinlogo  =R.drawable.logo_wechat;
	 static final int pengyouquantitle =R.string.share_moments;
	 static final int pengyouquanlogo =R.drawable.logo_wechatmoments;
	 static final int facebooktitle =R.string.share_facebook;
	 static final int facebooklogo =R.drawable.logo_facebook;
	 static final int twittertitle =R.string.share_twitter;
	 static final int twitterlogo =R.drawable.logo_twitter;
	 static final int moretitle =R.string.share_more;
	 static final int morelogo =R.drawable.logo_more;
	 /**
	  * Scratch reference that init reuses for each entry it builds.
	  */
	 Intentneed in;
	 Context context;
	 String shareContent;
	 Uri shareImgUrl;
	 public void shareContent(Context activity,String shareContent, Uri shareImgUrl){
		 this.context = activity;
		 this.shareContent = shareContent;
		 this.shareImgUrl = shareImgUrl;
		 // The adapter wraps this same list object, so the dialog rows line up with the positions
		 // later handed to ShareNeedIntent.
		 ShareListAdapter listAdapter = new ShareListAdapter(activity,intentneed);
		 DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShareNeedIntent(which);
				}
			};
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 builder.setTitle(R.string.share_title)
		 .setNegativeButton(R.string.cancel, null)
		 .setAdapter(listAdapter, listener)
		 .show();
	 }

	 /*
	  * 跳转分享前准备
	  */
	 public void ShareNeedIntent(int type){
		 Intent shareIntent;
		 // Image path: a non-null Uri and a target other than the weixin, more or facebook
		 // entries. For example, the sina row with an image gets ACTION_SEND_MULTIPLE carrying a
		 // one-item Uri list, while the weixin row falls through to the text/plain branch and
		 // drops the image.
		 if(shareImgUrl != null
				 && weixintitle!=intentneed.get(type).getTitle()
				 && moretitle!=intentneed.get(type).getTitle()
				 && facebooktitle!=intentneed.get(type).getTitle()
				){
			 // The twitter entry takes a single Uri in EXTRA_STREAM with plain ACTION_SEND rather
			 // than a list.
			 if(twittertitle==intentneed.get(type).getTitle()){
				shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_TEXT,shareContent);
				shareIntent.putExtra(Intent.EXTRA_STREAM,shareImgUrl); //传输图片或者文件 采用流的方式		
			 } else {
				shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.setType("image/*");
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				imageUris.add(shareImgUrl);
				if(pengyouquantitle==intentneed.get(type).getTitle()){
					// The pengyouquan entry carries its text under the "Kdescription" key instead
					// of EXTRA_TEXT.
					shareIntent.putExtra("Kdescription", shareContent);	
				} else {
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);	
				}
				
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);			 
			 }
		 } else {
			 shareIntent = new Intent(android.content.Intent.ACTION_SEND);   
			 shareIntent.setType("text/plain");
			 shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
		 }
		 // NEW_TASK lets startActivity work when the stored context is not an Activity.
		 shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 // Named targets are sent explicitly to their package and class; the more entry has no
		 // package, so it is started as an implicit intent for the system to resolve.
		 if(moretitle!=intentneed.get(type).getTitle()){
			 try {
				 // Looking up the package context checks that the app is still installed; if it is
				 // not, a toast is shown and nothing is started.
				 context.createPackageContext(intentneed.get(type).getPackagename(), Context.CONTEXT_IGNORE_SECURITY);
			} catch (PackageManager.NameNotFoundException e) {
				UserApp.showToast(context, context.getString(R.string.no_app));
				return;
			}
			 ComponentName comp = new ComponentName(intentneed.get(type).getPackagename(),intentneed.get(type).getClassname());
			 shareIntent.setComponent(comp);
			 // The package can exist while the named activity does not, so a missing component
			 // also ends in the toast.
			 try{
					context.startActivity(shareIntent);
				} catch (ActivityNotFoundException ex) {
					UserApp.showToast(context, context.getString(R.string.no_app));
				}
		 } else {
			 context.startActivity(shareIntent);
		 }
		
	 }
	 /*
	  * 分享列表适配器
	  */
	 static class ShareListAdapter extends ArrayAdapter<Intentneed>{
		 private List<Intentneed> lists;
		 private Context context;
			/**
			 * Passes 0 as the layout resource because getView builds each row in code.
			 */
			public ShareListAdapter(Context context, List<Intentneed> objects) {
			super(context, 0, objects);
			this.context = context;
			this.lists = objects;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Intentneed item_data = lists.get(position);
				
				// A new row layout is built on every call; convertView is not reused.
				RelativeLayout layout = new RelativeLayout(context);  
				//第一部分 logo
				ImageView img = new ImageView(context);
				// The logo is 60 by 60 raw pixels, while its margins are converted from dp.
				RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(60,60);
				layoutparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutparams.leftMargin = CommonUtil.dip2px(context, 20);
				layoutparams.topMargin = CommonUtil.dip2px(context, 15);
				layoutparams.bottomMargin = CommonUtil.dip2px(context, 15);
				
				int imgid = item_data.getImgId();
				String text = context.getString(item_data.getTitle());
				
				img.setLayoutParams(layoutparams);
				img.setBackgroundResource(imgid);
				// The drawable id is reused as the view id so the title can be placed RIGHT_OF the
				// logo.
				img.setId(imgid);
				layout.addView(img, layoutparams);
				
				//第二部分，title+说明文字
				TextView prief = new TextView(context);
				RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				textParams.addRule(RelativeLayout.RIGHT_OF,img.getId());
				textParams.addRule(RelativeLayout.CENTER_VERTICAL);
				textParams.leftMargin = CommonUtil.dip2px(context, 10);
				prief.setLayoutParams(textParams);
				prief.setTextColor(Color.parseColor("#000000"));
				prief.setTextSize(18);
				prief.setText(text);
				layout.addView(prief, textParams);
				return layout;
			}
	 }
	 
	 /**
	  * Adds the weixin and pengyouquan rows when that package is installed, then sina and twitter,
	  * each only when installed, and last the more row with no package or class. With none of
	  * these installed, the list holds just the more row.
	  */
	 public void init(){
		 if(UserApp.checkInstallPkg(null, weixinpackage)) // 安装了微信时添加微信和朋友圈
		 {
			 in = new Intentneed();
			 in.setTitle(weixintitle);
			 in.setImgId(weixinlogo);
			 in.setPackagename(weixinpackage);
			 in.setClassname(weixinclassname);
			 intentneed.add(in);
			 
			 in = new Intentneed();
			 in.setTitle(pengyouquantitle);
			 in.setImgId(pengyouquanlogo);
			 in.setPackagename(weixinpackage);
			 in.setClassname(pengyouquanclassname);
			 intentneed.add(in);
		 }
		 
		 if(UserApp.checkInstallPkg(null, sinapackage)) // 安装了新浪微博时添加
		 {
			 in = new Intentneed();
			 in.setTitle(sinatitle);
			 in.setImgId(sinalogo);
			 in.setPackagename(sinapackage);
			 in.setClassname(sinaclassname);
			 intentneed.add(in);
		 }
		 if(UserApp.checkInstallPkg(null, twitterpackage)) // 安装了Twitter时添加
		 {
			 in = new Intentneed();
			 in.setTitle(twittertitle);
			 in.setImgId(twitterlogo);
			 in.setPackagename(twitterpackage);
			 in.setClassname(twitterclassname);
			 intentneed.add(in);
		 }
		in = new Intentneed();
		in.setTitle(moretitle);
		in.setImgId(morelogo);
		intentneed.add(in);
	 }
	 /**
	  * The target list is built once here, so an app installed later appears only in a newly
	  * created helper.
	  */
	 public ShareHelpers(){
		 init();
	 }
	 /**
	  * Holds one share target: the package and activity class to launch, plus the title string id
	  * and logo drawable id shown in its row; the more entry leaves package and class null.
	  */
	 class Intentneed{ // 用于存放分享的有哪些activity
		 String packagename;
		 String classname;

		 public String getPackagename() {
			 return packagename;
		 }
		 public void setPackagename(String packagename) {
			 this.packagename = packagename;
		 }
		 public String getClassname() {
			 return classname;
		 }
		 public void setClassname(String classname) {
			 this.classname = classname;
		 }
		 public int getTitle() {
			 return title;
		 }
		 public void setTitle(int title) {
			 this.title = title;
		 }
		 public int getImgId() {
			 return imgId;
		 }
		 public void setImgId(int imgId) {
			 this.imgId = imgId;
		 }
		 int title;
		 int imgId;

	 }

}
