/*
 * Checks the options the host sets through setOption, the connection thumbnail, the settings
 * screen and its dialogs, and the settings backup. It also checks the permission and loading
 * screens, all with the connection "work" from StandInTest.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.Host;

/** Options, icon, settings screen, backup and the other screens */
public class OptionsScreensTest extends StandInTest {

	@Test
	public void rootOptionTurnsListingBelowTheRootOffAndOn() {
		// Value 0 for option 8 on "/" makes "/work" list as null, while the root still shows the
		// new item and "work". Value 1 on the connection path makes it list again.
		host.setOption("/", 0, 8);
		assertNull(host.list("/work"));
		assertEquals(2, host.list("/").size());
		host.setOption("///work/", 1, 8);
		assertEquals(0, host.list("/work").size());
	}

	@Test
	public void languageOptionRereadsTheNewItem() {
		// The default locale is kept so the test can check that the empty value restores it.
		Locale before = Locale.getDefault();
		// Value "de" for option 4096 switches the language, so the root's first item is read again
		// as "<Neue Verbindung>".
		host.setOption("de", 0, 4096);
		assertEquals("de", PluginService.getInstance().locale.getLanguage());
		assertEquals("<Neue Verbindung>", host.list("/").get(0).name);
		host.setOption("", 0, 4096);
		assertEquals(before, Locale.getDefault());
		assertEquals("<New connection>", host.list("/").get(0).name);
	}

	/**
	 * Opens the settings screen and reports whether its theme resolves isLightTheme to a non-zero
	 * value.
	 */
	private boolean lightSettingsScreen() {
		MainPreferenceActivity screen = host.openSettings();
		TypedValue light = new TypedValue();
		screen.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
		return light.data != 0;
	}

	@Test
	public void themeOptionGivesTheSettingsScreenItsTheme() {
		// Option 4097 takes "LIGHT" or "DARK", and each value must reach the next settings screen
		// opened.
		host.setOption("LIGHT", 0, 4097);
		assertTrue(lightSettingsScreen());
		host.setOption("DARK", 0, 4097);
		assertTrue(!lightSettingsScreen());
	}

	@Test
	public void connectionsHaveAThumbnail() {
		// A connection gets a 48-pixel-wide icon, while a file inside one gets none.
		Bitmap icon = host.thumbnail("/work");
		assertNotNull(icon);
		assertEquals(48, icon.getWidth());
		assertNull(host.thumbnail("/work/file.txt"));
	}

	/**
	 * Clicks a setting and joins the dialog's title, message and positive-button text with '|', so
	 * one string shows all three.
	 */
	private String click(MainPreferenceActivity screen, String key) {
		AlertDialog dialog = Host.clickSetting(screen, key);
		return shadowOf(dialog).getTitle() + "|" + ((TextView) dialog.findViewById(android.R.id.message)).getText()
				+ "|" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText();
	}

	@Test
	public void settingsScreenShowsAboutAndLicenses() {
		MainPreferenceActivity screen = host.openSettings();
		String about = click(screen, "version_info");
		assertTrue(about, about.startsWith("About TotalDrop plugin|TotalDrop file system plugin, version 1.0\n"));
		String licenses = click(screen, "licenses");
		assertTrue(licenses, licenses.startsWith("Licenses|Dropbox Core SDK for Java"));
		assertTrue(licenses.contains("Apache License") && licenses.endsWith("|github.com - Dropbox API"));
	}

	@Test
	public void settingsAreBackedUpAndRestoredOnBind() {
		// The backup folder is made first; building a Host then writes the settings of "work" to
		// TotalDrip/TotalDrip_work.xml there. After the shared preferences are deleted, building
		// another Host restores that file.
		File backup = new File(Environment.getExternalStorageDirectory(), ".TotalCommander/backup");
		backup.mkdirs();
		new Host();
		File saved = new File(backup, "TotalDrip/TotalDrip_work.xml");
		assertTrue(saved.isFile());
		File prefs = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "shared_prefs");
		for (File f : prefs.listFiles())
			f.delete();
		new Host();
		assertTrue(new File(prefs, "TotalDrip_work.xml").isFile());
	}

	@Test
	public void permissionScreenRecordsTheAnswer() {
		Utilities.permissionResult = 0;
		// Launching the screen asks for POST_NOTIFICATIONS. A granted answer stores 1 in
		// Utilities.permissionResult and closes the screen.
		PermissionRequestActivity screen = Robolectric.buildActivity(PermissionRequestActivity.class).setup().get();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals("android.permission.POST_NOTIFICATIONS", asked[0]);
		screen.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(1, Utilities.permissionResult);
		assertTrue(screen.isFinishing());

		Utilities.permissionResult = 0;
		// Pausing and stopping the screen without any answer stores -1.
		Robolectric.buildActivity(PermissionRequestActivity.class).setup().pause().stop();
		assertEquals(-1, Utilities.permissionResult);
	}

	@Test
	public void loadingScreenLogsAndCloses() {
		// The loading screen finishes at once and writes its first log line under the tag
		// "TotalDrip".
		assertTrue(Robolectric.buildActivity(LoadingActivity.class).setup().get().isFinishing());
		assertEquals("Windows Live plugin loading", ShadowLog.getLogsForTag("TotalDrip").get(0).msg);
	}
}
