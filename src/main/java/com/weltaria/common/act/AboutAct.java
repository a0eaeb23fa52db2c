/*
 * About screen that binds the shared header and shows the version on the update row. Each row's
 * android:onClick goes through onClick_Event to an update check, the feedback dialog or a URL.
 */
package com.weltaria.common.act;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.weltaria.common.BaseAct;
import com.weltaria.common.BaseActivityHelper;
import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.ct.CtUrlHelper;
import com.weltaria.common.helpers.AppUpdateHelper;

/**
 * @Description: 关于页：版本、检查更新、意见反馈、帮助、评分
 */
public class AboutAct extends BaseAct {

	@Override
	protected void setContentView() {
		setContentView(R.layout.act_about);
	}

	@Override
	protected void initControls() {
		super.initControls();
		baseHelper.title_view.setText(R.string.about);
		TextView ver = (TextView) findViewById(R.id.tt_check_version);
		// The version row is optional in the layout; when present, its text becomes the
		// check_version string followed by " (v" + versionName + ")".
		if (ver != null)
			ver.setText(getString(R.string.check_version) + " (v" + UserApp.getVersionName(this) + ")");
	}

	@Override
	public void onClick_Event(View v) {
		int id = v.getId();
		if (id == R.id.layout_check_version) {
			// ForceUpdate is set before the check starts.
			AppUpdateHelper.ForceUpdate = true;
			AppUpdateHelper.checkUpdate(this, true, 2);
		} else if (id == R.id.layout_feedback) {
			BaseActivityHelper.showFeedback(this);
		} else if (id == R.id.layout_help) {
			CtUrlHelper.gotoURL(this, v, "act://Help/");
		} else if (id == R.id.layout_comment) {
			// CtUrlHelper opens market addresses with a VIEW intent, here for this app's own
			// package.
			CtUrlHelper.gotoURL(this, v, "market://details?id=" + getPackageName());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
}
