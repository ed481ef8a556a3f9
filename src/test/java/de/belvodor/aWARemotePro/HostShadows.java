package de.belvodor.aWARemotePro;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part, not the app's: lets the real TabHost run and its tab activities start, as on a
 * phone. Named in robolectric.properties.
 */
public class HostShadows {
	/** Replaces Robolectric's fake TabHost, so the real one builds indicators and starts tabs. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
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
