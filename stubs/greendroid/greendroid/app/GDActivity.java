/*
 * Stand-in for the greendroid library's GDActivity (the real one can't be had): an Activity whose
 * onCreate calls setContentView() and then initControls(); no action bar.
 */
package greendroid.app;

import android.app.Activity;
import android.os.Bundle;

public class GDActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		initControls();
	}

	protected void setContentView() {
	}

	protected void initControls() {
	}

	public void setActionBarContentView(int layoutResID) {
		// Whole window here; greendroid's puts the layout under its action bar.
		setContentView(layoutResID);
	}
}
