package de.belvodor.aWARemotePro;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launch() {
		LicenseCheck lc = Robolectric.buildActivity(LicenseCheck.class).setup().get();
		Intent next = Shadows.shadowOf(lc).getNextStartedActivity();
		assertEquals(Profile.class.getName(), next.getComponent().getClassName());
		assertFalse(next.getBooleanExtra("LicenseApproved", true));
		Profile p = Robolectric.buildActivity(Profile.class, next).setup().get();
		assertTrue(ShadowToast.showedToast("This Application is not licensed. Please buy it from Android Market."));
		assertTrue(p.isFinishing());
	}
}
