package net.sf.drarazo.hotspotlogin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the SharedPreferences of the given name; puts are kept until commit.
 */
public class SimplePersistence {

	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	public SimplePersistence(final Context context, final String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public String getString(final String key, final String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(final String key, final String value) {
		editor.putString(key, value);
	}

	public void commit() {
		editor.commit();
	}
}
