/*
 * Robolectric tests for CvHelper requests: submit sends one request with CvHelper.subMitData and
 * waits with Device.until for the first callback outcome. The tests check that refusals and failed
 * requests arrive through onDataError, and that a stored reply is reused only within
 * cacheExpireTm.
 */
package com.weltaria.common.ct;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.weltaria.shouzhuan.Device;

@RunWith(RobolectricTestRunner.class)
public class CvEngineTest {

	/** Submits one request and waits for its outcome: the data map, or the error text. */
	static Object submit(CvHelper h, String extraParams) {
		List<Object> out = new ArrayList<Object>();
		OnCvDataEvent evt = new OnCvDataEvent() {
			public void onDataLoaded(CvHelper cvh) {
				out.add(cvh.getCurrentDataMap());
			}

			public void onDataError(String errMsg) {
				out.add(errMsg);
			}

			public void onDataCanceled() {
				out.add("canceled");
			}

			public void afterFetchData() {
			}
		};
		CvHelper.subMitData(h, Device.app(), 40, 1, extraParams, null, null, evt);
		// The supplier stays null until a callback has added an outcome, so whichever of loaded,
		// error or canceled comes first is returned.
		return Device.until(() -> out.isEmpty() ? null : out.get(0));
	}

	@Test
	public void refusalsAndFailuresReachOnDataError() {
		assertEquals("请先登录", submit(new CvHelper(), "&checklogin=1&reqType=91"));
		// getDataUrl is overridden so the request cannot get a normal reply and must report
		// CvHelper.DEFAULT_ERROR.
		CvHelper nowhere = new CvHelper() {
			@Override
			public String getDataUrl() {
				return "http://127.0.0.1:9/cv";
			}
		};
		assertEquals(CvHelper.DEFAULT_ERROR, submit(nowhere, "&reqType=40"));
	}

	@Test
	public void aCachedReplyIsUsedUntilItExpires() {
		CvHelper h = new CvHelper();
		h.cacheExpireTm = 60000;
		// The first submit stores the reply; the second helper is set up by hand with the same
		// screen id, extra parameters and expiry and must load it without a request.
		submit(h, "&reqType=84");
		CvHelper again = new CvHelper();
		again.init(Device.app(), 40);
		again.extraParams = "&reqType=84";
		again.postData = new java.util.HashMap<String, Object>();
		again.cacheExpireTm = 60000;
		assertTrue(again.tryLoadFromCache());
		assertNotNull(again.getCurrentDataMap().get("itemlist"));
		// With expiry 0 the same stored reply no longer counts.
		again.cacheExpireTm = 0;
		assertFalse(again.tryLoadFromCache());
	}
}
