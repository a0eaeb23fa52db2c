package com.weltaria.shouzhuan;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.weltaria.common.UserApp;
import com.weltaria.common.net.NetUserApp;
import com.weltaria.shouzhuan.serves.IndexAct;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startSignsTheDeviceInAndOpensTheMainScreen() {
		UserApp.setLastVer(Device.app());
		Robolectric.buildActivity(StartAct.class).setup();
		Intent main = Device.nextStarted();
		assertEquals(MainActGroup.class.getName(), main.getComponent().getClassName());
		assertTrue(NetUserApp.curApp_2().isLoggedIn());
		assertEquals("LOGIN_BY_CLIENT", NetUserApp.curApp_2().getUserProps().get("LOGINPWD"));

		MainActGroup group = Device.start(main);
		LinearLayout container = group.container;
		assertEquals(1, container.getChildCount());
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof IndexAct);
	}
}
