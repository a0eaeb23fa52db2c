/*
 * Registers with CtUrlHelper the URL parsers for the login and web-view screens, and maps three
 * page names to activity class names given as strings. init runs both steps.
 */
package com.weltaria.common.helpers;

import com.weltaria.common.act.LoginActivity;
import com.weltaria.common.act.ShowWebView;
import com.weltaria.common.ct.CtUrlHelper;

/**
 * @Description: 注册 URL 解析器和活动名称
 */
public class UrlParseres {

	public void init() {
		registerParsers();
		registerActParsers();
	}

	public void registerParsers() {
		CtUrlHelper.registerParser(new LoginActivity.LoginUrlParser());
		CtUrlHelper.registerParser(new ShowWebView.ShowWebUrlParser());
	}

	/** 框架自己的页面 */
	public void registerActParsers() {
		CtUrlHelper.registerActParser("UserGuide", "com.weltaria.common.act.GuideAct");
		CtUrlHelper.registerActParser("Help", "com.weltaria.common.act.HelpAct");
		CtUrlHelper.registerActParser("Policy", "com.weltaria.common.act.PolicyAct");
	}
}
