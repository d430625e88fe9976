/*
 * Runs diagnostic hotspot actions (scan, status check, connect, disconnect, portal login and
 * logout) chosen by buttons, and shows their progress in a text log. Settings arrive as JSON in
 * the launching intent and are parsed into a Params object, along with the login name and
 * password. Each button hands a shared ActionExecutable to a single worker thread with its own
 * Looper, so actions run one at a time off the UI thread. Actions report only through UIHandler,
 * which was created on the UI thread and applies log lines, status text and button enabling there.
 * currentAction gates clicks so that a new action starts only after the previous one resets it to
 * SLEEP.
 */
package net.sf.drarazo.hotspotlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public class HotspotLoginMonitorActivity extends Activity 
{
	
	//SharedPreferences
	public static final String PREFS_NAME="HotspotLoginPrefs";

	public static final String SETTINGPREFS_NAME="HotspotLoginSettings3Prefs";
	
    private static final String TAG = "HSLI.monitor";
    
    /**
     * Message codes that UIHandler.handleMessage switches on; each helper method of UIHandler
     * sends exactly one of them.
     */
    private static final int MSG_LOG=1;
    private static final int MSG_CLEARLOG=2;
    private static final int MSG_SETSTATUS=3;
    private static final int MSG_DISABLEBUTTONS=4;
    private static final int MSG_ENABLEBUTTONS=5;
    
	private Params params;
	private String login;
	private String pw;
	
	private TextView mStatus;
	private EditText mOutput;

	//buttons
    Button btScan;
    Button btStatus;
    Button btConnect;
    Button btDisconnect;
    Button btLogin;
    Button btLogout;
    Button btExit;
    
	enum Action {
		SLEEP, SCAN, STATUS, CONNECT, LOCK, DISCONNECT, LOGIN, START_SERVICE, STOP_SERVICE, LOGOUT, EXIT
	}
	
	/**
	 * Written on the UI thread by ActionListener.onClick and on the worker thread by
	 * ActionExecutable.run's finally block; SLEEP means no action is running.
	 */
	private Action currentAction;
	private UIHandler uiHandler;
	/**
	 * Posts to the worker thread's Looper; null until that thread has run Looper.prepare and
	 * created the Handler.
	 */
	private Handler execHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created here on the UI thread, so the no-argument Handler constructor binds it to the
        // main Looper and its messages are handled there, even when sent from the worker.
        uiHandler=new UIHandler();
        
        // The worker thread runs tasks posted to execHandler one after another until onDestroy
        // quits its Looper.
        new Thread() {
        	public void run() {
        		Looper.prepare();
        		execHandler=new Handler();
        		Looper.loop();
        	}
        }.start();
        
        // wait until the worker thread has created its handler
        while (execHandler==null) try {
        	Thread.sleep(50);
        } catch (InterruptedException e) {
        	
        }
        
        currentAction=Action.SLEEP;
        
        setContentView(R.layout.hotspot_login_monitor);

        mStatus=(TextView)findViewById(R.id.lbStatus);
        mOutput=(EditText)findViewById(R.id.output);

        mStatus.setText("UNKNOWN");
        
        //obtain references to buttons
        btScan=(Button)findViewById(R.id.btScan);
        btStatus=(Button)findViewById(R.id.btStatus);
        btConnect=(Button)findViewById(R.id.btConnect);
        btDisconnect=(Button)findViewById(R.id.btDisconnect);
        btLogin=(Button)findViewById(R.id.btLogin);
        btLogout=(Button)findViewById(R.id.btLogout);
        btExit=(Button)findViewById(R.id.btExit);
        
        //assigning actions
        btScan.setOnClickListener(new ActionListener(Action.SCAN, ScanAction));
        btStatus.setOnClickListener(new ActionListener(Action.STATUS, StatusAction));
        btConnect.setOnClickListener(new ActionListener(Action.CONNECT, ConnectAction));
        btDisconnect.setOnClickListener(new ActionListener(Action.DISCONNECT, DisconnectAction));
        btLogin.setOnClickListener(new ActionListener(Action.LOGIN, LoginAction));
        btLogout.setOnClickListener(new ActionListener(Action.LOGOUT, LogoutAction));
        btExit.setOnClickListener(ExitListener);
        
        Intent data=getIntent();
        
        params=new Params();
        String jsonParams=data.getStringExtra("net.sf.drarazo.extra.SETTINGS");
        
        try {
        	params.fromJSON(jsonParams);
		} catch (Exception e) {
			// These go through the UI handler's queue and run after onCreate returns, so they
			// replace the welcome text set at the end of this method.
			uiHandler.clearLog();
			uiHandler.log("invalid settings (json format): "+e.getMessage());
			Log.e(TAG, e.getMessage(),e);
		}
		
        // getStringExtra returns null when an extra is absent, so login and pw may be null.
        login=data.getStringExtra("net.sf.drarazo.extra.LOGIN");
        pw=data.getStringExtra("net.sf.drarazo.extra.PW");
        
        mOutput.setText(getText(R.string.welcome_text));
    }
    
    
    View.OnClickListener ExitListener = new View.OnClickListener() { public void onClick(View v) 
    {
    	finish();
    } };    
    
    @Override
    protected void onStop() {
    	super.onStop();
    }

    @Override
    protected void onDestroy() {
    	// ends the worker thread started in onCreate
    	execHandler.getLooper().quit();
    	// Looper.quit makes Looper.loop return and ends the worker thread; any tasks still queued
    	// are dropped.
    	super.onDestroy();
    }
    
    /**
     * Wraps each action so that buttons are disabled while it runs, any exception is printed with
     * its whole stack trace into the output, and the state always returns to SLEEP with buttons
     * re-enabled, even on failure.
     */
    abstract class ActionExecutable implements Runnable 
    {
    	@Override
    	public void run()
    	{
    		try
    		{
    			uiHandler.disableButtons();
    			exec();
    		}
    		catch(Exception e)
    		{
    			uiHandler.log("EXCEPTION: "+e.getMessage());
    			Log.e(TAG+","+currentAction.toString(), e.getMessage(), e);
    			StackTraceElement[] st=e.getStackTrace();
    			for (int j=0; j<st.length; j++)
    			{
    				uiHandler.log(st[j].toString());
    			}
    		}
			finally {
				// Without this reset, onClick would ignore every later button press.
				currentAction=Action.SLEEP;
				uiHandler.enableButtons();
			}
    	}
    	
    	abstract void exec() throws Exception;
    }
    
    private class ActionListener implements View.OnClickListener
    {
    	 Action action;
    	 ActionExecutable executable; 
    	 
    	 ActionListener(Action action, ActionExecutable executable)
    	 {
    		 this.action=action;
    		 this.executable=executable;
    	 }
    	 
         /**
          * Clicks while another action is running are dropped, not queued, because currentAction
          * is then not SLEEP.
          */
         @Override
		public void onClick(View v)
         {
            if (currentAction==Action.SLEEP)
            {
                currentAction=action;
                uiHandler.clearLog();
                uiHandler.log("starting action "+action.toString());
                execHandler.post(executable);
            }
         }
    }
    
    class UIHandler extends Handler
    {
		
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case MSG_LOG:
					String txt=(String)msg.obj;
					// The whole text is rebuilt for each line, so the log only grows until
					// MSG_CLEARLOG empties it at the next action start.
					mOutput.setText(mOutput.getText().toString()+txt+"\n");
					Log.i(TAG, txt);
					break;

				case MSG_CLEARLOG:
					mOutput.setText("");
					break;
					
				case MSG_SETSTATUS:
					String st=(String)msg.obj;
					mStatus.setText(st);
					break;
					
				// Exit is not in this list, so it stays usable while an action runs.
				case MSG_DISABLEBUTTONS:
                    btScan.setEnabled(false);
                    btStatus.setEnabled(false);
                    btConnect.setEnabled(false);
                    btDisconnect.setEnabled(false);
                    btLogin.setEnabled(false);
                    btLogout.setEnabled(false);
					break;

				case MSG_ENABLEBUTTONS:
                    btScan.setEnabled(true);
                    btStatus.setEnabled(true);
                    btConnect.setEnabled(true);
                    btDisconnect.setEnabled(true);
                    btLogin.setEnabled(true);
                    btLogout.setEnabled(true);
					break;
			}
		}
		
		public void log(String txt)
		{
			Message msg=Message.obtain(this, MSG_LOG, txt);
			sendMessage(msg);
		}

		public void clearLog()
		{
			Message msg=Message.obtain(this, MSG_CLEARLOG);
			sendMessage(msg);
		}

		public void setStatus(String st)
		{
			Message msg=Message.obtain(this, MSG_SETSTATUS, st);
			sendMessage(msg);
		}

		public void disableButtons()
		{
			Message msg=Message.obtain(this, MSG_DISABLEBUTTONS);
			sendMessage(msg);
		}

		public void enableButtons()
		{
			Message msg=Message.obtain(this, MSG_ENABLEBUTTONS);
			sendMessage(msg);
		}
		
    }

	//actions

	
	ActionExecutable ScanAction=new ActionExecutable() 
	{
		@Override
		public void exec() throws Exception
        {
            // getScanResults is read before startScan is called, so the listed networks come from
            // the last finished scan, and the logged boolean only says whether a new scan was
            // requested.
            WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> srList=wifiMan.getScanResults();
            boolean start=wifiMan.startScan();
            uiHandler.log("SCANLIST "+start);
            
            if (srList!=null)
            {
                for (ScanResult sr : srList)
                {
                    uiHandler.log(sr.toString());
                }
            }
        }
	};

	
	
	ActionExecutable StatusAction=new ActionExecutable() 
	{
		@Override
		public void exec() throws Exception
        {
			uiHandler.log("getting WifiManager");
            WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);

			uiHandler.log("getting ConnectivityManager");
            ConnectivityManager conyMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            // The computed status goes to the status label; the steps below repeat the checks step
            // by step in the log, ending with a one-character code.
            HotspotUtilities.HotspotStatus hsStatus=HotspotUtilities.getHotspotStatus(params, wifiMan, conyMan);
            
            uiHandler.setStatus(hsStatus.toString());

			uiHandler.log("getting WifiInfo");
			WifiInfo conInfo=wifiMan.getConnectionInfo();

			// The codes are "-" for no connection info, "w" for an SSID not in params, "~" for a
			// handshake not COMPLETED, "+" and "o" for the success or failure text found in the
			// check page, and "?" for neither.
			if (conInfo==null)
			{
				uiHandler.log("WifiInfo is NULL");
				uiHandler.log("STATUS: -");
			}
			else
			{
				uiHandler.log("WifiInfo found: '"+conInfo.toString()+"'");

				if (!params.hasSsid(conInfo.getSSID()))
				{
					uiHandler.log("wrong SSID selected: '"+conInfo.getSSID()+"'");
					uiHandler.log("STATUS: w");
				}
				else 
				{
					params.setCurrentSsid(conInfo.getSSID());

					uiHandler.log("SSID "+params.getSSID()+" found: '"+conInfo.getSupplicantState()+"'");
					if (conInfo.getSupplicantState()!=SupplicantState.COMPLETED)
					{
						uiHandler.log("connection not completed: '"+conInfo.getSupplicantState()+"'");
						uiHandler.log("STATUS: ~");
					}

					else
					{
						uiHandler.log("connection completed: '"+conInfo.getSupplicantState()+"'");

						uiHandler.log("querying "+params.getStatusCheckUrl());
						String response=HotspotUtilities.httpGet(params.getStatusCheckUrl(), params.getUserAgent());
						
						// Success is tested first, so a page containing both the success and
						// failure text yields "+".
						if (response.indexOf(params.getStatusCheckSucceededResponse())!=-1)
						{
							uiHandler.log("found check succeeded response: '"+params.getLoggedInText()+"'");
							uiHandler.log("STATUS: +");
							uiHandler.log(".\n.\nHTTP-RESPONSE: "+response);
						}
						else if (response.indexOf(params.getStatusCheckFailedResponse())!=-1)
						{
							uiHandler.log("found check failed response: '"+params.getLoggedInText()+"'");
							uiHandler.log("STATUS: o");
							uiHandler.log(".\n.\nHTTP-RESPONSE: "+response);
						}
						else
						{
							uiHandler.log("log in not found: '"+conInfo.getSupplicantState()+"'");
							uiHandler.log("STATUS: ?");
							uiHandler.log(".\n.\nHTTP-RESPONSE: "+response);
						}
					}
				}
			}
        }
	};
	
	ActionExecutable ConnectAction=new ActionExecutable() 
	{
		@Override
		public void exec()
        {
            WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            // As in ScanAction, the listed results are from the previous scan.
            List<ScanResult> srList=wifiMan.getScanResults();
            boolean start=wifiMan.startScan();
            uiHandler.log("SCANLIST "+start);

            if (srList!=null)
            {
            	uiHandler.log("#scans="+srList.size()); 
            	for (ScanResult sr : srList)
                {
                    uiHandler.log(sr.toString());
                    // Each scan result whose SSID params accepts is handled; with several matches
                    // the current SSID and the enabled network end up as those of the last one.
                    if (params.hasSsid(sr.SSID)) 
                    {
                        params.setCurrentSsid(sr.SSID);

                        List<WifiConfiguration> confNets=wifiMan.getConfiguredNetworks();
                        // Without configured networks this result is skipped; the loop goes on
                        // with the next scan result.
                        if (confNets==null) continue;
                        uiHandler.log("get configured nets #"+confNets.size()); 
                        for (WifiConfiguration confNet : confNets)
                        {
                            uiHandler.log("configured net "+confNet.SSID);

                            // Configured networks store the SSID wrapped in double quotes while
                            // ScanResult.SSID is bare, so the scan SSID is quoted before
                            // comparing; for example "Cafe" matches a configured SSID of
                            // "\"Cafe\"".
                            if (('\"'+sr.SSID+'\"').equals(confNet.SSID))
                            {
                                // Passing true asks Android to connect to this network and disable
                                // the other configured ones.
                                boolean result=wifiMan.enableNetwork(confNet.networkId, true);
                                uiHandler.log("ENABLING configured net"+confNet.networkId+" = "+result);
                            }
                            else
                                uiHandler.log("unequal('"+sr.SSID +"','"+confNet.SSID+"')");
                        }
                    }
                }
            }
        }
	};

	
	ActionExecutable DisconnectAction=new ActionExecutable() 
	{
		@Override
		public void exec()
		{
			WifiManager wifiMan = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo conInfo=wifiMan.getConnectionInfo();
			uiHandler.log("WIFIINFO: "+conInfo);
			if (conInfo!=null)
			{
				uiHandler.log("SSID='"+conInfo.getSSID()+"'");
				// The network is disabled only when it is one of the SSIDs in params and the
				// handshake is COMPLETED; otherwise nothing is changed beyond logging.
				if (params.hasSsid(conInfo.getSSID()))
				{
					params.setCurrentSsid(conInfo.getSSID());

					uiHandler.log("SupplicantState='"+conInfo.getSupplicantState()+"'");

					if (conInfo.getSupplicantState()==SupplicantState.COMPLETED)
					{
						boolean result=wifiMan.disableNetwork(conInfo.getNetworkId());
						uiHandler.log("DISABLENETWORK: "+result);
					}
				}
			}
		}
	};
	
	ActionExecutable LoginAction=new ActionExecutable() 
	{
		@Override
		public void exec() throws Exception
        {
            uiHandler.log("login="+login);

            String response=HotspotUtilities.logIn(params, login, pw);

            // The null check keeps indexOf from failing; a null response is still logged below as
            // "RESPONSE: null".
            if (response!=null)
            {
                if (response.indexOf(params.getLoggedInText())!=-1)
                    uiHandler.log("LoggedInText found");
                if (response.indexOf(params.getLoggedOutText())!=-1)
                    uiHandler.log("LoggedOutText found");
            }
            uiHandler.log("RESPONSE: "+response);
        }
	};
	
	ActionExecutable LogoutAction=new ActionExecutable() 
	{

		@Override
		public void exec() throws Exception {
			String result=HotspotUtilities.httpGet(params.getLogOutURL(), params.getUserAgent());
            uiHandler.log(result);
        }
	};
	
}
