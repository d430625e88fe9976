/*
 * Sends two Wi-Fi broadcasts to the application and checks that the receiver declared in the
 * manifest writes each of them to LogCat under HSLI.broadcast, read back through ShadowLog.
 */
package net.sf.drarazo.hotspotlogin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The receiver that the manifest registers logs the Wi-Fi broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginBroadcastReceiverTest {

	@Test
	public void theManifestsReceiverLogsWifiBroadcasts() {
		// Log forwards only while this shared static flag is set, and setLoginParams in other
		// tests can leave it off.
		Log.logEnabled = true;
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(
				WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The broadcasts are delivered on the main looper, so it is run before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("HSLI.broadcast").stream().anyMatch(log -> log.msg.equals(
				"newState=COMPLETED")));
		assertTrue(ShadowLog.getLogsForTag("HSLI.broadcast").stream().anyMatch(log -> log.msg.equals(
				"SCAN_RESULTS_AVAILABLE_ACTION")));
	}
}
