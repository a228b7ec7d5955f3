/*
 * Resolves the launcher activity from the package manager's launch intent, runs it through
 * Robolectric's full setup, prints its class and title, then walks the decor view depth-first.
 * show drops any view that is not VISIBLE along with its children, recurses into view groups and
 * prints only TextView leaves, marking compound buttons [x] or [ ].
 */
package org.ixderia.kindleit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would: the manifest's launcher activity,
 * built and set up with the real layout. Prints what a user sees. Run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void launch() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Started " + launcher.getSimpleName() + ", titled \"" + activity.getTitle() + "\". The screen shows:");
		show(activity.getWindow().getDecorView());
	}

	private static void show(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i));
		} else if (view instanceof TextView)
		{
			// CompoundButton extends TextView, so checkboxes land in this branch and get their
			// checked state shown.
			String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + state + ((TextView) view).getText());
		}
	}
}
