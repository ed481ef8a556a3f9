package de.belvodor.aWARemotePro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start, not a test of its own: starts the app at its launcher, follows the screens it
 * opens and prints what each shows.
 * mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Activity screen = open(new Intent().setClassName("de.belvodor.aWARemotePro", LicenseCheck.class.getName()));
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closes)" : ""));
			print(screen.getWindow().getDecorView());
			for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
				System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
			ShadowToast.reset();
			Intent next = shadowOf(screen).getNextStartedActivity();
			screen = next == null ? null : open(next);
		}
	}

	/** As on a phone, a screen that closes in onCreate is not shown. */
	private Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
		if (!c.get().isFinishing())
			c.start().resume().visible();
		return c.get();
	}

	private void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
