/*
 * Robolectric tests that queue q and am objects into an s, then pass bn objects to it and check
 * what each bn holds, with and without an Android id.
 */
package u.aly;

import static org.junit.Assert.*;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.weltaria.shouzhuan.Device;

@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

	@Test
	public void queuedItemsGoOutWithTheDeviceIdAndTheHeadersAreReused() {
		String deviceId = Settings.Secure.getString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID);
		s collector = new s(Device.app());
		q first = new q("launch"), second = new q("share");
		collector.a(first);
		collector.a(second);
		collector.a(new am("session-1"));
		// b() must count all three queued objects, the am included.
		assertEquals(3, collector.b());

		bn envelope = new bn();
		collector.a(envelope);
		assertEquals(2, envelope.items.size());
		assertSame(first, envelope.items.get(0));
		assertEquals(deviceId, envelope.imeis.get(1));
		assertNull("the pending item waits for an empty queue", envelope.pending);
		assertEquals(0, collector.b());
		assertEquals("weltaria-analytics", envelope.app.appkey);
		assertEquals("weltaria", envelope.app.channel);
		assertEquals("2.3", envelope.app.versionName);
		assertEquals(23, envelope.app.versionCode);
		assertEquals("weltaria", envelope.channel.second);
		assertNotNull(envelope.device.resolution);

		am session = new am("session-2");
		collector.a(session);
		bn next = new bn();
		collector.a(next);
		// Once the queue was emptied, the next am is the pending one, and the header objects are
		// the same instances as before.
		assertSame(session, next.pending);
		assertTrue(next.items.isEmpty());
		assertSame(envelope.app, next.app);
		assertSame(envelope.device, next.device);
		assertSame(envelope.network, next.network);
	}

	@Test
	public void withoutADeviceIdNothingIsWritten() {
		// Clearing the id holds for this test only, since TestWeShareApp sets a new random one for
		// each.
		Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		s collector = new s(Device.app());
		collector.a(new q("launch"));
		collector.a(new am("session"));
		bn envelope = new bn();
		collector.a(envelope);
		assertTrue(envelope.items.isEmpty());
		assertNull(envelope.pending);
		assertNull(envelope.app);
		// Both queued objects stay counted.
		assertEquals(2, collector.b());
	}
}
