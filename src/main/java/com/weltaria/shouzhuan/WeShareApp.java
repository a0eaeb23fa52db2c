/*
 * Extends NetUserApp with an app referral code, an encrypted list of installed packages, and a
 * location string (myIpAddress) that other screens fill in and read. initAppRefCode reads the code
 * from the manifest meta-data key APP_REFCODE and hands it to setAppRefCode. setAppRefCode writes
 * to shared preferences only when nothing is stored yet, so the first code recorded is kept.
 * getCtSignOnUrl appends that stored code to the base sign-on URL. The package list is stored
 * encrypted and read back decrypted, using the same key in both directions.
 */
package com.weltaria.shouzhuan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.EncryptUtil;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.helps.WeShareUrlParseres;

public class WeShareApp extends NetUserApp {

	static final String REFCODE_KEY="APP_REFCODE";
	static final String Installs_Key = "Apps";
	public String myIpAddress = "";
	
	@Override
	public void onCreate() {
		// Set before super.onCreate() so the flag already holds while the base class starts up.
		checkEmulator=true;
		super.onCreate();
	}
	public void initAppRefCode()
	{
		String refcode="";
		 try {     	
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(),
		              PackageManager.GET_META_DATA);
			// The meta-data value may be a string, an int or a long, depending on how it was
			// written in the manifest. Bundle.getString returns null for a non-string value, so
			// the numeric branches are tried next.
			if( appInfo.metaData.getString(REFCODE_KEY)!=null ){
				refcode = appInfo.metaData.getString(REFCODE_KEY);
			}else
			{
				
				if(appInfo.metaData.getInt(REFCODE_KEY)>0){
					// Ints are zero-padded to at least four digits: 42 becomes "0042", while 12345
					// stays "12345".
					refcode = String.format("%04d", appInfo.metaData.getInt(REFCODE_KEY) );
				}else if(appInfo.metaData.getLong(REFCODE_KEY)>0){
					// Only reached when getInt gives 0, meaning the value is not an int or is not
					// positive.
					refcode =TypeUtil.ObjectToString(appInfo.metaData.getLong(REFCODE_KEY));
				}	
			}
			// An empty refcode makes setAppRefCode return false without writing anything.
			setAppRefCode(refcode);
		 } catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
		 }
		
	}
	public String getAppRefCode()
	{
		return getSharePrefParamValue(REFCODE_KEY,null);
	}

	/**
	 * Returns true only when a non-empty code was written into an empty slot. An existing stored
	 * code is never overwritten.
	 */
	public boolean setAppRefCode(String refcode)
	{
		if( (refcode==null||refcode.length()==0) )
			return false;
		String saveRefCode = getAppRefCode();
		if(saveRefCode==null||saveRefCode.length()==0)
		{
			setSharePrefParamValue(REFCODE_KEY, refcode);
			return true;
		}
		return false;
	}

	
	public static WeShareApp curApp()
	{
		return (WeShareApp)curApp(null);
	}
	
	public boolean isInitedAccountInfo()
	{
		// True unless the user property LOGINPWD is exactly "LOGIN_BY_CLIENT".
		return !"LOGIN_BY_CLIENT".equals(TypeUtil.ObjectToString(getUserProps().get("LOGINPWD")));
	}
	
	@Override
	public void onAppStart() {
		super.onAppStart();
		WeShareUrlParseres wsupr = new WeShareUrlParseres();
		wsupr.init();		
	}	
	
	@Override
	public void findPassword(Context owner) {
		super.findPassword(owner);
	}
	
	/**
	 * Returns "" when nothing is stored. If decryption throws, the stored text is returned still
	 * encrypted.
	 */
	public static String getInstallPkgList(Context context){
		String pkgList = getSharePrefParamValue(context,Installs_Key, "");
		if (!TextUtils.isEmpty(pkgList)) {
			try {
				// The key is the MD5 of the preference name "Apps", the same key saveInstalPkgList
				// encrypts with.
				pkgList = EncryptUtil.decryptWithKey(pkgList, EncryptUtil.getMD5String(Installs_Key));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pkgList;
	}
	
	/**
	 * If encryption or saving throws, the previous stored value is left unchanged.
	 */
	public static void saveInstalPkgList(Context context,String pkgList){
		try {
			pkgList = EncryptUtil.encryptWithKey(pkgList, EncryptUtil.getMD5String(Installs_Key));
			setSharePrefParamValue(context,Installs_Key, pkgList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getCtSignOnUrl()
	{
		return super.getCtSignOnUrl()+"&refcode="+getAppRefCode();
	}
	
	public  String getUserRefcode()
	 {
		 // Reads the signed-in user's REFCODE property, which is separate from the app referral
		 // code held in preferences.
		 return TypeUtil.ObjectToString(userProps.get("REFCODE"));
	 }

}
