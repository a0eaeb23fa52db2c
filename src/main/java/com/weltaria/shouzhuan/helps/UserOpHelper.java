/*
 * Holds the user type constants, paired type and Cv IDs in the 90s for account operations, and two
 * checks against the logged-in user's stored data. isNewUser reads an experience level from shared
 * preferences. checkNewMsg compares the last message time, held in user properties, with the last
 * read time, held in shared preferences. Both checks return false when no user is logged in.
 */
package com.weltaria.shouzhuan.helps;

import com.weltaria.common.net.NetUserApp;
import com.weltaria.common.utils.TypeUtil;
import com.weltaria.shouzhuan.Consts;

import java.util.Date;

public class UserOpHelper {
	
	public static final int USERTYPE_NORMAL 	= 2;//普通会员
	public static final int USERTYPE_SHOP 		= 3;//商家
	public static final int USERTYPE_SHOPMEMBER = 4;//商家会员
	
	//获取用户基本信息列表信息ID--辅助类
	public static final int UserInfoTypeId = 91;
	public static final int UserInfoCvId = 91;
	
	//用户注册ID
	public static final int RegUserTypeId = 92;
	public static final int RegUserCvId = 92;
	
	//检查用户名是否已存在用户ID
	public static final int CheckUserNameTypeId = 95;
	public static final int CheckUserNameCvId = 95;
	
	//账户密码的更新请求--辅助类
	public static final int ModifyPasswordTypeId = 96;
	public static final int ModifyPasswordCvId = 96;
	
	//账户信息的更新请求--辅助类
	public static final int ModifyAccountInfoTypeId = 97;
	public static final int ModifyAccountInfoCvId = 97;
	
	//增加账户初始化信息需求列表ID--辅助类
	public static final int InitAccountInfoTypeId = 98;
	public static final int InitAccountInfoCvId = 98;
	
	//更新用户积分列表信息ID--辅助类
	public static final int ModfiyScoreTypeId = 99;
	public static final int ModfiyScoreCvId = 99;
	
	//已登录且用户经验等级为1时视为新用户
	public static boolean isNewUser(){
		if (NetUserApp.curApp().isLoggedIn()){
			// The conversion is given 0 as its fallback, which is not 1, so a fallback value never
			// marks the user as new.
			int userexplev = TypeUtil.ObjectToIntDef(NetUserApp.curApp().getSharePrefParamValue("USEREXPLEV",null),0);
			if (userexplev==1)
				return true;
		}
		return false;
	}
	
	public static boolean checkNewMsg(){
		boolean bHasNewMsg = false;
		if (NetUserApp.curApp().isLoggedIn()){
			
			String lastreadmsgtime = TypeUtil.ObjectToString(NetUserApp.curApp().getSharePrefParamValue(Consts.LAST_READ_MSG_TIME,null)) ;
			String lastmsgtime = TypeUtil.ObjectToString(NetUserApp.curApp().getUserProps().get(Consts.LAST_MSG_TIME)); 
			// With no message time there is nothing to read, and with no read time any message
			// counts as unread.
			if ((lastmsgtime==null)||(lastmsgtime.length()==0))
				return false;
			if ((lastreadmsgtime==null)||(lastreadmsgtime.length()==0))
				return true;
			// Both times are parsed at minute precision. A message at 10:31 checked against a last
			// read at 10:30 returns true, while equal times return false because only a strictly
			// later message counts.
			Date date1 = TypeUtil.parseDate(lastmsgtime, "yyyy-MM-dd HH:mm");
			Date date2 = TypeUtil.parseDate(lastreadmsgtime, "yyyy-MM-dd HH:mm");
			if ((date1!=null)&&(date1.compareTo(date2)>0))
				return true;
		}
		return bHasNewMsg;
	}
}
