/*
 * Checks HotspotUtilities and Params against a PortalStub HTTP server and Robolectric's shadow
 * WifiManager. getHotspotStatus is driven through each of its outcomes in turn, with logIn in
 * between to open a portal session. Further tests cover SSID matching against the quoted form
 * WifiInfo reports, and literal placeholder replacement.
 */
package net.sf.drarazo.hotspotlogin;

import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.connectWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import net.sf.drarazo.hotspotlogin.HotspotUtilities.HotspotStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the monitor's actions and the service's watch rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotUtilitiesTest {

	@Test
	public void statusDecisionTakesTheStatusActionsBranchesInItsOrder() throws Exception {
		PortalStub portal = new PortalStub("user", "secret");
		Params params = new Params();
		params.fromJSON("[" + portal.ssidParams("Hotspot").toJSON(0) + "]");
		try {
			// An unconfigured SSID gives WRONG_SSID even with a completed connection, and a
			// configured one still associating gives CONNECTION_NOT_COMPLETED.
			assertEquals(HotspotStatus.WRONG_SSID, status(params, connectWifi("Other", SupplicantState.COMPLETED)));
			assertEquals(HotspotStatus.CONNECTION_NOT_COMPLETED, status(params, connectWifi("Hotspot",
					SupplicantState.ASSOCIATING)));
			WifiManager wifi = connectWifi("Hotspot", SupplicantState.COMPLETED);
			assertEquals(HotspotStatus.LOGGED_OUT, status(params, wifi));
			assertTrue(HotspotUtilities.logIn(params, "user", "secret").contains(params.getLoggedInText()));
			assertEquals(HotspotStatus.LOGGED_IN, status(params, wifi));
			// Both markers in the answer: the succeeded one is checked first.
			params.setStatusCheckFailedResponse("online");
			assertEquals(HotspotStatus.LOGGED_IN, status(params, wifi));
			// With neither marker in the page, the status falls through to UNKNOWN.
			params.setStatusCheckSucceededResponse("nowhere");
			params.setStatusCheckFailedResponse("nowhere");
			assertEquals(HotspotStatus.UNKNOWN, status(params, wifi));
		} finally {
			portal.stop();
		}
	}

	private static HotspotStatus status(final Params params, final WifiManager wifi) throws Exception {
		return HotspotUtilities.getHotspotStatus(params, wifi, null);
	}

	@Test
	public void paramsFindAConfiguredSsidInTheQuotedFormOfWifiInfo() {
		Params params = new Params();
		// Default Params already hold Telekom, matched both with and without the quotes WifiInfo
		// puts round an SSID.
		assertTrue(params.hasSsid("\"Telekom\"") && params.hasSsid("Telekom"));
		assertFalse(params.hasSsid("\"Other\""));
		params.setCurrentSsid("\"Telekom_ICE\"");
		assertEquals("Telekom_ICE", params.getSSID());
	}

	@Test
	public void replaceAllFixReplacesEveryOccurrenceLiterally() {
		// Unlike String.replaceAll, "$1" and the backslash in the replacement stay literal, and
		// both $LOGIN occurrences are replaced.
		assertEquals("u=a$1\\&v=a$1\\", HotspotUtilities.replaceAllFix("u=$LOGIN&v=$LOGIN", "$LOGIN", "a$1\\"));
	}
}
