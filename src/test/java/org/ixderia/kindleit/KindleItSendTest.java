/*
 * Drives KindleItSend, the share target, with ACTION_SEND text intents and checks which of three
 * outcomes follows: it starts KindleItForegroundService at once, opens the KindleIt form with the
 * send queued in its queuedIntent extra, or toasts an error and finishes. save seeds the
 * "kindle-it" preferences that the activity reads at create, and saveInForm completes a queued
 * send by choosing a mode, filling the fields and saving the form. Robolectric hands out each
 * started service once, so a null from getNextStartedService means nothing was started since the
 * last read.
 */
package org.ixderia.kindleit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KindleItSendTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private static Intent share(String text)
	{
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	private static KindleItSend start(Intent intent)
	{
		return Robolectric.buildActivity(KindleItSend.class, intent).create().get();
	}

	private void save(String email, String from, boolean showForm)
	{
		// commit writes synchronously, so the values are in place before the activity under test
		// is created.
		app.getSharedPreferences("kindle-it", Context.MODE_PRIVATE).edit()
			.putString("email", email).putString("from", from).putBoolean("show_form_before_send", showForm).commit();
	}

	private KindleIt saveInForm(Intent form, int spinnerPos, String email, String from)
	{
		KindleIt kindleIt = Robolectric.buildActivity(KindleIt.class, form).setup().get();
		// A form opened from a share labels its button save_and_send.
		assertEquals(app.getString(R.string.save_and_send), ((Button) kindleIt.findViewById(R.id.save_close_button)).getText().toString());
		((Spinner) kindleIt.findViewById(R.id.mode)).setSelection(spinnerPos);
		// Idling the main looper lets the spinner's selection callback run before the fields are
		// filled and saved.
		shadowOf(Looper.getMainLooper()).idle();
		KindleItTest.fill(kindleIt, email, from);
		kindleIt.findViewById(R.id.save_close_button).performClick();
		return kindleIt;
	}

	@Test
	public void shareWithGoodSettingsStartsTheSend()
	{
		save("joe", "me@example.org", false);
		KindleItSend activity = start(share("Read this: https://example.org/a b"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(KindleItForegroundService.class.getName(), started.getComponent().getClassName());
		assertEquals("https://example.org/a", started.getStringExtra("url"));
		assertEquals("joe", started.getStringExtra("email"));
		assertEquals("me@example.org", started.getStringExtra("from"));
		assertEquals(KindleIt.MODE_KINDLE_EMAIL_FREE, started.getIntExtra("mode", -1));
		// The toast shows the full address, the saved name joined to the free-mode domain.
		assertEquals(app.getString(R.string.sending_to_kindle_email, "joe@free.kindle.com"), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareWithoutSettingsQueuesTheSendInTheForm()
	{
		Intent form = shadowOf(start(share("https://example.org/a"))).getNextStartedActivity();
		assertEquals(KindleIt.class.getName(), form.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		// Position 1 is MODE_KINDLE_EMAIL_3G; "nobody" has no @, so the save toasts
		// error_invalid_email, the form still finishes and no service starts.
		assertTrue(saveInForm(form, 1, "joe", "nobody").isFinishing());
		assertEquals(app.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());

		// Saving the same form intent again with a valid sender starts the queued send with the
		// form's mode, name and sender.
		assertTrue(saveInForm(form, 1, "joe", "me@example.org").isFinishing());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("https://example.org/a", started.getStringExtra("url"));
		assertEquals(KindleIt.MODE_KINDLE_EMAIL_3G, started.getIntExtra("mode", -1));
		assertEquals("joe", started.getStringExtra("email"));
		assertEquals("me@example.org", started.getStringExtra("from"));
	}

	@Test
	public void showFormFlagQueuesTheSendInTheForm()
	{
		save("joe", "me@example.org", true);
		Intent form = shadowOf(start(share("https://example.org/a"))).getNextStartedActivity();
		Intent queued = form.getParcelableExtra("queuedIntent");
		assertEquals("https://example.org/a", queued.getStringExtra("url"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void openingWithoutAShareOpensTheFormWithNothingQueued()
	{
		Intent form = shadowOf(start(new Intent(Intent.ACTION_MAIN))).getNextStartedActivity();
		assertEquals(KindleIt.class.getName(), form.getComponent().getClassName());
		assertNull(form.getParcelableExtra("queuedIntent"));
	}

	@Test
	public void badSharesToastTheirErrorAndStartNothing()
	{
		save("joe", "me@example.org", false);
		// A missing text and a text without an address give error_invalid_url, and an ftp link
		// gives error_invalid_url_scheme.
		String[][] cases = {
			{null, app.getString(R.string.error_invalid_url)},
			{"no address here", app.getString(R.string.error_invalid_url)},
			{"ftp://example.org/a", app.getString(R.string.error_invalid_url_scheme)}};
		for (String[] c : cases)
		{
			KindleItSend activity = start(share(c[0]));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertTrue(activity.isFinishing());
			assertNull(shadowOf(app).getNextStartedService());
			// A bad share starts nothing at all: no service and no form.
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}
}
