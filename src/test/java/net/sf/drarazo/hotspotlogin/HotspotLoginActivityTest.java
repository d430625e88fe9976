/*
 * Runs HotspotLoginActivity under Robolectric against the real service from
 * HotspotLoginStart.bindRealService, which each test binds anew and stops afterwards. Loading the
 * form, setting the status label and autostarting happen only after the binding answers, so the
 * checks poll through idleUntil with a timeout instead of reading once. Form values reach the
 * service through its binder and must come back from a newly bound instance. The settings screen
 * hands its JSON back to the main screen as an activity result.
 */
package net.sf.drarazo.hotspotlogin;

import static net.sf.drarazo.hotspotlogin.HotspotLoginStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen with the real service bound, and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotLoginActivityTest {

	private IHotspotLoginService service;

	@Before
	public void bindService() {
		service = HotspotLoginStart.bindRealService();
	}

	@After
	public void stopService() throws Exception {
		// Ends any watch a test started, so its thread and notification don't carry into the next
		// test.
		service.stop();
	}

	/** Opens the main screen and waits until restoreValues has enabled the form. */
	static ActivityController<HotspotLoginActivity> open() throws Exception {
		// setup takes the activity through create, start and resume, but the form is filled only
		// after the service answers.
		ActivityController<HotspotLoginActivity> controller = Robolectric.buildActivity(HotspotLoginActivity.class)
				.setup();
		// The login field turns enabled once the form is loaded, so its state serves as the ready
		// signal.
		assertTrue(idleUntil(controller.get().findViewById(R.id.login)::isEnabled, 5000));
		return controller;
	}

	static String text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean checked(final Activity activity, final int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void opensBoundAndLoadsTheFormFromTheService() throws Exception {
		// The Wi-Fi lock and beep are on and the scan interval is 300 seconds, which the spinner
		// must show at position 3.
		service.setLoginParams("user", "secret", true, false, true, 300, false, false, false);
		HotspotLoginActivity activity = open().get();
		assertEquals("user", text(activity, R.id.login));
		assertEquals("secret", text(activity, R.id.pw));
		assertTrue(checked(activity, R.id.cbLockWifi) && !checked(activity, R.id.cbCreateSSID));
		assertTrue(checked(activity, R.id.cbBeep) && !checked(activity, R.id.cbEnableLogCat));
		assertEquals(3, ((Spinner) activity.findViewById(R.id.spScanIntervall)).getSelectedItemPosition());
		// No start was requested, so the label must settle on the not-started text.
		assertTrue(idleUntil(() -> text(activity, R.id.lbStatus).equals("Status: Service not started"), 3000));
	}

	@Test
	public void theFormComesBackFromANewServiceInstance() throws Exception {
		ActivityController<HotspotLoginActivity> controller = open();
		HotspotLoginActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.login)).setText("user");
		((EditText) activity.findViewById(R.id.pw)).setText("secret");
		((CheckBox) activity.findViewById(R.id.cbHideIcon)).setChecked(true);
		((Spinner) activity.findViewById(R.id.spScanIntervall)).setSelection(5);
		// The form is edited, then the activity is paused and stopped; the values must still show
		// on a reopened screen.
		controller.pause().stop();

		// A new binding gives a new service instance, so the values can only come from the stored
		// preferences.
		service = HotspotLoginStart.bindRealService();
		HotspotLoginActivity reopened = open().get();
		assertEquals("user", text(reopened, R.id.login));
		assertEquals("secret", text(reopened, R.id.pw));
		assertTrue(checked(reopened, R.id.cbHideIcon));
		assertEquals(5, ((Spinner) reopened.findViewById(R.id.spScanIntervall)).getSelectedItemPosition());
	}

	@Test
	public void startAndStopRunTheServiceWithTheForm() throws Exception {
		HotspotLoginActivity activity = open().get();
		((EditText) activity.findViewById(R.id.login)).setText("user");
		// Start must hand the edited login to the service before starting the watch, as getLogin
		// then shows.
		activity.findViewById(R.id.btStart).performClick();
		assertTrue(service.isRunning());
		assertEquals("user", service.getLogin());
		assertEquals(activity.getString(R.string.hsli_svc_started), ShadowToast.getTextOfLatestToast());
		// With no configured SSID connected, the watch's first status reaches the label as
		// WRONG_SSID.
		assertTrue(idleUntil(() -> text(activity, R.id.lbStatus).equals("Status: WRONG_SSID"), 5000));

		activity.findViewById(R.id.btStop).performClick();
		assertFalse(service.isRunning());
		assertTrue(idleUntil(() -> text(activity, R.id.lbStatus).equals("Status: Service not started"), 3000));
	}

	@Test
	public void withoutTheServiceTheButtonsSayItIsNotFound() throws Exception {
		// With no component and no binder for bindService, the binding fails and the activity
		// stays unbound.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, null);
		HotspotLoginActivity activity = Robolectric.buildActivity(HotspotLoginActivity.class).setup().get();
		assertTrue(idleUntil(() -> text(activity, R.id.lbStatus).equals("Status: not bound to service"), 3000));
		activity.findViewById(R.id.btStart).performClick();
		assertEquals("Hotspot Login Service not found", ShadowToast.getTextOfLatestToast());
		// The form stays disabled because it is enabled only by a restore from a bound service.
		assertFalse(activity.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void autostartStartsTheServiceOnTheFirstRestore() throws Exception {
		// Only autostart is set, so opening the screen must start the watch without a click.
		service.setLoginParams("user", "secret", false, false, false, -1, false, true, false);
		open();
		assertTrue(service.isRunning());
	}

	@Test
	public void releaseNotesShowOnTheFirstOpenAndFromTheMenu() throws Exception {
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New in Release 0.1.5", shadowOf(dialog).getTitle());
		assertTrue(((TextView) dialog.findViewById(R.id.release_text)).getText().toString().startsWith(
				"Hotspot Login 0.1.5\n"));
		// After OK the notes count as seen, so a reopened screen shows no new dialog and the
		// latest dialog is still this one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		HotspotLoginActivity reopened = open().get();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
		// The menu shows the notes again on demand.
		reopened.onOptionsItemSelected(new RoboMenuItem().setTitle("Release Notes"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void settingsShowResetRejectAndReturnJsonThatReachesTheService() throws Exception {
		ActivityController<HotspotLoginActivity> main = open();
		main.get().onOptionsItemSelected(new RoboMenuItem().setTitle("Settings"));
		// The same request intent builds both settings screens and delivers the result.
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause().stop();

		HotspotLoginSettingsActivity settings = Robolectric.buildActivity(HotspotLoginSettingsActivity.class, intent)
				.setup().get();
		EditText json = settings.findViewById(R.id.paramsText);
		assertTrue(json.getText().toString().contains("\"Telekom_ICE\""));
		// Cut-off JSON must be refused with a toast while the screen stays open.
		json.setText("[{\"SSID\": \"broken\"");
		settings.findViewById(R.id.btOK).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("invalid json format"));
		assertFalse(settings.isFinishing());
		settings.findViewById(R.id.btReset).performClick();
		// Reset refills the editor with the default Params written by toJSON(1).
		assertEquals(new Params().toJSON(1), json.getText().toString());
		json.setText(json.getText().toString().replace("Telekom_ICE", "MyHotspot"));
		settings.findViewById(R.id.btOK).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// The result reaches the main screen, which must pass the edited JSON on to the service
		// once it resumes.
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		main.pause().stop();
		assertTrue(service.getJsonParams().contains("\"MyHotspot\""));

		HotspotLoginSettingsActivity cancelled = Robolectric.buildActivity(HotspotLoginSettingsActivity.class, intent)
				.setup().get();
		cancelled.findViewById(R.id.btCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// Cancel returns no result data at all.
		assertTrue(shadowOf(cancelled).getResultIntent() == null);
	}
}
