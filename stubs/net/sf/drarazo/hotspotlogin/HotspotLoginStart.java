/*
 * The app's start under its host, Robolectric, which stands in for the phone: it creates the real
 * HotspotLogin_Service and hands its binder to bindService (the host's part), launches
 * HotspotLoginActivity, lets its one-second poll run a few seconds while idling the main looper,
 * and prints the main screen. Run it with: mvn -q test -Dtest=HotspotLoginStart
 */
package net.sf.drarazo.hotspotlogin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HotspotLoginStart {

	/**
	 * Creates the real service and hands its binder to every bindService of the app.
	 */
	public static IHotspotLoginService bindRealService() {
		HotspotLogin_Service service = Robolectric.setupService(HotspotLogin_Service.class);
		IHotspotLoginService binder = IHotspotLoginService.Stub.asInterface(service.onBind(null));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, HotspotLogin_Service.class), binder.asBinder());
		return binder;
	}

	/**
	 * Sets the phone's Wi-Fi connection (network id 0) and returns its WifiManager.
	 */
	public static WifiManager connectWifi(final String ssid, final SupplicantState state) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setSupplicantState(state);
		shadowOf(info).setNetworkId(0);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		return wifi;
	}

	/**
	 * Idles the main looper until done says so or the milliseconds have passed; returns done's last
	 * answer.
	 */
	public static boolean idleUntil(final Callable<Boolean> done, final long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return true;
			}
		}
		return done.call();
	}

	@Test
	public void start() throws Exception {
		bindRealService();
		HotspotLoginActivity activity = Robolectric.buildActivity(HotspotLoginActivity.class).setup().get();
		idleUntil(() -> false, 3000);
		System.out.println(((TextView) activity.findViewById(R.id.lbStatus)).getText());
		for (int id : new int[] { R.id.login, R.id.pw, R.id.cbLockWifi, R.id.cbCreateSSID, R.id.cbBeep,
				R.id.cbHideIcon, R.id.cbAutostartService, R.id.cbEnableLogCat }) {
			TextView view = (TextView) activity.findViewById(id);
			System.out.println(activity.getResources().getResourceEntryName(id) + (view.isEnabled() ? "" : " (disabled)")
					+ ": " + (view instanceof CheckBox ? ((CheckBox) view).isChecked() : view.getText()));
		}
		Spinner spinner = (Spinner) activity.findViewById(R.id.spScanIntervall);
		System.out.println("spScanIntervall: " + spinner.getSelectedItem());
	}
}
