/*
 * Foreground service that carries out one share: depending on the mode extra, it posts the URL
 * with the full Kindle address to the send endpoint, downloads a converted file to external
 * storage, or does both. onStartCommand promotes the service to the foreground with a notification
 * and then runs the network work on a new thread, which calls stopSelf() when done. Results reach
 * the user as toasts posted through mHandler, which is created on the main thread in onCreate so
 * the worker thread can show them. Both network methods build their OkHttp clients through
 * enableTls12OnPreLollipop.
 */
package org.ixderia.kindleit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class KindleItForegroundService extends Service
{
	public static final String CHANNEL_ID = "PushToKindleServiceChannel";
        /**
         * Tied to the main thread's looper because it is created in onCreate, which runs there.
         */
        Handler mHandler;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26; below that, the notification is built
		// without creating one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		        NotificationChannel serviceChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		}
	}

        /**
         * Carries one message so that the toast is shown on the handler's thread.
         */
        private class DisplayToast implements Runnable{
            String mText;

            public DisplayToast(String text){
                mText = text;
            }

            public void run(){
                Toast.makeText(KindleItForegroundService.this, mText, Toast.LENGTH_SHORT).show();
            }
        }

	private void displayToast(String text) {
		// Also called on the worker thread, so the toast is posted to the main thread.
		mHandler.post(new DisplayToast(text));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The channel must exist before a notification that names it is posted; creating it again
		// with the same id causes no error.
		createNotificationChannel();

		Intent notificationIntent = new Intent(this, KindleIt.class);
		// Tapping the notification opens the settings screen.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
														   .setContentTitle("Push to Kindle")
														   .setContentText("Processing...")
														   .setSmallIcon(R.drawable.icon)
														   .setContentIntent(pendingIntent)
														   .build();
		// Must come promptly after startForegroundService; 1 is the notification's id.
		startForeground(1, notification);

		String url = intent.getStringExtra("url");
		String email = intent.getStringExtra("email");
		String from = intent.getStringExtra("from");
		// A missing extra is treated as MODE_KINDLE_EMAIL_FREE.
		int mode = intent.getIntExtra("mode", KindleIt.MODE_KINDLE_EMAIL_FREE);

		// The post and the download wait on the network, so they run off the main thread, and
		// the service stops when they are done.
		new Thread(new Runnable() {
			public void run() {
				// MODE_BOTH matches both checks, so it posts first and then downloads, one after
				// the other on this thread.
				if ((mode == KindleIt.MODE_KINDLE_EMAIL_FREE) ||
					(mode == KindleIt.MODE_KINDLE_EMAIL_3G) ||
					(mode == KindleIt.MODE_KINDLE_CN_3G) ||
					(mode == KindleIt.MODE_KINDLE_IDUOKAN) ||
					(mode == KindleIt.MODE_PBSYNC) ||
					(mode == KindleIt.MODE_BOTH))
					{
						postData(url, email, from, mode);
					}
				if ((mode == KindleIt.MODE_SD_CARD) || (mode == KindleIt.MODE_BOTH))
					{
						saveMobi(url);
					}

				// Runs only after both steps have returned.
				stopSelf();
			}
		}).start();
		
		displayToast("Test");

		// The service is not restarted with a null intent if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Errors are reported rather than thrown: a failed call, an error status or the failure header
	 * shows error_sending, while an encoding failure is only logged.
	 */
	public void postData(String url, String email, String from, int mode)
    {
        try
        {
            // The shared URL is percent-encoded as UTF-8 bytes.
            String posturl = "https://pushtokindle.example/send.php?" +
								"context=send&" +
								"url=" + URLEncoder.encode(url,"UTF-8");

			// Same mode-to-domain chain as in the activities; the last matching line wins and any
			// unlisted mode keeps the free domain.
			String site = "free.kindle.com";
			site = mode == KindleIt.MODE_KINDLE_EMAIL_3G ? "kindle.com" : site;
			site = mode == KindleIt.MODE_KINDLE_CN_3G ? "kindle.cn" : site;
			site = mode == KindleIt.MODE_KINDLE_IDUOKAN ? "iduokan.com" : site;
			site = mode == KindleIt.MODE_PBSYNC ? "pbsync.com" : site;

			// The stored name joined with "@" to the mode's domain, because the form keeps only
			// the part before "@".
			String fullEmail = email+"@"+site;

            RequestBody body = new FormBody.Builder()
							   .add("email", fullEmail)
							   .add("from", from)
							   .build();

			Call call;
			// Connect and write may wait up to 30 s each, and reading the reply up to 120 s.
			OkHttpClient client =
				KindleItForegroundService.enableTls12OnPreLollipop(new OkHttpClient.Builder())
				.connectTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS)
				.build();
            Request request = new Request.Builder()
								.url(posturl)
								.post(body)
								.build();
			Response response = null;

            try {

				call = client.newCall(request);
				response = call.execute();

				// An error status or the failure header means that nothing was mailed.
				if (!response.isSuccessful() || response.headers().names().contains("X-PushToKindle-Failed")) {
					displayToast(getString(R.string.error_sending));
				}
				response.close();
            }
            catch (IOException e) {
				Log.d("exception", e.toString());
				displayToast(getString(R.string.error_sending));
			}
	    }
        catch (IOException e)
        {
            Log.d("exception", e.toString());
        }
    }
 
	/**
	 * Saves the converted file once per URL in a kindle folder at the external storage root; the
	 * name comes from md5(url), so sharing the same URL again finds the file and skips the
	 * request.
	 */
	public void saveMobi(String url)
	{
        try
        {
            String qurl = "https://pushtokindle.example/send.php?" +
							"context=download&" +
							"format=mobi&" +
							"url=" + URLEncoder.encode(url,"UTF-8");

            BufferedOutputStream fos = null;

            File cardDir = Environment.getExternalStorageDirectory();
            File kindleDir = new File(cardDir.getAbsolutePath() + "/kindle");
            kindleDir.mkdirs();  // create if needed

            // save to /sdcard/kindle/
            File mobi = new File(kindleDir, "ki_" + KindleIt.md5(url) + ".mobi");

            // The same URL always hashes to the same 32-character name, so a repeat share lands
            // here.
            if (mobi.exists())
            {
                displayToast(getString(R.string.already_in_kindle_library));
            } else
			{

				Request request =
					new Request.Builder()
					.url(qurl)
					.get()
					.build();

				Response response = null;

				Call call = enableTls12OnPreLollipop(new OkHttpClient.Builder())
							.connectTimeout(30, TimeUnit.SECONDS)
							.writeTimeout(30, TimeUnit.SECONDS)
							.readTimeout(120, TimeUnit.SECONDS)
							.build()
							.newCall(request);

				response = call.execute();

				if (!response.isSuccessful()){
					Log.w("Push to Kindle", "Error " + response.code() + " retrieving " + url);
					displayToast(getString(R.string.error_downloading_kindle_file_with_code) + " " + response.code());
				}
                else
				{
					// correct content-type?
					if (response.headers().names().contains("Content-Type")
						&& response.header("Content-Type").toLowerCase().equals("application/x-mobipocket-ebook"))
					{
						// Reached only when Content-Type equals the mobipocket type exactly,
						// ignoring case; a value that carries parameters such as a charset takes
						// the else branch.
						if (response.body() == null) {
							displayToast(getString(R.string.error_converting_article));
							return;
						}
                        InputStream inStream = response.body().byteStream();

						fos = new BufferedOutputStream(new FileOutputStream(mobi));

						// Copies in 1 KB chunks until read() returns -1 at the end of the stream.
						final byte data[] = new byte[1024];
						int count;
						try {
							while ((count = inStream.read(data)) > 0) {
							    fos.write(data, 0, count);
							}
						} catch (IOException e) {
							// A partial file would later be taken as already saved.
							inStream.close();
							fos.close();
							mobi.delete();
							// Rethrown to the outer catch, which shows error_downloading_network.
							throw e;
						}

						inStream.close();
						fos.close();

						displayToast(getString(R.string.article_ready_to_read));
					}
					else
					{
						Log.w("Push to Kindle", "Content-Type not application/x-mobipocket-ebook");
						displayToast(getString(R.string.error_downloading_kindle_file));
					}
				}
				// Releases the response once a status has been received and handled.
				response.close();
            }
        }
        catch (IOException e)
        {
            Log.d("exception", e.toString());
            // Any I/O failure, whether in encoding, opening the file or the call, ends here with
            // the network error toast.
            displayToast(getString(R.string.error_downloading_network));
        }
    }

	public void onCreate()
	{
		super.onCreate();
		// displayToast depends on this; onCreate runs before onStartCommand, so the handler exists
		// before the worker starts.
		mHandler = new Handler();
	}

	/**
	 * Acts only on API 16 to 21 (JELLY_BEAN up to before LOLLIPOP_MR1), installing a
	 * Tls12SocketFactory around a TLSv1.2 context; on other versions the builder is returned
	 * untouched.
	 */
	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				SSLContext sc = SSLContext.getInstance("TLSv1.2");
				// Null arguments select the default key managers, trust managers and random
				// source.
				sc.init(null, null, null);
				client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
	
				ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
					.tlsVersions(TlsVersion.TLS_1_2)
					.build();
	
				// The list is in order of preference: the TLS 1.2-only modern spec first, then the
				// compatible spec, then cleartext so plain http URLs still connect.
				List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
				specs.add(cs);
				specs.add(ConnectionSpec.COMPATIBLE_TLS);
				specs.add(ConnectionSpec.CLEARTEXT);
	
				client.connectionSpecs(specs);
			} catch (Exception exc) {
				// The failure is logged, and the builder is returned with whatever was set before
				// the exception.
				Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
			}
		}
	
		return client;
	}
}
