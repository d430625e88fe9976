/*
 * Drives HotspotLoginMonitorActivity, opened from the main screen's menu, against Robolectric's
 * WifiManager shadow and a PortalStub that accepts user and "$ecret". Before each test the real
 * service is bound and given one SSID entry that the portal builds for Hotspot, plus the same
 * login, so the monitor's actions reach that portal. Each action runs off the main thread. press
 * clicks a button, then polls until the output holds the expected text and the button is enabled
 * again, which marks the end of the action.
 */
package net.sf.drarazo.hotspotlogin;

import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.connectWifi;
import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Handler;
import android.util.Pair;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The monitor opened from the main screen's menu, on the Wi-Fi stand-in and the
 * portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginMonitorActivityTest {

	private PortalStub portal;
	private IHotspotLoginService service;
	private HotspotLoginMonitorActivity monitor;
	private ActivityController<HotspotLoginMonitorActivity> controller;

	@Before
	public void openMonitorFromTheMainScreen() throws Exception {
		// The dollar sign in the password must pass through logIn's literal $PW replacement
		// unchanged for the portal to accept it.
		portal = new PortalStub("user", "$ecret");
		service = HotspotLoginStart.bindRealService();
		// The settings JSON is an array of SSID entries, here holding one.
		service.setSettingParams("[" + portal.ssidParams("Hotspot").toJSON(0) + "]");
		service.setLoginParams("user", "$ecret", false, false, false, -1, false, false, true);
		monitor = openMonitor();
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	private HotspotLoginMonitorActivity openMonitor() throws Exception {
		HotspotLoginActivity main = HotspotLoginActivityTest.open().get();
		main.onOptionsItemSelected(new RoboMenuItem().setTitle("Monitor"));
		controller = Robolectric.buildActivity(HotspotLoginMonitorActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		return controller.get();
	}

	/** Presses the button and returns the output once it holds the text and the action has ended. */
	private String press(final int button, final String text) throws Exception {
		monitor.findViewById(button).performClick();
		// The button is enabled again only when the action is over, so the text alone would not be
		// enough to wait for.
		assertTrue(idleUntil(() -> output().contains(text) && monitor.findViewById(button).isEnabled(), 5000));
		return output();
	}

	private String output() {
		return ((TextView) monitor.findViewById(R.id.output)).getText().toString();
	}

	private static WifiManager scan(final String... ssids) {
		// Connecting to an SSID the settings don't hold yields the WifiManager whose scan results
		// are then replaced.
		WifiManager wifi = connectWifi("Other", SupplicantState.COMPLETED);
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412);
			// The WifiSsid is set from the same bytes, so both forms of the SSID agree.
			result.setWifiSsid(WifiSsid.fromBytes(ssid.getBytes()));
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
		return wifi;
	}

	private static int configure(final WifiManager wifi, final String ssid) {
		WifiConfiguration conf = new WifiConfiguration();
		// Configured SSIDs are kept in double quotes, as the service's createConfigForSsids also
		// writes them.
		conf.SSID = '"' + ssid + '"';
		return wifi.addNetwork(conf);
	}

	@Test
	public void scanListsTheScanResults() throws Exception {
		scan("Hotspot", "Neighbour");
		String output = press(R.id.btScan, "SSID: \"Neighbour\"");
		assertTrue(output.contains("SCANLIST true") && output.contains("SSID: \"Hotspot\""));
	}

	@Test
	public void statusSetsTheLabelAndEndsInAStatusLine() throws Exception {
		connectWifi("Hotspot", SupplicantState.COMPLETED);
		assertTrue(press(R.id.btStatus, "HTTP-RESPONSE").contains("STATUS: o"));
		assertEquals(HotspotUtilities.HotspotStatus.LOGGED_OUT.toString(), ((TextView) monitor.findViewById(
				R.id.lbStatus)).getText().toString());
	}

	@Test
	public void connectEnablesTheConfiguredNetworkOfAScannedSsid() throws Exception {
		WifiManager wifi = scan("Neighbour", "Hotspot");
		// Neighbour is both scanned and configured first, so an enabled Hotspot id shows that
		// Connect picked the scanned SSID that the settings hold, not the first configured one.
		configure(wifi, "Neighbour");
		int hotspot = configure(wifi, "Hotspot");
		press(R.id.btConnect, "ENABLING");
		assertEquals(new Pair<>(hotspot, true), shadowOf(wifi).getLastEnabledNetwork());
	}

	@Test
	public void disconnectDisablesTheConnectedNetwork() throws Exception {
		WifiManager wifi = connectWifi("Hotspot", SupplicantState.COMPLETED);
		wifi.enableNetwork(configure(wifi, "Hotspot"), true);
		assertTrue(press(R.id.btDisconnect, "DISABLENETWORK").contains("DISABLENETWORK: true"));
	}

	@Test
	public void loginPostsTheFormsLoginAndPasswordToThePortal() throws Exception {
		assertTrue(press(R.id.btLogin, "RESPONSE").contains("LoggedInText found"));
		assertEquals(1, portal.logins.get());

		// With a wrong password the portal answers with LoggedOutText, and its login count stays
		// at one.
		service.setLoginParams("user", "wrong", false, false, false, -1, false, false, true);
		monitor = openMonitor();
		assertTrue(press(R.id.btLogin, "RESPONSE").contains("LoggedOutText found"));
		assertEquals(1, portal.logins.get());
	}

	@Test
	public void logoutEndsThePortalSession() throws Exception {
		press(R.id.btLogin, "RESPONSE");
		assertEquals(1, portal.sessions.size());
		press(R.id.btLogout, "Goodbye");
		assertTrue(portal.sessions.isEmpty());
	}

	@Test
	public void exitEndsTheWorkerThread() throws Exception {
		// Reflection reaches the handler of the monitor's worker looper to get that looper's
		// thread.
		Field execHandler = HotspotLoginMonitorActivity.class.getDeclaredField("execHandler");
		execHandler.setAccessible(true);
		Thread worker = ((Handler) execHandler.get(monitor)).getLooper().getThread();
		monitor.findViewById(R.id.btExit).performClick();
		assertTrue(monitor.isFinishing());
		controller.pause().stop().destroy();
		// Destroying the monitor has to end the worker; join waits up to 5 seconds before the
		// check.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
