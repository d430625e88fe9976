package net.sf.drarazo.hotspotlogin;

interface IHotspotLoginService {
	void setLoginParams(String login, String pw, boolean wifiLock, boolean autoCreateConfigForSSID, boolean beep,
			int scanIntervallSeconds, boolean hideWaitingIcon, boolean autostartService, boolean enableLogCat);
	void setSettingParams(String jsonParams);
	void start();
	void stop();
	boolean isRunning();
	String getCurrentHotspotStatusName();
	String getLogin();
	String getEncryptedPW();
	boolean getWifiLockEnabled();
	boolean getAutoCreateConfigForSSID();
	boolean getBeepEnabled();
	int getScanIntervallSeconds();
	boolean getHideWaitingIcon();
	boolean getAutostartService();
	boolean getEnableLogCat();
	String getJsonParams();
}
