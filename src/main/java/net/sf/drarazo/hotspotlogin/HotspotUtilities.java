package net.sf.drarazo.hotspotlogin;

import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The hotspot steps that the monitor's actions and the service share: the status decision, the
 * login post and plain HTTP.
 */
public class HotspotUtilities {

	/**
	 * One value for each STATUS symbol of the monitor's Status action; toString is the label.
	 */
	public enum HotspotStatus {
		NO_WIFI_INFO("no Wi-Fi info (-)"), WRONG_SSID("wrong SSID (w)"), CONNECTION_NOT_COMPLETED(
				"connection not completed (~)"), LOGGED_IN("logged in (+)"), LOGGED_OUT("logged out (o)"), UNKNOWN(
				"unknown (?)");

		private final String label;

		HotspotStatus(final String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * The decision of the monitor's Status action, in its order; a configured SSID becomes the
	 * current one in params.
	 */
	public static HotspotStatus getHotspotStatus(final Params params, final WifiManager wifiMan,
			final ConnectivityManager conyMan) throws IOException {
		WifiInfo conInfo = wifiMan.getConnectionInfo();
		if (conInfo == null) {
			return HotspotStatus.NO_WIFI_INFO;
		}
		if (!params.hasSsid(conInfo.getSSID())) {
			return HotspotStatus.WRONG_SSID;
		}
		params.setCurrentSsid(conInfo.getSSID());
		if (conInfo.getSupplicantState() != SupplicantState.COMPLETED) {
			return HotspotStatus.CONNECTION_NOT_COMPLETED;
		}
		String response = httpGet(params.getStatusCheckUrl(), params.getUserAgent());
		if (response.indexOf(params.getStatusCheckSucceededResponse()) != -1) {
			return HotspotStatus.LOGGED_IN;
		} else if (response.indexOf(params.getStatusCheckFailedResponse()) != -1) {
			return HotspotStatus.LOGGED_OUT;
		}
		return HotspotStatus.UNKNOWN;
	}

	/**
	 * Posts the current SSID's logInParams, with $LOGIN and $PW replaced, to its logInURL and
	 * returns the answer.
	 */
	public static String logIn(final Params params, final String login, final String pw) throws IOException {
		String logInURL=params.getLogInURL();
		// The login parameters are a pipe-separated list of name=value pairs, e.g.
		// "user=$LOGIN|pass=$PW" gives {user,<login>} and {pass,<pw>}. Splitting stops at the
		// first '='. An entry without '=' fails the pattern and stays whole in both name and
		// value.
		String[] paramList=params.getLogInParams().split("[|]");
		String[][] logInAttribs=new String[paramList.length][2];

		for (int i=0; i<paramList.length; i++)
		{
			logInAttribs[i][0]=paramList[i].replaceFirst("^([^=]*)[=](.*)$", "$1");
			logInAttribs[i][1]=paramList[i].replaceFirst("^([^=]*)[=](.*)$", "$2");
			logInAttribs[i][1]=HotspotUtilities.replaceAllFix(logInAttribs[i][1], "$LOGIN", login);
			logInAttribs[i][1]=HotspotUtilities.replaceAllFix(logInAttribs[i][1], "$PW", pw);
		}

		return HotspotUtilities.httpPost(logInURL, logInAttribs, params.getUserAgent());
	}

	public static String httpGet(final String url, final String userAgent) throws IOException {
		return read(open(url, userAgent));
	}

	/**
	 * Posts the name-value pairs form-encoded and returns the answer's body.
	 */
	public static String httpPost(final String url, final String[][] nameValuePairs, final String userAgent)
			throws IOException {
		StringBuilder body = new StringBuilder();
		for (String[] pair : nameValuePairs) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(pair[1], "UTF-8"));
		}
		HttpURLConnection con = open(url, userAgent);
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		return read(con);
	}

	/**
	 * Replaces every occurrence of search literally; neither argument is taken as a pattern.
	 */
	public static String replaceAllFix(final String text, final String search, final String replacement) {
		return text.replace(search, replacement);
	}

	private static HttpURLConnection open(final String url, final String userAgent) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("User-Agent", userAgent);
		return con;
	}

	private static String read(final HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			con.disconnect();
		}
	}
}
