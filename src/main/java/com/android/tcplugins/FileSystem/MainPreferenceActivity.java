/*
 * Shows the main settings screen from a preference XML resource and opens two dialogs from it. One
 * is an about box that shows the installed version name. The other shows a licence text read from
 * a raw resource, with a button that opens the library's project page in a browser. Taps are
 * matched against the preferences keyed version_info and licenses.
 */
package com.android.tcplugins.FileSystem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ghisler.tcplugins.totaldrip.R;

import java.io.InputStream;

/**
 * Provides a simple preference screen for the main menu
 *
 */
public class MainPreferenceActivity extends PreferenceActivity {

	private void showLicenses() {
		DialogInterface.OnClickListener launchLink = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/dropbox/dropbox-sdk-java"));
				try {
					// If no viewer can be started, for example when no app handles the link, the
					// failure is ignored.
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		};
				
		DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		String s = "";
		// The text is read in 1024-byte chunks, and each chunk is decoded as UTF-8 and appended; a
		// read error keeps whatever was read so far.
		InputStream is = getResources().openRawResource(R.raw.license);

		byte[] buf = new byte[1024];
		int len;
		try {
			while ((len = is.read(buf)) > 0)
			{
				s = s + Utilities.bytesToString(buf, 0, len, "UTF-8");
			}
		} catch (Exception e) {
		}
		try {
			is.close();
		} catch (Exception e) {
		}

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.licenses))
		.setMessage(s)
		.setPositiveButton("github.com - Dropbox API", launchLink)
		.setNegativeButton(getString(R.string.OK), doNothing )
		.show();
	}

	private void showAbout() {
		DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		String versionName ="";
		try{
			// Falls back to an empty version string if the package lookup fails.
			versionName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
		}catch(Exception e) {}
		
		String title = getString(R.string.title_aboutPlugin).replace("LAN", "TotalDrop");
		String caption = getString(R.string.about1).replace("LAN", "TotalDrop");
		
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(caption + " " + versionName + '\n' +
		    "Copyright \u00a9\n"  +
		    "2011-2017 J. Doe,\n" + 
		    "Sample Vendor Inc.\n" + 
		    "http://www.vendor.example")
		.setNegativeButton(getString(R.string.OK), doNothing )
		.show();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Called before super.onCreate, so it runs before the activity is set up.
		PluginService.getInstance().initActivity(this);
		super.onCreate(savedInstanceState);
		// The activity reports RESULT_CANCELED unless something later sets another result.
		setResult(RESULT_CANCELED);
		addPreferencesFromResource(R.xml.mainpreferences);
	}

	@Override  
	public boolean onPreferenceTreeClick (PreferenceScreen preferenceScreen, Preference preference)
	{
		// Compares object identity with the looked-up preferences; in every case the click is then
		// passed on to the superclass.
		if (preference == findPreference("version_info"))
			showAbout();
		else if (preference == findPreference("licenses"))
			showLicenses();
		
		return super.onPreferenceTreeClick (preferenceScreen,preference);
	}

}
