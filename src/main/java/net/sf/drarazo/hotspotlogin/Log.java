package net.sf.drarazo.hotspotlogin;

/**
 * Forwards to android.util.Log while logEnabled is set; the main screen sets it from "Enable LogCat".
 */
public class Log {

	public static boolean logEnabled = true;

	public static void i(final String tag, final String msg) {
		if (logEnabled) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void e(final String tag, final String msg) {
		if (logEnabled) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
		if (logEnabled) {
			android.util.Log.e(tag, msg, tr);
		}
	}
}
