/*
 * Tests the KindleIt settings form and the static helpers it shares with the service: the mode
 * spinner and its labels, saving to the "kindle-it" preferences, the storage permission flow in
 * SD-card mode, the TLS 1.2 switch, mode mapping, validation and md5. open builds a fresh activity
 * through setup each time, so it shows whatever prefs holds at that moment, and tests write prefs
 * first to pick the starting state. fill only sets the two fields and is reused by
 * KindleItSendTest, which clicks save itself.
 */
package org.ixderia.kindleit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KindleItTest
{
	private static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("kindle-it", Context.MODE_PRIVATE);
	}

	private static KindleIt open()
	{
		return Robolectric.buildActivity(KindleIt.class).setup().get();
	}

	static void fill(KindleIt form, String email, String from)
	{
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.from)).setText(from);
	}

	@Test
	public void formOpensWithTheModesInstructionsAndChargesWarning()
	{
		KindleIt form = open();
		Spinner mode = form.findViewById(R.id.mode);
		assertEquals(7, mode.getCount());
		// On a device that is not a Kindle Fire, position 5 shows the sixth entry of mode_array.
		assertEquals(form.getResources().getStringArray(R.array.mode_array)[5], mode.getItemAtPosition(5));
		TextView instructions = form.findViewById(R.id.instructions);
		assertTrue(instructions.getText().toString().contains("Version: 2.4"));
		URLSpan[] links = ((Spanned) instructions.getText()).getSpans(0, instructions.length(), URLSpan.class);
		assertEquals("https://market.android.com/details?id=com.amazon.kindle", links[0].getURL());
		// The charges warning is hidden in the default mode and shown once MODE_KINDLE_EMAIL_3G is
		// the saved mode.
		assertEquals(View.GONE, form.findViewById(R.id.charges_warning).getVisibility());

		prefs().edit().putInt("mode", KindleIt.MODE_KINDLE_EMAIL_3G).commit();
		assertEquals(View.VISIBLE, open().findViewById(R.id.charges_warning).getVisibility());

		// With Build.MODEL set to "Kindle Fire", the spinner takes its labels from
		// mode_array_kfire instead.
		ShadowBuild.setModel("Kindle Fire");
		Spinner fire = open().findViewById(R.id.mode);
		assertEquals(form.getResources().getStringArray(R.array.mode_array_kfire)[5], fire.getItemAtPosition(5));
	}

	@Test
	public void choosingAModeSavesItAndTheFieldsFollow()
	{
		KindleIt form = open();
		((Spinner) form.findViewById(R.id.mode)).setSelection(5);
		// The selection callback is posted, so the looper is idled before reading the saved mode
		// and the hidden email field and from label.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KindleIt.MODE_SD_CARD, prefs().getInt("mode", -1));
		assertEquals(View.GONE, form.findViewById(R.id.email).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.from_label).getVisibility());
	}

	@Test
	public void showFormCheckboxSavesItsFlag()
	{
		open().findViewById(R.id.show_form_before_send).performClick();
		assertTrue(prefs().getBoolean("show_form_before_send", false));
	}

	@Test
	public void saveStoresTheNameAndDefaultSenderThenCloses()
	{
		KindleIt form = open();
		fill(form, " joe@example.com ", "");
		form.findViewById(R.id.save_close_button).performClick();
		assertEquals("joe", prefs().getString("email", null));
		assertEquals("kindle@sender.example", prefs().getString("from", null));
		assertEquals(form.getString(R.string.saved_with_email, "joe@free.kindle.com"), ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());
	}

	@Test
	public void saveWithoutANameKeepsTheFormOpen()
	{
		KindleIt form = open();
		// A blank name saves nothing, shows no toast and leaves the form open.
		fill(form, "  ", "me@example.org");
		form.findViewById(R.id.save_close_button).performClick();
		assertFalse(form.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void saveInSdCardModeAsksForStorageAndClosesOnTheAnswer()
	{
		prefs().edit().putInt("mode", KindleIt.MODE_SD_CARD).commit();
		for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED})
		{
			KindleIt form = open();
			// In SD-card mode, save asks for WRITE_EXTERNAL_STORAGE and waits; the form closes
			// only once onRequestPermissionsResult arrives, toasting "Saved!" when granted and
			// some other text when denied.
			form.findViewById(R.id.save_close_button).performClick();
			PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			assertFalse(form.isFinishing());
			form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
			assertEquals(answer == PackageManager.PERMISSION_GRANTED, "Saved!".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(form.isFinishing());
		}
		// Each of the two answers shows exactly one toast, and the count runs across both forms.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void tls12IsTurnedOnBeforeLollipopOnly() throws Exception
	{
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 21 by reflection and restored in finally, so the other tests keep
		// Robolectric's own level; at 21 the builder gets a Tls12SocketFactory, and at the
		// restored level it does not.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
		try
		{
			SSLSocketFactory factory = KindleItForegroundService.enableTls12OnPreLollipop(new OkHttpClient.Builder()).build().sslSocketFactory();
			assertTrue(factory instanceof Tls12SocketFactory);
			// Port 0 picks any free port; createSocket only connects over TCP, and the enabled
			// protocols can be read without a handshake.
			try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				SSLSocket socket = (SSLSocket) factory.createSocket(listener.getInetAddress(), listener.getLocalPort()))
			{
				assertTrue(Arrays.asList(socket.getEnabledProtocols()).contains("TLSv1.2"));
			}
		} finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertFalse(KindleItForegroundService.enableTls12OnPreLollipop(new OkHttpClient.Builder()).build().sslSocketFactory() instanceof Tls12SocketFactory);
	}

	@Test
	public void spinnerPositionsAndModesMapBothWays()
	{
		// Positions outside 0 to 6, here -1 and 7, fall back to MODE_KINDLE_EMAIL_FREE, and an
		// unknown mode such as 99 maps to position 0.
		assertEquals(KindleIt.MODE_SD_CARD, KindleIt.getModeFromSpinnerPos(5));
		assertEquals(KindleIt.MODE_KINDLE_EMAIL_FREE, KindleIt.getModeFromSpinnerPos(-1));
		assertEquals(KindleIt.MODE_KINDLE_EMAIL_FREE, KindleIt.getModeFromSpinnerPos(7));
		assertEquals(6, KindleIt.getSpinnerPosFromMode(KindleIt.MODE_BOTH));
		assertEquals(0, KindleIt.getSpinnerPosFromMode(99));
	}

	@Test
	public void namesAndSendersAreValidated()
	{
		// The name "joe" passes, while "joe@x" and a blank name fail; a sender needs an @, yet " @
		// " still fails.
		assertTrue(KindleIt.isValidEmail("joe"));
		assertFalse(KindleIt.isValidEmail("joe@x"));
		assertFalse(KindleIt.isValidEmail("  "));
		assertTrue(KindleIt.isValidFrom("a@b"));
		assertFalse(KindleIt.isValidFrom("ab"));
		assertFalse(KindleIt.isValidFrom(" @ "));
	}

	@Test
	public void md5IsTheHexDigestWithLeadingZeros()
	{
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", KindleIt.md5(""));
	}
}
