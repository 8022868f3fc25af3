package com.selsatix.myExpensePalLite;

import android.app.Dialog;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host shadows: they replace Robolectric's fake TabHost, TabSpec and TabActivity so that the real
 * framework starts each tab's activity and prepares dialogs, as a device does, and answer the SDK
 * sandbox question that Robolectric's package manager cannot.
 */
public class HostShadows {
	/**
	 * An empty shadow adds no implementations, so Robolectric's own TabHost shadow is replaced and
	 * the framework's TabHost code runs as on a device.
	 */
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty for the same reason: TabSpec's framework code builds each tab's indicator and content.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}

	/**
	 * Robolectric's showDialog prepares a dialog only when it first creates it; a device calls
	 * onPrepareDialog at every showing, which the start screen's PIN dialog counts attempts by.
	 */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = getDialogById(id);
			// A dialog not yet created goes to the default path, which creates it and prepares it
			// that one time.
			if (dialog == null) return super.showDialog(id, args);
			// Later showings are prepared again before show(), so a count kept in onPrepareDialog
			// rises with each showing.
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
			dialog.show();
			return true;
		}
	}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class ShadowSandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so every intent the tabs start is handled as an ordinary activity
			// intent.
			return false;
		}
	}
}
