package com.weltaria.common.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltaria.common.BaseAct;
import com.weltaria.common.R;

/**
 * @Description: 网页页面：app://showweb/?title=标题&url=地址（url 在最后，不编码）
 */
public class ShowWebView extends BaseAct {

	@Override
	protected void setContentView() {
		setContentView(R.layout.act_showwebview);
	}

	@Override
	protected void initControls() {
		super.initControls();
		baseHelper.title_view.setText(getIntent().getStringExtra("title"));
		WebView web = (WebView) findViewById(R.id.web_view);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links load in this view instead of being handed to another
		// app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}

	public static class ShowWebUrlParser extends com.weltaria.common.ct.CtUrlHelper.UrlParser {
		public boolean isMyUrl(String url) {
			return url != null && url.startsWith("app://showweb/");
		}

		public boolean gotoUrl(Context ctx, String url) {
			if (!isMyUrl(url))
				return false;
			int t = url.indexOf("title=");
			int u = url.indexOf("url=");
			Intent it = new Intent(ctx, ShowWebView.class);
			if (u >= 0)
				it.putExtra("url", url.substring(u + 4));
			if (t >= 0)
				it.putExtra("title", url.substring(t + 6, u > t ? url.lastIndexOf('&', u) : url.length()));
			if (!(ctx instanceof Activity))
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(it);
			return true;
		}
	}
}
