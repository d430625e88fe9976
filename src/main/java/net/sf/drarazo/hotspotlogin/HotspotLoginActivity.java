/*
 * Shows and edits the hotspot login settings held by a bound IHotspotLoginService, and starts and
 * stops that service. A background thread polls the service once a second and posts messages to a
 * UIHandler on the main thread. Those messages update the status line and, once the service is
 * bound, load its values into the form. The form's values and jsonParams go back to the service on
 * stop or on Start. The Settings and Monitor screens are opened only after polling stops and the
 * service is unbound, and onResume binds and polls again.
 */
package net.sf.drarazo.hotspotlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class HotspotLoginActivity extends Activity {

	private final static String TAG = "HSLI.gui";

	public static final int SPLASH_SCREEN = 1;
	public static final String VERSION = "0.1.5";

	public static final String PREFS_NAME = "HotspotLoginPrefs";
	public static final String SETTINGPREFS_NAME = "HotspotLoginSettings3Prefs";

	/**
	 * Message codes for UIHandler: a status text update, and a request to load the form from the
	 * service.
	 */
	private static final int MSG_SETSTATUS = 1;
	private static final int MSG_RESTOREVALUES = 2;

	public static final String EXTRA_SETTINGS = "net.sf.drarazo.extra.SETTINGS";

	public static final String EXTRA_LOGIN = "net.sf.drarazo.extra.LOGIN";
	public static final String EXTRA_PW = "net.sf.drarazo.extra.PW";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is created on the main thread, so the messages it gets from the update
		// thread run there.
		uiHandler = new UIHandler();

		setContentView(R.layout.hotspot_login);

		mStatus = (TextView) findViewById(R.id.lbStatus);

		mLogin = (EditText) findViewById(R.id.login);
		mPW = (EditText) findViewById(R.id.pw);

		mLockWifi = (CheckBox) findViewById(R.id.cbLockWifi);
		mCreateSSID = (CheckBox) findViewById(R.id.cbCreateSSID);
		mBeep = (CheckBox) findViewById(R.id.cbBeep);
		mScanIntervall = (Spinner) findViewById(R.id.spScanIntervall);
		mHideWaitingIcon = (CheckBox) findViewById(R.id.cbHideIcon);
		mAutostartService = (CheckBox) findViewById(R.id.cbAutostartService);
		mEnableLogCat = (CheckBox) findViewById(R.id.cbEnableLogCat);

		// The controls stay disabled until restoreValues fills them. Until then valuesRestored is
		// false, so saveValues and saveSettings do nothing and empty fields never overwrite the
		// service's values.
		serviceBound = false;
		valuesRestored = false;
		initializationPhase = true;

		mLogin.setEnabled(false);
		mPW.setEnabled(false);
		mLockWifi.setEnabled(false);
		mCreateSSID.setEnabled(false);
		mBeep.setEnabled(false);
		mScanIntervall.setEnabled(false);
		mHideWaitingIcon.setEnabled(false);
		mAutostartService.setEnabled(false);
		mEnableLogCat.setEnabled(false);

		mStatus.setText("Status: unknown");

		btStart = (Button) findViewById(R.id.btStart);
		btStop = (Button) findViewById(R.id.btStop);

		btStart.setOnClickListener(StartServiceListener);
		btStop.setOnClickListener(StopServiceListener);

		// Binding is asynchronous, so the update thread polls until the connection sets
		// mHotspotLoginService and then requests the restore.
		bindHsliService();
		startUpdateThread();

		SimplePersistence perst = new SimplePersistence(this, "HSLI");
		String version = perst.getString("version", "0");

		// The splash shows whenever the stored version differs: a fresh install stores nothing and
		// gets "0", which is not "0.1.5".
		if (!VERSION.equals(version)) {
			showDialog(SPLASH_SCREEN);
		}
	}

	private void startUpdateThread() {
		// onCreate and onResume both call this, so the lock and the null check keep it to one
		// polling thread.
		synchronized (this) {
			if (updateThread == null) {
				updateThread = new Thread(null, mUpdateTask, "HotspotLoginActivity.UpdateTask");
				updateThread.start();
			}
		}
	}

	/**
	 * Clearing updateThread ends the loop, because the thread only runs while updateThread is
	 * itself. The notify cuts its one-second wait short.
	 */
	private void stopUpdateThread() {
		synchronized (this) {
			if (updateThread != null) {

				synchronized (updateThread) {
					updateThread.notify();
				}

				updateThread = null;
			}
		}
	}

	private void unbindHsliService() {
		// serviceBound stops a second bind or unbind when lifecycle calls repeat. Nulling the
		// service makes pollers and savers skip it at once.
		if (serviceBound) {
			try {
				Log.i(TAG, "unbindHsliService-UNBIND");
				unbindService(mHotspotLoginServiceConnection);
				serviceBound = false;
				mHotspotLoginService = null;
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			}
		}
	}

	private void bindHsliService() {
		if (!serviceBound) {
			// start Service
			try {
				Log.i(TAG, "BIND Service");
				bindService(new Intent(IHotspotLoginService.class.getName()).setPackage(getPackageName()), mHotspotLoginServiceConnection,
						Context.BIND_AUTO_CREATE);
				serviceBound = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add("Release Notes");
		menu.add("Settings");
		menu.add("Monitor");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;

		if (item.getTitle().equals("Release Notes")) {
			showDialog(SPLASH_SCREEN);
		} else if (item.getTitle().equals("Settings")) {
			// Settings needs a bound service, otherwise the menu reports it unhandled. Polling
			// stops and the service is unbound before launch, and the result comes back with
			// request code 1.
			IHotspotLoginService hls = mHotspotLoginService;
			if (hls == null) {
				result = false; // menu not working
			} else {
				stopUpdateThread();
				Intent intent = new Intent(this, HotspotLoginSettingsActivity.class).putExtra(EXTRA_SETTINGS,
						jsonParams);
				unbindHsliService();
				startActivityForResult(intent, 1);
			}
		} else if (item.getTitle().equals("Monitor")) {
			stopUpdateThread();
			unbindHsliService();
			Intent intent = new Intent(this, HotspotLoginMonitorActivity.class)
			.putExtra(EXTRA_SETTINGS, jsonParams)
			.putExtra(EXTRA_LOGIN, mLogin.getText().toString())
			.putExtra(EXTRA_PW, mPW.getText().toString());
				
			startActivity(intent);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK replaces jsonParams. The new value reaches the service on the next
		// saveSettings.
		if (resultCode == RESULT_OK) {
			jsonParams = data.getStringExtra(EXTRA_SETTINGS);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Binds again after Settings or Monitor unbound the service.
		bindHsliService();
		startUpdateThread();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Order matters: the values are pushed while the service is still bound, and unbinding
		// first would null it and skip both saves.
		stopUpdateThread();
		saveValues();
		saveSettings();
		unbindHsliService();
	}

	private void saveSettings() {
		if (valuesRestored) {
			IHotspotLoginService hls = mHotspotLoginService;

			if (hls != null) {
				try {
					if (jsonParams != null) {
						hls.setSettingParams(jsonParams);
					}
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}

	}

	private void saveValues() {

		if (valuesRestored) {
			IHotspotLoginService hls = mHotspotLoginService;

			if (hls != null) {
				try {
					hls.setLoginParams(mLogin.getText().toString(), mPW.getText().toString(), mLockWifi.isChecked(),
							mCreateSSID.isChecked(), mBeep.isChecked(), getScanIntervallSeconds(), mHideWaitingIcon
									.isChecked(), mAutostartService.isChecked(), mEnableLogCat.isChecked());
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Maps the spinner position to seconds by index into scanIntervallSeconds. No selection (-1)
	 * falls back to index 0.
	 */
	private int getScanIntervallSeconds() {
		int intervallId = mScanIntervall.getSelectedItemPosition();
		if (intervallId == -1) {
			intervallId = 0;
		}
		return scanIntervallSeconds[intervallId];
	}

	/**
	 * Returns the last index whose seconds do not exceed the value. The array ascends, so that is
	 * the largest such index. For 400, the values 60, 120 and 300 match and the result is 3; for
	 * 30, none match and the result is 0.
	 */
	private int getScanIntervallPosition(final int seconds) {
		int result = 0;

		for (int i = 1; i < scanIntervallSeconds.length; i++) {
			if (scanIntervallSeconds[i] <= seconds) {
				result = i;
			}
		}
		return result;
	}

	Button.OnClickListener ExitListener = new Button.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	Button.OnClickListener StartServiceListener = new Button.OnClickListener() {
		public void onClick(View v) {
			try {
				IHotspotLoginService hsliSvc = mHotspotLoginService;
				if (hsliSvc == null) {
					Toast.makeText(HotspotLoginActivity.this, "Hotspot Login Service not found", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The service gets the current form first. startService keeps it alive apart
					// from this binding, and then start() is called on it.
					saveValues();
					saveSettings();
					startService(new Intent(HotspotLoginActivity.this, HotspotLogin_Service.class));
					hsliSvc.start();
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
				Toast.makeText(HotspotLoginActivity.this, "Start Service failed: " + e.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	Button.OnClickListener StopServiceListener = new Button.OnClickListener() {
		public void onClick(View v) {
			try {
				IHotspotLoginService hsliSvc = mHotspotLoginService;
				if (hsliSvc == null) {
					Toast.makeText(HotspotLoginActivity.this, "Hotspot Login Service not found", Toast.LENGTH_SHORT)
							.show();
				} else {
					// The service is stopped through its interface before stopService lets it end.
					hsliSvc.stop();
					stopService(new Intent(HotspotLoginActivity.this, HotspotLogin_Service.class));
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
				Toast.makeText(HotspotLoginActivity.this, "Stop Service failed: " + e.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private ServiceConnection mHotspotLoginServiceConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			Log.i(TAG, "BIND.onSvcConn");
			// The connection callbacks are the only code that sets this field. Readers copy it
			// into a local variable because the update thread reads it at the same time.
			mHotspotLoginService = IHotspotLoginService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(final ComponentName className) {
			Log.i(TAG, "BIND.onSvcDisconn");
			mHotspotLoginService = null;
		}

	};

	Button btStart;
	Button btStop;

	private TextView mStatus;
	private EditText mLogin;
	private EditText mPW;
	private CheckBox mLockWifi;
	private CheckBox mCreateSSID;
	private CheckBox mBeep;
	private Spinner mScanIntervall;
	private CheckBox mHideWaitingIcon;
	private CheckBox mAutostartService;

	private CheckBox mEnableLogCat;

	private IHotspotLoginService mHotspotLoginService;
	boolean serviceBound;

	private UIHandler uiHandler;
	private String jsonParams;

	private boolean valuesRestored;
	/**
	 * Autostart is allowed only on the first restore in this activity instance.
	 */
	private boolean initializationPhase;

	/**
	 * The identity of this thread is the stop signal checked by mUpdateTask.
	 */
	private Thread updateThread;

	/**
	 * Intervals in seconds, in ascending order, indexed by spinner position. Index 0 holds -1.
	 */
	private int[] scanIntervallSeconds = new int[] { -1, 60, 120, 300, 600, 1800 };

	class UIHandler extends Handler {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_SETSTATUS:
				String st = (String) msg.obj;
				mStatus.setText(st);
				break;
			case MSG_RESTOREVALUES:
				restoreValues();
				
				// Logging follows the restored checkbox.
				Log.logEnabled = mEnableLogCat.isChecked();
				
				if (mAutostartService.isChecked() && initializationPhase) {
					initializationPhase = false;
					// The listener does not read its View, so null is passed.
					StartServiceListener.onClick(null);
				}
				break;
			}
		}

		public void setStatus(final String st) {
			Message msg = Message.obtain(this, MSG_SETSTATUS, st);
			this.sendMessage(msg);
		}

		public void restValues() {
			Message msg = Message.obtain(this, MSG_RESTOREVALUES);
			this.sendMessage(msg);
		}
	}

	Runnable mUpdateTask = new Runnable() {
		public void run() {

			try {
				Log.i(TAG + ".updatetask", "updateTask is running");
				final Thread thr = Thread.currentThread();
				while (updateThread == thr) {

					try {
						synchronized (thr) {
							// The wait paces polling to one second and can be woken early by
							// stopUpdateThread.
							thr.wait(1000);
						}

						IHotspotLoginService hls = mHotspotLoginService;
						if (hls != null) {

							// Asked again on every pass until restoreValues sets the flag, so a
							// failed restore is retried. Several requests may queue before it
							// succeeds.
							if (!valuesRestored) {
								uiHandler.restValues();
							}

							if (hls.isRunning()) {
								uiHandler.setStatus("Status: " + hls.getCurrentHotspotStatusName());
							} else {
								uiHandler.setStatus("Status: Service not started");
							}
						} else {
							uiHandler.setStatus("Status: not bound to service");
						}
					} catch (Exception ex) {
						// A failure in one pass is logged and polling goes on.
						Log.e(TAG + ".updatetask", ex.getMessage(), ex);
					}
				}

			} catch (Exception ex) {
				Log.e(TAG + ".updatetask", ex.getMessage(), ex);
			}

			Log.i(TAG + ".updatetask", "finished updateTask");
		}
	};

	/**
	 * valuesRestored is set only after every field loads. Any exception leaves it false, so the
	 * next poll retries.
	 */
	private void restoreValues() {

		IHotspotLoginService hls = mHotspotLoginService;
		if (hls != null) {
			try {

				mLogin.setEnabled(true);
				mLogin.setText(hls.getLogin());

				String encPW = hls.getEncryptedPW();
				mPW.setEnabled(true);
				// The service hands the password over encrypted, and it is decrypted with
				// TRANSMIT_SEED.
				mPW.setText(SimpleCrypto.decrypt(TRANSMIT_SEED, encPW));

				mLockWifi.setEnabled(true);
				mLockWifi.setChecked(hls.getWifiLockEnabled());

				mCreateSSID.setEnabled(true);
				mCreateSSID.setChecked(hls.getAutoCreateConfigForSSID());

				mBeep.setEnabled(true);
				mBeep.setChecked(hls.getBeepEnabled());

				mScanIntervall.setEnabled(true);
				mScanIntervall.setSelection(getScanIntervallPosition(hls.getScanIntervallSeconds()));

				mHideWaitingIcon.setEnabled(true);
				mHideWaitingIcon.setChecked(hls.getHideWaitingIcon());

				mAutostartService.setEnabled(true);
				mAutostartService.setChecked(hls.getAutostartService());

				mEnableLogCat.setEnabled(true);
				mEnableLogCat.setChecked(hls.getEnableLogCat());

				jsonParams = hls.getJsonParams();

				valuesRestored = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public final static String TRANSMIT_SEED = "transMit.Seed";

	/**
	 * The activity calls this only the first time showDialog asks for an id, then reuses the
	 * dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SPLASH_SCREEN:

			LayoutInflater li1 = LayoutInflater.from(this);
			View splashScreen = li1.inflate(R.layout.splash_screen, null);
			TextView tvReleaseNotes = (TextView) splashScreen.findViewById(R.id.release_text);

			String release_notes = Helper.readRawResource(this, "release_notes");
			// With no release notes resource, the text view keeps its layout text. CRLF line ends
			// become "\n".
			if (release_notes != null) {

				release_notes = release_notes.replaceAll("\\r\\n", "\n");
				tvReleaseNotes.setText(release_notes);
			}

			dialog = new AlertDialog.Builder(this).setIcon(R.drawable.hotspot_login_icon).setTitle(
					"New in Release " + VERSION).setView(splashScreen).setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int whichButton) {
							try {

								SimplePersistence perst = new SimplePersistence(HotspotLoginActivity.this, "HSLI");
								// Storing VERSION hides the splash until VERSION changes. If this
								// fails, it is logged and the splash shows again on the next
								// create.
								perst.putString("version", VERSION);
								perst.commit();

							} catch (Exception ex) {
								Log.e(TAG, "Reset failed: " + ex.getMessage(), ex);
							}
						}
					}).create();
			break;
		}
		return dialog;
	}

}
