/*
 * STAND-IN for the Android Market licensing library, which no registry serves. It holds only
 * what LicenseCheck calls, and it never asks a licence server: every check is refused.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context) {
	}

	/** Answers every check with dontAllow. */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
