/*
 * Shows a small dialog-style screen over a blurred background where the user types a name for an
 * equalizer setting. Save returns the text to the calling activity under the extra key "eqname"
 * with RESULT_OK. Cancel returns RESULT_CANCELED with no data, and either button closes the
 * screen.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class SaveEqualizer extends Activity { 	
	private Button bt_save,bt_cancel;
	private EditText ed_eqname;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.main_equalizer_save);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		bt_save = (Button)findViewById(R.id.bt_ok);
		bt_cancel = (Button)findViewById(R.id.bt_cancel);
		ed_eqname = (EditText)findViewById(R.id.eq_save_name);
		// Forces plain text input for the name field, whatever the layout declares.
		ed_eqname.setInputType(InputType.TYPE_CLASS_TEXT);
		
		bt_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent resultIntent = new Intent(); 
				// The text is passed on as typed, so an empty field still gives RESULT_OK with an
				// empty name.
				resultIntent.putExtra("eqname",ed_eqname.getText().toString());
				setResult(RESULT_OK, resultIntent);
				finish(); 
			}
			
		});
		
		bt_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish(); 
			}
			
		});
	}
}
