/*
 * Settings screen that keeps the delivery mode, Kindle address name, sender address and the "show
 * form before send" flag in the "kindle-it" preferences, and that also finishes a share that
 * KindleItSend held back. Every edit is written to preferences at once, and load() redraws the
 * views from them, so stored values rather than widget contents decide what is shown. When a
 * queued service intent arrives, saveClose() adds the edited values to it and starts the
 * foreground service; without one it only saves and closes. The static helpers map modes to
 * spinner positions and check addresses for both activities.
 */
package org.ixderia.kindleit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class KindleIt extends Activity
{

    /**
     * Mode codes are stored under the "mode" preference and sent as the "mode" extra; their
     * numeric order differs from the spinner order, which SPINNER_POS translates.
     */
    protected static final int MODE_KINDLE_EMAIL_FREE = 0;
    protected static final int MODE_SD_CARD = 1;
    protected static final int MODE_BOTH = 2;
    protected static final int MODE_KINDLE_EMAIL_3G = 3;
    protected static final int MODE_KINDLE_CN_3G = 4;
    protected static final int MODE_KINDLE_IDUOKAN = 5;
    protected static final int MODE_PBSYNC = 6;
    /**
     * Request code that onRequestPermissionsResult matches.
     */
    private static final int PTK_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
    private static final String builtFor = "Google Play";

	/**
	 * Service intent from KindleItSend when a share needs the form; while non-null, the button
	 * reads "save and send" and saveClose() starts the send, after which it is cleared.
	 */
	private Intent queuedIntent = null;

	// converts spinner position to mode
	protected static final List<Integer> SPINNER_POS = Arrays.asList(
		MODE_KINDLE_EMAIL_FREE,
		MODE_KINDLE_EMAIL_3G,
		MODE_KINDLE_CN_3G,
		MODE_KINDLE_IDUOKAN,
		MODE_PBSYNC,
		MODE_SD_CARD,
		MODE_BOTH
		);

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on each return so values written while the screen was away are shown.
        load();
    }

    private boolean isKindleFire()
    {
        // Exact, case-sensitive match on the model string; every other model gets the default mode
        // list.
        return Build.MODEL.equals("Kindle Fire");
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		// Null when the form is opened directly rather than from a share.
		queuedIntent = getIntent().getParcelableExtra("queuedIntent");
		
        setContentView(R.layout.main);

		CheckBox show_form_before_send = findViewById(R.id.show_form_before_send);
		show_form_before_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // Perform action on clicks, depending on whether it's now checked
			    boolean checked = ((CheckBox) v).isChecked();
			    // save
			    SharedPreferences prefs = getPrefs();
			    // commit() writes synchronously, so the next share already sees the new flag.
			    prefs.edit().putBoolean("show_form_before_send", checked).commit();
			}
		});

        int array_res = R.array.mode_array;
        // Only the label array changes; SPINNER_POS maps positions the same way whichever array is
        // shown.
        if ( isKindleFire() )
            array_res = R.array.mode_array_kfire;
        Spinner spinner = findViewById(R.id.mode);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, array_res, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        load();
    }

    /**
     * Stores the chosen mode at once and redraws, so field visibility and the charges warning
     * follow the pick without pressing save.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener
	{
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
            // save
            SharedPreferences prefs = getPrefs();
			int selectedMode = getModeFromSpinnerPos(pos);
            prefs.edit().putInt("mode", selectedMode).commit();
            // load() sets the spinner to the saved mode's position, which is the position just
            // picked.
            load();
        }

        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

	/**
	 * Example: position 2 returns SPINNER_POS.get(2) = MODE_KINDLE_CN_3G (4); a negative or
	 * too-large position falls back to MODE_KINDLE_EMAIL_FREE.
	 */
	protected static int getModeFromSpinnerPos(int sp){
		if(sp >= 0 && sp < SPINNER_POS.size()){
			return SPINNER_POS.get(sp);
		}
		return MODE_KINDLE_EMAIL_FREE;
	}

	/**
	 * Reverse lookup; example: MODE_SD_CARD (1) sits at index 5, so 5 is returned; an unknown mode
	 * selects position 0.
	 */
	protected static int getSpinnerPosFromMode(int mode){
		if(SPINNER_POS.contains(mode)) 
			return SPINNER_POS.indexOf(mode);

		return 0;
	}

    /**
     * Same file name as KindleItSend.getPrefs(), so both activities read and write the same keys.
     */
    private SharedPreferences getPrefs()
	{
        // Restore preferences
        return getSharedPreferences("kindle-it", MODE_PRIVATE);
    }

    public void saveClose(View view)
	{
        SharedPreferences prefs = getPrefs();
        String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        String from = ((EditText) findViewById(R.id.from)).getText().toString().trim();
        int mode = prefs.getInt("mode", MODE_KINDLE_EMAIL_FREE);
		// Each later line applies only to its own mode, so the last match wins; unlisted modes
		// such as MODE_SD_CARD and MODE_BOTH keep the free-delivery domain, which is used only in
		// the confirmation toast.
		String domain = mode == MODE_KINDLE_EMAIL_3G ? "kindle.com" : "free.kindle.com";
		domain = mode == MODE_KINDLE_CN_3G ? "kindle.cn" : domain;
		domain = mode == MODE_KINDLE_IDUOKAN ? "iduokan.com" : domain;
		domain = mode == MODE_PBSYNC ? "pbsync.com" : domain;

        // A blank sender falls back to the same default that load() shows.
        if (from.trim().equals("")){
			from = "kindle@sender.example";
		}
        // allow user to input either: joe@example.com or joe
        if (email.contains("@"))
		{
            email = email.split("@", 2)[0];
        }

        if (email.trim().equals(""))
        {
            email = "";
        }

        // Stored before validation, so the form reopens with what was typed even when nothing is
        // sent.
        prefs.edit().putString("email", email).putString("from", from).commit();

	    	// Without a valid name only MODE_SD_CARD goes on; otherwise the method ends here with
	    	// the values saved and the form still open.
	    	if (isValidEmail(email) || mode == MODE_SD_CARD)
	    	{
			if (queuedIntent != null)
			{

				// We were in the middle of Kindling something

				queuedIntent.putExtra("mode", mode);

				// double check parsed values
			    	if ((isValidEmail(email) && isValidFrom(from)) || mode == MODE_SD_CARD)
				{

				    	// Replaces the email and sender that KindleItSend copied from the older
				    	// preferences.
				    	queuedIntent.putExtra("email", email);
					queuedIntent.putExtra("from", from);

					// On API 26 and up this uses startForegroundService, which obliges the service
					// to call startForeground; KindleItForegroundService does so first in
					// onStartCommand.
					ContextCompat.startForegroundService(this, queuedIntent);
					// notify user we're sending to Kindle
	        			KindleItSend.sendingMessage(this, mode, email, from).show();

				} else
				{
					// notify user we're NOT sending to Kindle
					Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
				}

				// Cleared whether or not the send started, and the form closes in both cases.
				queuedIntent = null;

				finish();
			}
			else
			{
				// Local saving needs external storage write access; when it is not yet granted,
				// the request is made and onRequestPermissionsResult finishes the activity instead
				// of this branch.
				if ((mode == MODE_SD_CARD) || (mode == MODE_BOTH))
				{
					int permissionCheck = ContextCompat.checkSelfPermission(KindleIt.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(KindleIt.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PTK_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
						} else
						{
					        	Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();

							finish();
						}
				} else
				{
	            			// Example: name "joe" in free mode formats saved_with_email with
	            			// "joe@" followed by the free-delivery domain.
	            			Toast.makeText(this, String.format( getString(R.string.saved_with_email), email+"@"+domain), Toast.LENGTH_SHORT).show();

					finish();
				}
			}
		}
    }

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the storage request gets a toast; the finish() below runs for any request code.
    switch (requestCode) {
        case PTK_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Saved!", Toast.LENGTH_SHORT).show();

            } else {

	     		Toast.makeText(this, "You must grant permission if you want Push to Kindle to save locally.", Toast.LENGTH_SHORT).show();

            }
        }
    }
	finish();
}

    /**
     * Called from onCreate, onResume and after each mode pick; it rewrites every view from
     * preferences, so unsaved typing in the fields is replaced.
     */
    private void load()
	{
        // Restore preferences
        SharedPreferences prefs = getPrefs();
        EditText eml = findViewById(R.id.email);
        eml.setText(prefs.getString("email", ""));

        EditText fr = findViewById(R.id.from);
        // This default matches the sender fallback in saveClose().
        fr.setText(prefs.getString("from", "kindle@sender.example"));

        int mode = prefs.getInt("mode", MODE_KINDLE_EMAIL_FREE);

        // set spinner value
		int sp = getSpinnerPosFromMode(mode);
        Spinner spinner = findViewById(R.id.mode);
		spinner.setSelection(sp);

        CheckBox show_form_before_send = findViewById(R.id.show_form_before_send);
        show_form_before_send.setChecked(prefs.getBoolean("show_form_before_send", false));

        // show/hide email if needed
        int email_visibility = mode == MODE_SD_CARD ? View.GONE : View.VISIBLE;

        findViewById(R.id.email).setVisibility(email_visibility);
        findViewById(R.id.email_label).setVisibility(email_visibility);
        findViewById(R.id.from).setVisibility(email_visibility);
        findViewById(R.id.from_label).setVisibility(email_visibility);

        // Shown only for MODE_KINDLE_EMAIL_3G; the text is HTML and LinkMovementMethod makes its
        // links tappable.
        int charges_visibility = mode == MODE_KINDLE_EMAIL_3G ? View.VISIBLE : View.GONE;
        findViewById(R.id.charges_warning).setVisibility(charges_visibility);
        TextView chargesWarning = findViewById(R.id.charges_warning);
		chargesWarning.setText(Html.fromHtml(getString(R.string.charges_warning)));
		chargesWarning.setMovementMethod(LinkMovementMethod.getInstance());

        // show 'Save and Send' when relevant
        if (queuedIntent != null)
		{
            // With a queued share only the button label changes and the instructions are left as
            // they are.
            Button b = findViewById(R.id.save_close_button);
            b.setText(R.string.save_and_send);
        } else
		{
            String marketUrl;
            String instructions;
            // MODE_SD_CARD gets the Kindle app instructions and every other mode the device
            // instructions; any %MARKET-URL% placeholder in the combined text is then replaced
            // with the matching store link.
            if (mode == MODE_SD_CARD)
			{
                instructions = getString(R.string.instructions_kindle_app);
                marketUrl = "https://www.amazon.com/gp/mas/dl/android?p=com.amazon.kindle";
            } else
			{
                instructions = getString(R.string.instructions_kindle_device);
                marketUrl = "https://market.android.com/details?id=com.amazon.kindle";
            }
           	instructions += getString(R.string.instructions_test_articles);
           	instructions += "<p>Version: 2.4";
 			instructions += "</p>";
            TextView v = findViewById(R.id.instructions);
            v.setText(Html.fromHtml(instructions.replace("%MARKET-URL%", marketUrl)));
            v.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected static boolean isValidEmail(String e) {
        return !e.trim().equals("") && !e.contains("@");
	}

    protected static boolean isValidFrom(String f) {
        // Minimal shape check: "a@b" passes (length 3), while "ab" and "@b" fail.
        return f.contains("@") && f.trim().length() >= 3;
    }

    /**
     * Hex MD5 of the string's default-charset bytes, used by the service to name saved files;
     * returns "" if MD5 is unavailable.
     */
    protected static String md5(String s)
	{
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking turns the signed byte into 0–255, so -1 becomes 255 and prints as "ff";
                // %02x pads single digits, so 16 bytes always give 32 characters.
                int h = messageDigest[i] & 0xff;
                hexString.append(String.format("%02x", h));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            ;
        }
        return "";
    }
}
