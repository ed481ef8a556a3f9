/*
 * Starts the licence check as soon as the launcher opens. Whichever callback answers starts
 * Profile with the verdict and finishes this screen, so it does not stay on the back stack.
 */
package de.belvodor.aWARemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

/**
 * The launcher. Asks the licence service, then opens Profile with its answer as the extra
 * "LicenseApproved".
 */
public class LicenseCheck extends Activity {
	private LicenseChecker mChecker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChecker = new LicenseChecker(this);
		mChecker.checkAccess(new MyLicenseCheckerCallback());
	}

	private void openProfile(boolean approved) {
		Intent profile = new Intent(this, Profile.class);
		profile.putExtra("LicenseApproved", approved);
		startActivity(profile);
		finish();
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			openProfile(true);
		}

		public void dontAllow() {
			openProfile(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The checker gets its own onDestroy here, together with the activity's, which follows the
		// finish in openProfile.
		mChecker.onDestroy();
	}
}
