/*
 * Holds one network's settings, each kept as a string with a built-in default, and converts them
 * to and from JSON either as text or as a JSONObject. Reading requires ten keys; the five timing
 * keys are optional and keep their current values when absent. The getNum* methods turn the timing
 * strings into longs, falling back to a caller-supplied default. Params uses toJSONObject and
 * fromJSONObject to store its whole table as one JSON array.
 */
package net.sf.drarazo.hotspotlogin;

import org.json.JSONException;
import org.json.JSONObject;

public class SsidParams {
	private static final String TAG = "HSLI.ssidparams";
	/**
	 * This default is the same in every new instance; Params.init overrides it per entry.
	 */
	private String SSID = "tmobile";
	private String statusCheckUrl = "http://google.de";
	private String statusCheckFailedResponse = "https://hotspot.t-mobile.net";
	private String statusCheckSucceededResponse = "http://www.google.de";
	private String logInURL = "https://hotspot.t-mobile.net/wlan/index.do";
	/**
	 * Holds name=value pairs separated by '|', two of which carry the tokens $LOGIN and $PW.
	 */
	private String logInParams = "username=$LOGIN|password=$PW|strHinweis=Zahlungsbedingungen|strAGB=AGB";
	private String loggedInText = "Sie sind online.";
	private String loggedOutText = "Login wurde abgelehnt.";
	private String logOutURL = "https://hotspot.t-mobile.net/wlan/goodbye.do";
	private String userAgent = "Android Hotspot Login v0.0.3";
	/**
	 * The five timing fields are decimal digit strings that getNum parses; a value that does not
	 * parse falls back to the caller's default.
	 */
	private String waitForSsidPollIntervall = "60";
	private String internetPollIntervall = "60";
	
	private String shortWait = "5";
	private String mediumWait = "15";
	private String longWait = "60";

	/**
	 * An indent of 0 gives the compact form, and any other value indents by that many spaces per
	 * level. The key names here must match those that fromJSON and fromJSONObject read.
	 */
	public String toJSON(int indent) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("SSID", SSID);
		jo.put("statusCheckUrl", statusCheckUrl);
		jo.put("statusCheckFailedResponse", statusCheckFailedResponse);
		jo.put("statusCheckSucceededResponse", statusCheckSucceededResponse);
		jo.put("logInURL", logInURL);
		jo.put("logInParams", logInParams);
		jo.put("loggedInText", loggedInText);
		jo.put("loggedOutText", loggedOutText);
		jo.put("logOutURL", logOutURL);
		jo.put("userAgent", userAgent);
		jo.put("waitForSsidPollIntervall", waitForSsidPollIntervall);
		jo.put("internetPollIntervall", internetPollIntervall);
		jo.put("shortWait", shortWait);
		jo.put("mediumWait", mediumWait);
		jo.put("longWait", longWait);

