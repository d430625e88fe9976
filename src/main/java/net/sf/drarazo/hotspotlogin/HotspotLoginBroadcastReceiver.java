/*
 * Logs the action of each broadcast it receives. For Wi-Fi supplicant state changes it also logs
 * the extras' keys and the new state. Scan-result broadcasts get one extra log line, and no other
 * action is taken.
 */
package net.sf.drarazo.hotspotlogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

public class HotspotLoginBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "HSLI.broadcast";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i(TAG, intent.getAction());

		if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

			// The new supplicant state is read from WifiManager.EXTRA_NEW_STATE.
			SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

			Log.e(TAG, "SUPPLICANT_CONNECTION_CHANGE_ACTION arrived extras: " + intent.getExtras().keySet());
			Log.e(TAG, "newState=" + newState);

			if (newState == SupplicantState.COMPLETED) {
			}

		} else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

			Log.e(TAG, "SCAN_RESULTS_AVAILABLE_ACTION");

		}
	}

}
