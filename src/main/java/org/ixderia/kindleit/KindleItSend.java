/*
 * Receives a shared URL and checks it, then either starts KindleItForegroundService at once with
 * the stored settings or opens the KindleIt form with the prepared service intent. It has no
 * screen of its own, and every path calls finish(). Opened without a share, it just opens the
 * form. sendingMessage builds the "sending" toast used here and by KindleIt once a send starts.
 */
package org.ixderia.kindleit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KindleItSend
	extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// without a shared URL the form is simply opened
		Boolean openForm = true;

        Intent i = this.getIntent();
        Intent queuedIntent = null;

        // Only ACTION_SEND is handled; any other launch falls through with queuedIntent null and
        // opens the form.
        if (i != null && Intent.ACTION_SEND.equals(i.getAction()))
		{
			String url = i.getStringExtra(Intent.EXTRA_TEXT);

			// valid URL?
			if (url == null)
			{
				finish();
				Toast.makeText(this, getString(R.string.error_invalid_url), Toast.LENGTH_SHORT).show();
				return;
			}

			boolean valid = true;
			try
			{
				// Parsing here is only a check; when it succeeds, url keeps the raw text.
				new URL(url);
			} catch (MalformedURLException e)
			{
				// try extracting url
				Pattern p = Pattern.compile("\\b(https?://[^\\s]+)", Pattern.CASE_INSENSITIVE);
				Matcher m = p.matcher(url);
				if (m.find())
				{
					url = m.group(1);
				} else
					{
					valid = false;
				}
			}

			if (!valid)
			{
				finish();
				Toast.makeText(this, getString(R.string.error_invalid_url), Toast.LENGTH_SHORT).show();
				return;
			}

			// check for permitted protocols
			URL parsedUrl;
			try
			{
				parsedUrl = new URL(url);
				// Text that parsed on its own may still use another scheme, such as ftp, which is
				// rejected here.
				if (!parsedUrl.getProtocol().toLowerCase().equals("http") && !parsedUrl.getProtocol().toLowerCase().equals("https"))
				{
					finish();
					Toast.makeText(this, getString(R.string.error_invalid_url_scheme), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (MalformedURLException e)
			{
				// shouldn't happen
				finish();
				Toast.makeText(this, getString(R.string.error_invalid_url), Toast.LENGTH_SHORT).show();
				return;
			}


			// use saved preferences
		    SharedPreferences prefs = getPrefs();

		    int mode = prefs.getInt("mode", KindleIt.MODE_KINDLE_EMAIL_FREE);
			String email = prefs.getString("email", "");
			String from = prefs.getString("from", "");

			// Assumes a direct send; the checks below can only switch back to the form.
			openForm = false;

			// MODE_SD_CARD needs no address; every other mode, MODE_BOTH included, needs a valid
			// stored name and sender.
			if(mode != KindleIt.MODE_SD_CARD && (!KindleIt.isValidEmail(email) || !KindleIt.isValidFrom(from))){
				openForm = true;
			}

			if (prefs.getBoolean("show_form_before_send", false))
			{
				openForm = true;
			}

            // Built in both cases so the form can finish the send with the same URL.
            queuedIntent = new Intent(this, KindleItForegroundService.class);
			queuedIntent.putExtra("url", url);
			queuedIntent.putExtra("email", email);
			queuedIntent.putExtra("from", from);
			queuedIntent.putExtra("mode", mode);

			if (openForm == false)
			{
				finish();

				ContextCompat.startForegroundService(this, queuedIntent);

				// notify user we've sent to Kindle
				KindleItSend.sendingMessage(this, mode, email, from).show();
				return;
			}
		}

		if (openForm)
		{
			finish();

			// open form
			Intent k = new Intent(this, KindleIt.class);
			// KindleIt.onCreate reads this extra back; it is null when no share was received.
			k.putExtra("queuedIntent", queuedIntent);
			startActivity(k);
		}

	}

    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

	/**
	 * Example: MODE_BOTH with name "joe" formats sending_to_both with "joe@" and the free-delivery
	 * domain, because BOTH is not in the domain chain; MODE_SD_CARD leaves msg empty in the first
	 * block and so gets sending_to_kindle_app.
	 */
	protected static Toast sendingMessage(Activity context, int mode, String email, String from)
	{
		String domain = mode == KindleIt.MODE_KINDLE_EMAIL_3G ? "kindle.com" : "free.kindle.com";
		domain = mode == KindleIt.MODE_KINDLE_CN_3G ? "kindle.cn" : domain;
		domain = mode == KindleIt.MODE_KINDLE_IDUOKAN ? "iduokan.com" : domain;
		domain = mode == KindleIt.MODE_PBSYNC ? "pbsync.com" : domain;

		String msg = "";
		if ((mode == KindleIt.MODE_KINDLE_EMAIL_FREE) ||
			(mode == KindleIt.MODE_KINDLE_EMAIL_3G) ||
			(mode == KindleIt.MODE_KINDLE_CN_3G) ||
			(mode == KindleIt.MODE_KINDLE_IDUOKAN) ||
			(mode == KindleIt.MODE_PBSYNC) ||
			(mode == KindleIt.MODE_BOTH))
			{
				msg = String.format( context.getString(R.string.sending_to_kindle_email), email+"@"+domain);
		}
        if ((mode == KindleIt.MODE_SD_CARD) || (mode == KindleIt.MODE_BOTH))
        {
		if (msg.equals(""))
			msg = context.getString(R.string.sending_to_kindle_app);
        else
            msg = String.format( context.getString(R.string.sending_to_both), email+"@"+domain);
        }
		return Toast.makeText(context, msg, Toast.LENGTH_SHORT);
	}

    /**
     * Same preferences file that KindleIt writes, where the values read above come from.
     */
    private SharedPreferences getPrefs()
	{
        // Restore preferences
        return getSharedPreferences("kindle-it", MODE_PRIVATE);
    }
}
