package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

/**
 * Asks where the synced library goes and hands back "location": "internal" for the app's own
 * database, "external" for the SD card.
 */
public class ML_Location extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_ml_location);
		final RadioGroup group = (RadioGroup) findViewById(R.id.RadioGroup01);
		Button ok = (Button) findViewById(R.id.bt_location_ok);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("location", group.getCheckedRadioButtonId() == R.id.rbt_external ? "external" : "internal");
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
