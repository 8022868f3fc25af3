/*
 * Starts the app's launcher activity as the package manager resolves it and runs it through setup.
 * It prints the window title, each tab label and, when one is showing, the latest alert dialog's
 * title, message and both button labels. It then draws the window's decor view into a bitmap, with
 * native graphics so the pixels are real, and writes it as PNG to target/start.png.
 */
package com.selsatix.myExpensePalLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start command (mvn -B test -Dtest=Start): starts the launcher activity that the manifest
 * names, on Robolectric as the host, prints what it shows and writes the window to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded from the launch intent's component; asSubclass throws a
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity from create through to visible, with the launch intent, so
		// the screen is in its shown state.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("Window title: " + activity.getTitle());
		TabWidget tabs = (TabWidget) activity.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("Tab " + (i + 1) + ": " + label.getText());
		}
		// Null when no alert dialog was created; a dialog that was created may also be dismissed,
		// so both cases are checked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			// A title or message view that is absent is printed as empty text.
			TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
			TextView message = (TextView) dialog.findViewById(R.id.message);
			System.out.println("Dialog: " + (title != null ? title.getText() : "") + " - " + (message != null ? message.getText() : ""));
			System.out.println("Buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap rejects a zero width or
		// height, so this relies on the layout that setup produced.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path, resolved from the test run's working directory; FileOutputStream fails
		// if the target folder does not exist.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window written to target/start.png");
	}
}
