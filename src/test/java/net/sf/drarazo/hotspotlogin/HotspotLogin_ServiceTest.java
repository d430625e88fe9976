/*
 * Drives the real HotspotLogin_Service through its binder against a PortalStub HTTP server and
 * Robolectric's shadow Wi-Fi, notification and tone services. Each test sets the phone's Wi-Fi
 * connection and the login settings, then starts the service from the activity's Start button or
 * directly. It then idles the main looper with idleUntil until the status or the notification icon
 * reaches the expected state. Setup binds the service and loads one SSID pointed at the portal,
 * and teardown stops both.
 */
package net.sf.drarazo.hotspotlogin;

import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.connectWifi;
import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The watch of the real service on the Wi-Fi stand-in and the portal stand-in, and the
 * branches of the watch that it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLogin_ServiceTest {

	private PortalStub portal;
	private IHotspotLoginService service;

	@Before
	public void bindServiceToThePortal() throws Exception {
		portal = new PortalStub("user", "secret");
		service = HotspotLoginStart.bindRealService();
		// setSettingParams takes a JSON array, so the single SsidParams is wrapped in brackets;
		// its one-second waits keep each watch step well inside the five-second idle limits.
		service.setSettingParams("[" + portal.ssidParams("Hotspot").toJSON(0) + "]");
	}

	/**
	 * Stops the service's watch and shuts the HTTP server, so no polling or open port carries over
	 * into the next test.
	 */
	@After
	public void stop() throws Exception {
		service.stop();
		portal.stop();
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * True only when exactly one notification is posted and its small icon is the given drawable,
	 * so a second or missing notification fails the check too.
	 */
	private static boolean shows(final int icon) {
		List<Notification> shown = notifications();
		return shown.size() == 1 && shown.get(0).getSmallIcon().getResId() == icon;
	}

	@Test
	public void startedFromTheMainScreenItLogsInWithTheForm() throws Exception {
		WifiManager wifi = connectWifi("Hotspot", SupplicantState.COMPLETED);
		HotspotLoginActivity activity = HotspotLoginActivityTest.open().get();
		((EditText) activity.findViewById(R.id.login)).setText("user");
		((EditText) activity.findViewById(R.id.pw)).setText("secret");
		((CheckBox) activity.findViewById(R.id.cbLockWifi)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.cbBeep)).setChecked(true);
		activity.findViewById(R.id.btStart).performClick();

		// Both the status label and the green icon must be reached within 5000 ms of idling;
		// either alone keeps the loop waiting.
		assertTrue(idleUntil(() -> HotspotLoginActivityTest.text(activity, R.id.lbStatus).equals(
				"Status: LOGGED_IN") && shows(R.drawable.hsli_green), 5000));
		// The portal counts only accepted form posts, so one means the form's user and password
		// reached it once.
		assertEquals(1, portal.logins.get());
		// Ticking cbLockWifi is expected to leave exactly one Wi-Fi lock held while logged in, and
		// ticking cbBeep to play one tone.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

		// Stop must release the lock and clear the notification as well as end the service.
		activity.findViewById(R.id.btStop).performClick();
		assertFalse(service.isRunning());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aRefusedLoginShowsRedAndStaysLoggedOut() throws Exception {
		connectWifi("Hotspot", SupplicantState.COMPLETED);
		// With the wrong password the portal answers loggedOutText and adds no session, so the
		// status page keeps showing the login address.
		service.setLoginParams("user", "wrong", false, false, false, -1, false, false, true);
		service.start();
		assertTrue(idleUntil(() -> shows(R.drawable.hsli_red), 5000));
		assertEquals("LOGGED_OUT", service.getCurrentHotspotStatusName());
		assertEquals(0, portal.logins.get());
	}

	@Test
	public void awayFromAConfiguredSsidItScansAndCreatesItsConfiguration() throws Exception {
		WifiManager wifi = connectWifi("Other", SupplicantState.COMPLETED);
		ScanResult other = ShadowScanResult.newInstance("Other", "00:11:22:33:44:55", "", -50, 2412);
		ScanResult hotspot = ShadowScanResult.newInstance("Hotspot", "00:11:22:33:44:66", "", -50, 2412);
		// Hotspot appears twice in the scan results, yet only one configuration is expected, with
		// the SSID in quotes as WifiConfiguration stores it.
		shadowOf(wifi).setScanResults(Arrays.asList(other, hotspot, hotspot));
		service.setLoginParams("user", "secret", false, true, false, 60, false, false, true);
		service.start();

		assertTrue(idleUntil(() -> shows(R.drawable.hsli_yellow), 5000));
		// One more idle lets work posted alongside the yellow icon run before the configured
		// networks are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
		assertEquals(1, configured.size());
		assertEquals("\"Hotspot\"", configured.get(0).SSID);
		assertEquals(configured.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				intent -> WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())));
	}

	@Test
	public void theWaitingIconIsLeftOutWhenHidden() throws Exception {
		connectWifi("Hotspot", SupplicantState.ASSOCIATING);
		service.setLoginParams("user", "secret", false, false, false, -1, true, false, true);
		service.start();
		// ASSOCIATING is not COMPLETED, so the watch stops at CONNECTION_NOT_COMPLETED without
		// asking the portal.
		assertTrue(idleUntil(() -> "CONNECTION_NOT_COMPLETED".equals(service.getCurrentHotspotStatusName()), 5000));
		// assertFalse holds only if no notification appeared during the whole 1500 ms, including
		// idleUntil's final check.
		assertFalse(idleUntil(() -> !notifications().isEmpty(), 1500));
	}
}
