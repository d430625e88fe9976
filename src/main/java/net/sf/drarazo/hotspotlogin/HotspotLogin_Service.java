/*
 * The background service behind IHotspotLoginService. It keeps the main screen's form in PREFS_NAME
 * and the settings JSON in SETTINGPREFS_NAME. Once started, a watch thread takes the hotspot status
 * again and again, logs in on a configured SSID whose status check shows the portal, scans and
 * creates configurations while no configured SSID is connected, and shows its state in a
 * notification, until stop().
 */
package net.sf.drarazo.hotspotlogin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import net.sf.drarazo.hotspotlogin.HotspotUtilities.HotspotStatus;

import java.util.List;

/**
 * Binder calls arrive on binder threads while the watch runs on its own thread. startWatch,
 * stopWatch and showState synchronize on the service, and currentStatus and watchThread are
 * volatile for these cross-thread reads.
 */
public class HotspotLogin_Service extends Service {

	private static final String TAG = "HSLI.service";
	private static final int NOTIFICATION_ID = 1;

	private SharedPreferences prefs;
	private SharedPreferences settingPrefs;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;
	private NotificationManager notificationManager;
	private WifiManager.WifiLock wifiLock;
	private ToneGenerator toneGenerator;

	private Params params;
	/**
	 * Written by the watch and read by getCurrentHotspotStatusName; it stays UNKNOWN until the
	 * first pass sets it.
	 */
	private volatile HotspotStatus currentStatus = HotspotStatus.UNKNOWN;

	/**
	 * As in the activity's update thread, the identity of this thread is the watch's run signal.
	 */
	private volatile Thread watchThread;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences(HotspotLoginActivity.PREFS_NAME, MODE_PRIVATE);
		settingPrefs = getSharedPreferences(HotspotLoginActivity.SETTINGPREFS_NAME, MODE_PRIVATE);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	private final IHotspotLoginService.Stub binder = new IHotspotLoginService.Stub() {

		public void setLoginParams(String login, String pw, boolean wifiLock, boolean autoCreateConfigForSSID,
				boolean beep, int scanIntervallSeconds, boolean hideWaitingIcon, boolean autostartService,
				boolean enableLogCat) {
			// commit writes synchronously, so a get right after this call, or a following
			// startWatch, sees the new values.
			prefs.edit().putString("login", login).putString("pw", pw).putBoolean("wifiLock", wifiLock)
					.putBoolean("autoCreateConfigForSSID", autoCreateConfigForSSID).putBoolean("beep", beep)
					.putInt("scanIntervallSeconds", scanIntervallSeconds).putBoolean("hideWaitingIcon",
							hideWaitingIcon).putBoolean("autostartService", autostartService).putBoolean(
							"enableLogCat", enableLogCat).commit();
			// Takes effect at once for every Log call in the process, the running watch's
			// included.
			Log.logEnabled = enableLogCat;
		}

		public void setSettingParams(String jsonParams) {
			settingPrefs.edit().putString("jsonParams", jsonParams).commit();
		}

		public void start() throws RemoteException {
			startWatch();
		}

		public void stop() {
			stopWatch();
		}

		public boolean isRunning() {
			// Turns false as soon as stop clears the field, even while the ending watch is still
			// finishing its last pass.
			return watchThread != null;
		}

		public String getCurrentHotspotStatusName() {
			return currentStatus.name();
		}

		public String getLogin() {
			return prefs.getString("login", "");
		}

		public String getEncryptedPW() throws RemoteException {
			try {
				// The password leaves the service as hex from SimpleCrypto under TRANSMIT_SEED,
				// while the login is returned as plain text.
				return SimpleCrypto.encrypt(HotspotLoginActivity.TRANSMIT_SEED, prefs.getString("pw", ""));
			} catch (Exception e) {
				throw new RemoteException(e.getMessage());
			}
		}

		public boolean getWifiLockEnabled() {
			return prefs.getBoolean("wifiLock", false);
		}

		public boolean getAutoCreateConfigForSSID() {
			return prefs.getBoolean("autoCreateConfigForSSID", false);
		}

		public boolean getBeepEnabled() {
			return prefs.getBoolean("beep", false);
		}

		public int getScanIntervallSeconds() {
			// Gives -1 when nothing was set; the watch takes any value of zero or below as no
			// scanning.
			return prefs.getInt("scanIntervallSeconds", -1);
		}

		public boolean getHideWaitingIcon() {
			return prefs.getBoolean("hideWaitingIcon", false);
		}

		public boolean getAutostartService() {
			return prefs.getBoolean("autostartService", false);
		}

		public boolean getEnableLogCat() {
			return prefs.getBoolean("enableLogCat", false);
		}

		/**
		 * The stored JSON, or the default Params' JSON when none is stored.
		 */
		public String getJsonParams() throws RemoteException {
			try {
				String jsonParams = settingPrefs.getString("jsonParams", null);
				return (jsonParams != null) ? jsonParams : new Params().toJSON(0);
			} catch (Exception e) {
				throw new RemoteException(e.getMessage());
			}
		}
	};

