/*
 * STAND-IN for the Android Market licensing library (see LicenseChecker): the answer of a check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();
}