		// Both forms go to Log.i whatever indent is, so each call logs the full settings.
		Log.i(TAG,"toString="+jo.toString());
		Log.i(TAG,"toString(1)="+jo.toString(1));
		return (indent == 0) ? jo.toString() : jo.toString(indent);
	}

	/**
	 * Writes the same fifteen keys as toJSON but returns the object itself, so Params can place it
	 * straight into its array.
	 */
	public JSONObject toJSONObject( ) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("SSID", SSID);
		jo.put("statusCheckUrl", statusCheckUrl);
		jo.put("statusCheckFailedResponse", statusCheckFailedResponse);
		jo.put("statusCheckSucceededResponse", statusCheckSucceededResponse);
		jo.put("logInURL", logInURL);
		jo.put("logInParams", logInParams);
		jo.put("loggedInText", loggedInText);
		jo.put("loggedOutText", loggedOutText);
		jo.put("logOutURL", logOutURL);
		jo.put("userAgent", userAgent);
		jo.put("waitForSsidPollIntervall", waitForSsidPollIntervall);
		jo.put("internetPollIntervall", internetPollIntervall);
		jo.put("shortWait", shortWait);
		jo.put("mediumWait", mediumWait);
		jo.put("longWait", longWait);

		return jo;
	}

	/**
	 * A null text leaves every field unchanged, while malformed text throws JSONException from the
	 * JSONObject constructor.
	 */
	public void fromJSON(String jsonText) throws JSONException {
		if (jsonText != null) {
			JSONObject jo = new JSONObject(jsonText);
			// Fields are assigned in this order, and getString throws on a missing key. If
			// logInURL is absent, for example, SSID and the three status-check fields are already
			// overwritten when the exception leaves.
			SSID = jo.getString("SSID");
			statusCheckUrl = jo.getString("statusCheckUrl");
			statusCheckFailedResponse = jo.getString("statusCheckFailedResponse");
			statusCheckSucceededResponse = jo.getString("statusCheckSucceededResponse");
			logInURL = jo.getString("logInURL");
			logInParams = jo.getString("logInParams");
			loggedInText = jo.getString("loggedInText");
			loggedOutText = jo.getString("loggedOutText");
			logOutURL = jo.getString("logOutURL");
			userAgent = jo.getString("userAgent");
			// optString passes the current value as its fallback, so a missing timing key keeps
			// whatever the field held before, such as the default "60".
			waitForSsidPollIntervall = jo.optString("waitForSsidPollIntervall",waitForSsidPollIntervall);
			internetPollIntervall = jo.optString("internetPollIntervall",internetPollIntervall);
			shortWait = jo.optString("shortWait",shortWait);
			mediumWait = jo.optString("mediumWait",mediumWait);
			longWait = jo.optString("longWait",longWait);
		}
	}

	/**
	 * This is the same sequence as fromJSON, but it runs on an already parsed object, so a null jo
	 * throws NullPointerException at the first getString. A missing required key leaves the object
	 * partly updated.
	 */
	public void fromJSONObject(JSONObject jo) throws JSONException {
		SSID = jo.getString("SSID");
		statusCheckUrl = jo.getString("statusCheckUrl");
		statusCheckFailedResponse = jo.getString("statusCheckFailedResponse");
		statusCheckSucceededResponse = jo.getString("statusCheckSucceededResponse");
		logInURL = jo.getString("logInURL");
		logInParams = jo.getString("logInParams");
		loggedInText = jo.getString("loggedInText");
		loggedOutText = jo.getString("loggedOutText");
		logOutURL = jo.getString("logOutURL");
		userAgent = jo.getString("userAgent");
		waitForSsidPollIntervall = jo.optString("waitForSsidPollIntervall",waitForSsidPollIntervall);
		internetPollIntervall = jo.optString("internetPollIntervall",internetPollIntervall);
		shortWait = jo.optString("shortWait",shortWait);
		mediumWait = jo.optString("mediumWait",mediumWait);
		longWait = jo.optString("longWait",longWait);
	}

	public String getLongWait() {
		return longWait;
	}

	public void setLongWait(String longWait) {
		this.longWait = longWait;
	}

	public String getMediumWait() {
		return mediumWait;
	}

	public void setMediumWait(String mediumWait) {
		this.mediumWait = mediumWait;
	}

	public String getShortWait() {
		return shortWait;
	}

	public void setShortWait(String shortWait) {
		this.shortWait = shortWait;
	}

	public String getLogInURL() {
		return logInURL;
	}

	public void setLogInURL(String logInURL) {
		this.logInURL = logInURL;
	}

	public String getLogInParams() {
		return logInParams;
	}

	public void setLogInParams(String logInParams) {
		this.logInParams = logInParams;
	}

	public String getLogOutURL() {
		return logOutURL;
	}

	public void setLogOutURL(String logOutURL) {
		this.logOutURL = logOutURL;
	}

	public String getSSID() {
		return SSID;
	}

	public void setSSID(String ssid) {
		SSID = ssid;
	}

	public String getStatusCheckUrl() {
		return statusCheckUrl;
	}

	public void setStatusCheckUrl(String statusCheckUrl) {
		this.statusCheckUrl = statusCheckUrl;
	}


	public String getLoggedInText() {
		return loggedInText;
	}

	public void setLoggedInText(String loggedInText) {
		this.loggedInText = loggedInText;
	}

	public String getLoggedOutText() {
		return loggedOutText;
	}

	public void setLoggedOutText(String loggedOutText) {
		this.loggedOutText = loggedOutText;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getStatusCheckFailedResponse() {
		return statusCheckFailedResponse;
	}

	public void setStatusCheckFailedResponse(String statusCheckFailedResponse) {
		this.statusCheckFailedResponse = statusCheckFailedResponse;
	}

	public String getStatusCheckSucceededResponse() {
		return statusCheckSucceededResponse;
	}

	public void setStatusCheckSucceededResponse(String statusCheckSucceededResponse) {
		this.statusCheckSucceededResponse = statusCheckSucceededResponse;
	}

	public String getWaitForSsidPollIntervall() {
		return waitForSsidPollIntervall;
	}

	public void setWaitForSsidPollIntervall(String waitForSsidPollIntervall) {
		this.waitForSsidPollIntervall = waitForSsidPollIntervall;
	}

	public String getInternetPollIntervall() {
		return internetPollIntervall;
	}

	public void setInternetPollIntervall(String internetPollIntervall) {
		this.internetPollIntervall = internetPollIntervall;
	}

	/**
	 * Each of these wrappers hands one timing string to getNum together with the caller's int
	 * default.
	 */
	public long getNumWaitForSsidPollIntervall(int defaultValue) {
		return getNum(waitForSsidPollIntervall,defaultValue);
	}
	
	public long getNumInternetPollIntervall(int defaultValue) {
		return getNum(internetPollIntervall,defaultValue);
	}
	public long getNumLongWait(int defaultValue) {
		return getNum(longWait,defaultValue);
	}
	public long getNumMediumWait(int defaultValue) {
		return getNum(mediumWait,defaultValue);
	}
	public long getNumShortWait(int defaultValue) {
		return getNum(shortWait, defaultValue);
	}
	
	/**
	 * The int default is widened to long. Null and "" return it directly. For example, "15" gives
	 * 15, while "abc", " 15" (with a leading space) or a number beyond the long range makes
	 * Long.parseLong throw.
	 */
	private long getNum(String value, int defaultValue) {
		long l;
		if (value == null) {
			l = defaultValue;
		} else if (value.equals("")) {
			l = defaultValue; 
		} else {
			try {
				l = Long.parseLong(value);
			} catch (Exception e) {
				// The parse failure is caught here, logged, and replaced by the default, so no
				// exception reaches the caller.
				Log.e("HSLI.Params",e.getMessage(),e);
				l = defaultValue;
			}
		}
		return l;
	}

}
