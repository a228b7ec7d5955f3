/*
 * Runs KindleItForegroundService under Robolectric against a local ConversionServer that is
 * created before and stopped after each test, and checks per mode what reaches the server, what
 * file lands on external storage and which toasts appear. start builds the service with a fixed
 * url, name, sender and mode and delivers one start command; finish polls until the service stops
 * itself, then idles the main looper so toasts posted from its worker are recorded; run chains the
 * two. The server's fields keep only the latest send or download, so each assertion reads them
 * right after its run.
 */
package org.ixderia.kindleit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import conversion.ConversionServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KindleItForegroundServiceTest
{
	/**
	 * The space in the url checks that it survives encoding into the request and the server's
	 * UTF-8 decoding unchanged.
	 */
	private static final String URL = "https://example.org/a?b=c d";
	private ConversionServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new ConversionServer();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private static KindleItForegroundService start(int mode)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KindleItForegroundService.class)
			.putExtra("url", URL).putExtra("email", "joe").putExtra("from", "me@example.org").putExtra("mode", mode);
		return Robolectric.buildService(KindleItForegroundService.class, intent).create().startCommand(0, 1).get();
	}

	// Waits for the service's worker to stop it, then shows the toasts that it posted.
	private static KindleItForegroundService finish(KindleItForegroundService service) throws InterruptedException
	{
		while (!shadowOf(service).isStoppedBySelf())
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private static KindleItForegroundService run(int mode) throws InterruptedException
	{
		return finish(start(mode));
	}

	@Test
	public void sendPostsTheUrlToTheServerInTheForeground() throws Exception
	{
		Notification notification = shadowOf(run(KindleIt.MODE_KINDLE_EMAIL_FREE)).getLastForegroundNotification();
		assertEquals(KindleItForegroundService.CHANNEL_ID, notification.getChannelId());
		assertEquals(URL, server.url);
		assertEquals("joe@free.kindle.com", server.email);
		assertEquals("me@example.org", server.from);
	}

	@Test
	public void eachMailModePostsToItsDomain() throws Exception
	{
		int[] modes = {KindleIt.MODE_KINDLE_EMAIL_3G, KindleIt.MODE_KINDLE_CN_3G, KindleIt.MODE_KINDLE_IDUOKAN, KindleIt.MODE_PBSYNC};
		String[] domains = {"kindle.com", "kindle.cn", "iduokan.com", "pbsync.com"};
		// The runs share one server and each one overwrites email, so the assertion after each run
		// sees only that mode's address.
		for (int i = 0; i < modes.length; i++)
		{
			run(modes[i]);
			assertEquals("joe@" + domains[i], server.email);
		}
	}

	private static File mobi()
	{
		// The service saves to kindle/ki_ plus the md5 of URL plus .mobi under external storage,
		// so the test looks there.
		return new File(Environment.getExternalStorageDirectory(), "kindle/ki_" + KindleIt.md5(URL) + ".mobi");
	}

	private static boolean toasted(int message)
	{
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(message));
	}

	@Test
	public void sdCardModeSavesTheEbookAndPostsNothing() throws Exception
	{
		run(KindleIt.MODE_SD_CARD);
		assertArrayEquals(ConversionServer.ebook(URL), Files.readAllBytes(mobi().toPath()));
		assertTrue(toasted(R.string.article_ready_to_read));
		assertNull(server.url);
	}

	@Test
	public void bothModeMailsAndSavesTheEbook() throws Exception
	{
		run(KindleIt.MODE_BOTH);
		assertEquals(URL, server.url);
		assertTrue(mobi().exists());
	}

	@Test
	public void savingToastsAnEbookAlreadyThereAndANetworkError() throws Exception
	{
		mobi().getParentFile().mkdirs();
		// An existing empty file at that path is enough for the service to report the ebook as
		// already there, and downloadedUrl staying null shows that it skipped the download.
		mobi().createNewFile();
		run(KindleIt.MODE_SD_CARD);
		assertTrue(toasted(R.string.already_in_kindle_library));
		assertNull(server.downloadedUrl);

		mobi().delete();
		// With the file gone and the server stopped, the download's connection fails and the
		// service toasts the network error.
		server.stop();
		run(KindleIt.MODE_SD_CARD);
		assertTrue(toasted(R.string.error_downloading_network));
	}

	@Test
	public void sendReturnsAtOnceFromASilentServerAndToastsTheFailure() throws Exception
	{
		server.stop();
		KindleItForegroundService service;
		// A plain socket bound to 443 accepts connections but never answers the TLS handshake; the
		// check below requires start to return within 10 seconds (10_000_000_000 ns), so the send
		// must not block the thread that starts the service.
		try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1")))
		{
			long begin = System.nanoTime();
			service = start(KindleIt.MODE_KINDLE_EMAIL_FREE);
			assertTrue(System.nanoTime() - begin < 10_000_000_000L);
		}
		finish(service);
		assertTrue(toasted(R.string.error_sending));
	}
}
