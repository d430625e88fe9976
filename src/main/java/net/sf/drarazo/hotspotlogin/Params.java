/*
 * Keeps a table of per-network settings keyed by SSID and routes every getter and setter to the
 * one entry currently selected. The constructor seeds six entries and selects one. fromJSON can
 * later replace the whole table and reselect. setCurrentSsid switches the selection, and hasSsid
 * tests membership; both accept a name wrapped in double quotes. The delegating accessors and the
 * JSON methods all work on the same SsidParams objects. A setter therefore changes the stored
 * entry, and the change appears in the next toJSON output.
 */
package net.sf.drarazo.hotspotlogin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Params {
	private static final String TAG = "HSLI.params";
	/**
	 * Map keys are the SSID each entry had when it was put in; the values are the very objects
	 * that currentSsidParams points at.
	 */
	private Map<String,SsidParams> allParams;
	/**
	 * Becomes null when a name that is not a key is selected; every delegating accessor below
	 * needs it non-null.
	 */
	private SsidParams currentSsidParams;
	
	
	public Params() {
		init();
	}

	/**
	 * Each seeded entry keeps all SsidParams field defaults except its SSID. The logging is
	 * wrapped so that a JSONException goes to Log.e instead of escaping the constructor. The final
	 * setCurrentSsid(null) picks whatever key the HashMap iterates first, which need not be the
	 * first one inserted.
	 */
	private void init() {
		allParams = new HashMap<String, SsidParams>(3);
		SsidParams sp = new SsidParams();
		sp.setSSID("tmobile");
		allParams.put(sp.getSSID(), sp);
		
		sp = new SsidParams();
		sp.setSSID("Telekom");
		allParams.put(sp.getSSID(), sp);
		
		sp = new SsidParams();
		sp.setSSID("Telekom_ICE");
		allParams.put(sp.getSSID(), sp);
		
		sp = new SsidParams();
		sp.setSSID("WLAN_am_Bahnhof");
		allParams.put(sp.getSSID(), sp);
		
		sp = new SsidParams();
		sp.setSSID("T-Mobile_ICE");
		allParams.put(sp.getSSID(), sp);
		
		sp = new SsidParams();
		sp.setSSID("T-Mobile_T-Com");
		allParams.put(sp.getSSID(), sp);
		
		try {
			Log.i(TAG, this.toJSON(0));
			Log.i(TAG, this.toJSON(1));
		} catch (JSONException e) {
			Log.e(TAG,e.getMessage(),e);
		}
		
		setCurrentSsid(null);
	}
	
	/**
	 * Collects each entry's toJSONObject into one array, in HashMap iteration order, so the
	 * element order can differ between runs. It logs the compact and the indented form and returns
	 * the indented one; fromJSON reads this format back.
	 */
	public String toJSON(int indent) throws JSONException {
		JSONArray ja = new JSONArray();
		for (SsidParams sp : allParams.values()) {
			JSONObject jo = sp.toJSONObject();
			ja.put(jo);
		}
		Log.i("LOG","toJSON="+ja.toString());
		Log.i("LOG","toJSON="+ja.toString(1));
		
		return ja.toString(1);
	}
	
	/**
	 * A null text changes nothing. The new map is assigned only after every element has parsed, so
	 * a JSONException partway through leaves the old table and the old selection in place. Two
	 * elements with the same SSID leave only the later one.
	 */
	public void fromJSON(String jsonText) throws JSONException {
		Map<String,SsidParams> newAllParams = new HashMap<String, SsidParams>();
		if (jsonText != null) {
			JSONArray ja = new JSONArray(jsonText);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				SsidParams pa = new SsidParams();
				pa.fromJSONObject(jo);
				newAllParams.put(pa.getSSID(), pa);
			}
			allParams = newAllParams;
			// Any previous selection is dropped in favour of the first key of the new map. An
			// empty array "[]" makes iterator().next() throw NoSuchElementException after the
			// table has already been replaced.
			currentSsidParams = getSsidParams(null);
		}
	}
	
	/**
	 * A null ssid means the first key in iteration order, and an unknown ssid yields null. Unlike
	 * setCurrentSsid and hasSsid, this method does not strip quotes.
	 */
	public SsidParams getSsidParams(String ssid) {
		if (ssid == null) {
			ssid = allParams.keySet().iterator().next();
		}
		return allParams.get(ssid);
	}
	/**
	 * Builds the list by switching the delimiter after the first key. For keys a and b this gives
	 * "[", then "[a", then "[a,b", then "[a,b]"; an empty map gives "[]".
	 */
	public String getSsids() {
		StringBuffer result = new StringBuffer();
		String delimiter = "[";
		for (String key : allParams.keySet()) {
			result.append(delimiter).append(key);
			delimiter = ",";
		}
		result.append("]");
		return result.toString();
	}
	/**
	 * For the input "\"abc\"" (abc in quotes), unquoted yields abc, so the result is true when abc
	 * is a key.
	 */
	public boolean hasSsid(String ssid) {
		return allParams.keySet().contains(unquoted(ssid));
	}

	/**
	 * WifiInfo.getSSID() gives the SSID in double quotes; a quoted name that is no key is looked up
	 * without them.
	 */
	private String unquoted(String ssid) {
		return ssid != null && !allParams.containsKey(ssid) && ssid.matches("\".*\"") ? ssid.substring(1,
				ssid.length() - 1) : ssid;
	}
	
	
	/**
	 * These getters and setters act on the selected entry and throw NullPointerException while no
	 * entry is selected.
	 */
	public String getInternetPollIntervall() {
		return currentSsidParams.getInternetPollIntervall();
	}
	public String getLoggedInText() {
		return currentSsidParams.getLoggedInText();
	}
	public String getLoggedOutText() {
		return currentSsidParams.getLoggedOutText();
	}
	public String getLogInParams() {
		return currentSsidParams.getLogInParams();
	}
	public String getLogInURL() {
		return currentSsidParams.getLogInURL();
	}
	public String getLogOutURL() {
		return currentSsidParams.getLogOutURL();
	}
	public String getLongWait() {
		return currentSsidParams.getLongWait();
	}
	public String getMediumWait() {
		return currentSsidParams.getMediumWait();
	}
	public long getNumInternetPollIntervall(int defaultValue) {
		return currentSsidParams.getNumInternetPollIntervall(defaultValue);
	}
	public long getNumLongWait(int defaultValue) {
		return currentSsidParams.getNumLongWait(defaultValue);
	}
	public long getNumMediumWait(int defaultValue) {
		return currentSsidParams.getNumMediumWait(defaultValue);
	}
	public long getNumShortWait(int defaultValue) {
		return currentSsidParams.getNumShortWait(defaultValue);
	}
	public long getNumWaitForSsidPollIntervall(int defaultValue) {
		return currentSsidParams.getNumWaitForSsidPollIntervall(defaultValue);
	}
	public String getShortWait() {
		return currentSsidParams.getShortWait();
	}
	public String getSSID() {
		return currentSsidParams.getSSID();
	}
	public String getStatusCheckFailedResponse() {
		return currentSsidParams.getStatusCheckFailedResponse();
	}
	public String getStatusCheckSucceededResponse() {
		return currentSsidParams.getStatusCheckSucceededResponse();
	}
	public String getStatusCheckUrl() {
		return currentSsidParams.getStatusCheckUrl();
	}
	public String getUserAgent() {
		return currentSsidParams.getUserAgent();
	}
	public String getWaitForSsidPollIntervall() {
		return currentSsidParams.getWaitForSsidPollIntervall();
	}
	public void setInternetPollIntervall(String internetPollIntervall) {
		currentSsidParams.setInternetPollIntervall(internetPollIntervall);
	}
	public void setLoggedInText(String loggedInText) {
		currentSsidParams.setLoggedInText(loggedInText);
	}
	public void setLoggedOutText(String loggedOutText) {
		currentSsidParams.setLoggedOutText(loggedOutText);
	}
	public void setLogInParams(String logInParams) {
		currentSsidParams.setLogInParams(logInParams);
	}
	public void setLogInURL(String logInURL) {
		currentSsidParams.setLogInURL(logInURL);
	}
	public void setLogOutURL(String logOutURL) {
		currentSsidParams.setLogOutURL(logOutURL);
	}
	public void setLongWait(String longWait) {
		currentSsidParams.setLongWait(longWait);
	}
	public void setMediumWait(String mediumWait) {
		currentSsidParams.setMediumWait(mediumWait);
	}
	public void setShortWait(String shortWait) {
		currentSsidParams.setShortWait(shortWait);
	}
	/**
	 * This renames the selected entry, but its map key stays the old name, so lookups still use
	 * the old name until a toJSON/fromJSON round trip rebuilds the keys.
	 */
	public void setSSID(String ssid) {
		currentSsidParams.setSSID(ssid);
	}
	public void setStatusCheckFailedResponse(String statusCheckFailedResponse) {
		currentSsidParams.setStatusCheckFailedResponse(statusCheckFailedResponse);
	}
	public void setStatusCheckSucceededResponse(String statusCheckSucceededResponse) {
		currentSsidParams.setStatusCheckSucceededResponse(statusCheckSucceededResponse);
	}
	public void setStatusCheckUrl(String statusCheckUrl) {
		currentSsidParams.setStatusCheckUrl(statusCheckUrl);
	}
	public void setUserAgent(String userAgent) {
		currentSsidParams.setUserAgent(userAgent);
	}
	public void setWaitForSsidPollIntervall(String waitForSsidPollIntervall) {
		currentSsidParams.setWaitForSsidPollIntervall(waitForSsidPollIntervall);
	}
	
	/**
	 * The name is unquoted first, so a quoted SSID selects its unquoted key. A null name selects
	 * the first key in iteration order.
	 */
	public void setCurrentSsid(String ssid) {
		Log.i(TAG,"setCurrentSsid(" + ssid + ")");
		this.currentSsidParams = getSsidParams(unquoted(ssid));
		Log.i(TAG,"SSID=" + ssid);
	}
		
}
