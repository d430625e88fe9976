/*
 * Lets the user edit the hotspot settings as raw JSON and return them to the caller. The incoming
 * JSON extra is parsed into Params and re-serialized for the editor. Reset fills in the JSON of a
 * freshly constructed Params, and Cancel finishes with RESULT_CANCELED. OK parses the edited text
 * and, only if that succeeds, returns it re-serialized with toJSON(0) under the same extra key
 * with RESULT_OK.
 */
package net.sf.drarazo.hotspotlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;

public class HotspotLoginSettingsActivity extends Activity 
{
	     
	private EditText mParams;
	
	Button btReset;
	Button btCancel;
	Button btOK;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paramsettings);
        
        mParams=(EditText)findViewById(R.id.paramsText);
        btReset=(Button)findViewById(R.id.btReset);
        btCancel=(Button)findViewById(R.id.btCancel);
        btOK=(Button)findViewById(R.id.btOK);
        
        btReset.setOnClickListener(ResetListener);
        btCancel.setOnClickListener(CancelListener);
        btOK.setOnClickListener(OKListener);
        
        String jsonText=getIntent().getStringExtra("net.sf.drarazo.extra.SETTINGS");
		// Passing the text through Params both checks it and normalizes the layout; on a parse
		// error only a toast is shown and the editor stays empty.
		try {
	        Params params=new Params();
			params.fromJSON(jsonText);
	        mParams.setText(params.toJSON(1));    
		} catch (Exception e) {
			Toast.makeText(this, "invalid json format: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("HSLI.set", e.getMessage(), e);
		}
    }

    View.OnClickListener CancelListener = new View.OnClickListener() { public void onClick(View v) 
    {
    	setResult(RESULT_CANCELED);
    	finish();
    } };

    View.OnClickListener ResetListener = new View.OnClickListener() { public void onClick(View v) 
    {
    	try {
        	Params params=new Params();
	        // A new Params carries only its default values, so this shows the default settings
	        // without returning anything.
	        mParams.setText(params.toJSON(1));    
		} catch (JSONException e) {
			Log.e("HSLI", e.getMessage(), e);
		}
    } };    

    View.OnClickListener OKListener = new View.OnClickListener() { public void onClick(View v) 
    {
		Params params=new Params();
        String jsonText=mParams.getText().toString();
		Log.e("HSLI.set","OK-params="+jsonText);
        try {
			// On a parse error the toast is shown and the activity stays open with the text
			// unchanged, so the user can correct it; nothing is returned to the caller.
			params.fromJSON(jsonText);
	        String formatedJsonText=params.toJSON(0);
	        setResult(RESULT_OK, new Intent().putExtra("net.sf.drarazo.extra.SETTINGS", formatedJsonText));
	        finish();
		} catch (Exception e) {
        	Toast.makeText(HotspotLoginSettingsActivity.this, "invalid json format: "+e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("HSLI.set",e.getMessage(),e);
		} 
        
    } };    

    
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    protected void onStop() {
    	super.onStop();
    }
	
}
