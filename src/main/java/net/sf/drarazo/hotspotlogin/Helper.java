package net.sf.drarazo.hotspotlogin;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public class Helper {

	/**
	 * The text of the raw resource of that name, or null when there is none or it cannot be read.
	 */
	public static String readRawResource(final Context context, final String name) {
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (id == 0) {
			return null;
		}
		try (InputStream in = context.getResources().openRawResource(id)) {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} catch (Exception e) {
			Log.e("HSLI.helper", e.getMessage(), e);
			return null;
		}
	}
}
