package de.belvodor.aWARemotePro;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.TabHost;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part, not the app's: lets the real TabHost run, its tab activities start, the home
 * screen's widget take updates and missing picture files stay missing, as on a phone. Named in
 * robolectric.properties.
 */
public class HostShadows {
	/** Replaces Robolectric's fake TabHost, so the real one builds indicators and starts tabs. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/** Robolectric's widget host lacks the update by provider that a phone's launcher honours. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManagerShadow extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetIds(provider), views);
		}
	}

	/** A phone finds no picture in a file that is not there; Robolectric's legacy decoder makes one up. */
	@Implements(BitmapFactory.class)
	public static class BitmapFactoryShadow extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeFile(String pathName) {
			return new File(pathName).exists() ? ShadowBitmapFactory.decodeFile(pathName) : null;
		}
	}

	/** On SDK 35 LocalActivityManager's launches fail in this check without a system context. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
			return false;
		}
	}
}