	/**
	 * Loads the stored settings and begins the watch; does nothing while it runs.
	 */
	private synchronized void startWatch() throws RemoteException {
		if (watchThread == null) {
			// Settings are re-read only here, so JSON stored while the watch runs takes effect
			// after a stop and a new start.
			params = new Params();
			try {
				params.fromJSON(binder.getJsonParams());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			if (binder.getWifiLockEnabled()) {
				// The lock is made only when the option is on; stopWatch releases it and clears
				// the field.
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				wifiLock.acquire();
			}
			watchThread = new Thread(null, watchTask, "HotspotLogin_Service.watch");
			watchThread.start();
			Toast.makeText(this, R.string.hsli_svc_started, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clearing watchThread ends the watch, and the notify cuts its wait short. The lock and the
	 * notification go at once.
	 */
	private synchronized void stopWatch() {
		Thread thr = watchThread;
		if (thr != null) {
			// Clearing before the notify matters: the watch re-checks watchThread inside this same
			// monitor before it waits, so either it sees null and skips the wait, or it is already
			// waiting and the notify wakes it.
			watchThread = null;
			synchronized (thr) {
				thr.notify();
			}
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
			// showState synchronizes on the service like this method, so once watchThread is null
			// the ending watch cannot post the notification again.
			notificationManager.cancel(NOTIFICATION_ID);
			Toast.makeText(this, R.string.hsli_svc_stopped, Toast.LENGTH_SHORT).show();
		}
	}

	private final Runnable watchTask = new Runnable() {
		public void run() {
			Log.i(TAG, "watch is running");
			// Each watch compares itself with watchThread, so an old watch still finishing after a
			// stop and a new start sees another thread and ends.
			final Thread thr = Thread.currentThread();
			// Zero makes the first NO_WIFI_INFO or WRONG_SSID pass scan at once, since the elapsed
			// time then counts from the epoch.
			long lastScan = 0;
			while (watchThread == thr) {
				long waitSeconds;
				try {
					currentStatus = HotspotUtilities.getHotspotStatus(params, wifiManager, connectivityManager);
					Log.i(TAG, "status " + currentStatus.name());
					switch (currentStatus) {
					case NO_WIFI_INFO:
					case WRONG_SSID:
						// Seconds become milliseconds: 300 gives 300000, so a scan starts once
						// five minutes have passed since the last one. The default -1 gives a
						// negative value and no scans.
						long scanIntervall = binder.getScanIntervallSeconds() * 1000L;
						if (scanIntervall > 0 && System.currentTimeMillis() - lastScan >= scanIntervall) {
							lastScan = System.currentTimeMillis();
							Log.i(TAG, "startScan " + wifiManager.startScan());
						}
						if (binder.getAutoCreateConfigForSSID()) {
							createConfigForSsids();
						}
						showState(thr, R.drawable.hsli_yellow);
						waitSeconds = params.getNumWaitForSsidPollIntervall(60);
						break;
					case CONNECTION_NOT_COMPLETED:
						showState(thr, R.drawable.hsli_yellow);
						waitSeconds = params.getNumShortWait(5);
						break;
					case LOGGED_OUT:
						waitSeconds = logIn(thr);
						break;
					case LOGGED_IN:
						showState(thr, R.drawable.hsli_green);
						waitSeconds = params.getNumInternetPollIntervall(60);
						break;
					default:
						showState(thr, R.drawable.hsli_red);
						waitSeconds = params.getNumMediumWait(15);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					showState(thr, R.drawable.hsli_red);
					waitSeconds = params.getNumMediumWait(15);
				}
				try {
					synchronized (thr) {
						if (watchThread == thr) {
							// wait takes milliseconds, so 60 seconds waits 60000 ms; a wait of
							// zero seconds calls wait(0), which lasts until stop() notifies.
							thr.wait(waitSeconds * 1000);
						}
					}
				} catch (InterruptedException e) {
					// An interrupt only ends the wait early; the loop condition decides whether
					// the watch goes on.
					Log.e(TAG, e.getMessage(), e);
				}
			}
			Log.i(TAG, "watch finished");
		}
	};

	/**
	 * Logs in as the monitor's Login does and returns the seconds to wait before the next check.
	 */
	private long logIn(final Thread thr) throws Exception {
		String response = HotspotUtilities.logIn(params, binder.getLogin(), prefs.getString("pw", ""));
		// The reply is matched by substring, so the logged-in text only has to appear somewhere in
		// the page.
		if (response.indexOf(params.getLoggedInText()) != -1) {
			Log.i(TAG, "logged in");
			currentStatus = HotspotStatus.LOGGED_IN;
			if (binder.getBeepEnabled()) {
				// Created on the first successful login with beep on, then reused for every later
				// beep.
				if (toneGenerator == null) {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				}
				toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
			showState(thr, R.drawable.hsli_green);
			return params.getNumInternetPollIntervall(60);
		}
		// Red is shown before the reason is known, and currentStatus stays LOGGED_OUT.
		showState(thr, R.drawable.hsli_red);
		// A reply with the logged-out text means the portal refused the credentials, so the retry
		// waits the long time; any other reply waits the medium time.
		if (response.indexOf(params.getLoggedOutText()) != -1) {
			Log.i(TAG, "login refused");
			return params.getNumLongWait(60);
		}
		return params.getNumMediumWait(15);
	}

	/**
	 * Adds and enables an open configuration for each scanned SSID that params holds and no
	 * configured network has.
	 */
	private void createConfigForSsids() {
		List<ScanResult> srList = wifiManager.getScanResults();
		List<WifiConfiguration> confNets = wifiManager.getConfiguredNetworks();
		// Without the configured list there is nothing to compare against, so nothing is created.
		if (confNets == null) return;
		for (ScanResult sr : srList) {
			boolean configured = false;
			for (WifiConfiguration confNet : confNets) {
				// Configured SSIDs are stored in double quotes, so the bare scanned SSID is quoted
				// before it is compared.
				configured |= ('\"' + sr.SSID + '\"').equals(confNet.SSID);
			}
			if (params.hasSsid(sr.SSID) && !configured) {
				WifiConfiguration conf = new WifiConfiguration();
				conf.SSID = '\"' + sr.SSID + '\"';
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				int networkId = wifiManager.addNetwork(conf);
				Log.i(TAG, "created configuration " + networkId + " for " + conf.SSID);
				// Passing false leaves the other configured networks enabled.
				wifiManager.enableNetwork(networkId, false);
				// Adding the new configuration to the list makes a second scan result with the
				// same SSID, such as another access point named Hotspot, count as configured, so
				// no duplicate is created.
				confNets.add(conf);
			}
		}
	}

	/**
	 * Shows the icon with the current status while thr is the watch; the waiting icon is left
	 * out when hideWaitingIcon is on.
	 */
	private synchronized void showState(final Thread thr, final int icon) {
		// Posting only for the current watch keeps an ended watch from showing its state after
		// stopWatch cancelled the notification.
		if (watchThread == thr) {
			if (icon == R.drawable.hsli_yellow && prefs.getBoolean("hideWaitingIcon", false)) {
				notificationManager.cancel(NOTIFICATION_ID);
			} else {
				// The ongoing notification keeps the same ID, so each call replaces the previous
				// icon and label.
				notificationManager.notify(NOTIFICATION_ID, new Notification.Builder(this).setSmallIcon(icon)
						.setContentTitle(getText(R.string.hsli_svc_name)).setContentText(currentStatus.toString())
						.setOngoing(true).build());
			}
		}
	}
}
