/*
 * Asks for a playlist name in a dialog-style screen over a blurred background and returns it to
 * the caller as the extra "plname" with RESULT_OK. There is no cancel button, so leaving with Back
 * gives Activity's default RESULT_CANCELED. While the screen is open, the volume keys are taken
 * over and passed to awc.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class SavePlaylist extends Activity {  
	public Button bt_ok;
	public EditText ed_plname;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.main_playlist_save);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		bt_ok = (Button)findViewById(R.id.bt_ok);
		ed_plname = (EditText)findViewById(R.id.pl_save_name);
		
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent(); 
				resultIntent.putExtra("plname",ed_plname.getText().toString());
				setResult(RESULT_OK, resultIntent);
				finish();  
			}
			
		});
		
	}
	
	/**
	 * Volume up and down presses are consumed here and forwarded to awc, so the system never sees
	 * them. Every other key falls through to the standard handling, and its result is returned.
	 */
	public boolean onKeyDown (int keyCode, KeyEvent msg){   
    	boolean eventProcessed = true;
    	
    	switch (keyCode) { 
	    	case KeyEvent.KEYCODE_VOLUME_UP:
	    		awc.volumeUp();
				break;
	 
    	case KeyEvent.KEYCODE_VOLUME_DOWN  :
    		awc.volumeDown();
    		break; 
    		
    	default:
    		eventProcessed = super.onKeyDown(keyCode, msg);    	
    	}
    	
    	return eventProcessed;
    }
	
	/**
	 * The matching releases of the volume keys are also marked as handled. Other keys go to the
	 * superclass.
	 */
	public boolean onKeyUp(int keyCode,KeyEvent msg){
     
		switch (keyCode) {
		
	    	case KeyEvent.KEYCODE_VOLUME_UP:
		        return true;

		    case KeyEvent.KEYCODE_VOLUME_DOWN  :
			    return true;
			    
		    default:
				return super.onKeyUp(keyCode, msg);
			    
		}
    }
	
}
