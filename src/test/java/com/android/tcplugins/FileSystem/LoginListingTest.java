/*
 * Checks log-in and listing for the connection "work". Listing a connection without a usable token
 * runs the host's sign-in, and its result is stored in ConnectSettings and the default
 * preferences. Listings come back as PluginItems, paged by a cursor when the server returns few
 * entries per page.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Log-in and listing */
public class LoginListingTest extends StandInTest {

	/**
	 * Builds a new ConnectSettings for "work" on each call, so each assertion reads what was
	 * saved.
	 */
	private ConnectSettings settings() {
		return new ConnectSettings(RuntimeEnvironment.getApplication(), "work");
	}

	@Test
	public void logInStoresTheTokenAndTheAccountsMail() {
		assertEquals(0, host.list("/work").size());
		assertEquals(1, host.signIn.logins);
		assertEquals(server.token, settings().accessToken);
		assertEquals("me@example.com", settings().username);
		assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("lastemail", ""));
		host.list("/work");
		assertEquals(1, host.signIn.logins);
	}

	@Test
	public void rejectedTokenIsClearedAndLogInRunsAgain() {
		ConnectSettings stale = settings();
		// The server rejects this saved token. The listing still succeeds after exactly one new
		// log-in, which replaces the token.
		stale.accessToken = "expired";
		stale.save();
		assertEquals(0, host.list("/work").size());
		assertEquals(1, host.signIn.logins);
		assertEquals(server.token, settings().accessToken);
	}

	@Test
	public void leavingTheLogInWithoutTokenListsNothing() {
		// The sign-in gives back no token, so the listing is null and the stored token is empty.
		host.signIn.token = null;
		assertNull(host.list("/work"));
		assertEquals("", settings().accessToken);
	}

	@Test
	public void signInPageTakesATokenWhenNoConnectionWaits() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lastemail", "me@example.com").commit();
		// No connection waits for a token here, yet the authorize page still leaves the server's
		// token in PluginService.tokenSecret.
		host.signIn.serve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dropbox.com/oauth2/authorize")));
		assertEquals(server.token, PluginService.getInstance().tokenSecret);
	}

	@Test
	public void listsNamesSizesTimesAndFolders() throws Exception {
		File file = write(new File(account, "dir/a.txt"), 1234);
		// 1700000000000 is in milliseconds, the same unit the item's lastModified carries.
		file.setLastModified(1700000000000L);
		new File(account, "dir/sub").mkdirs();
		List<PluginItem> items = host.list("/work/dir");
		assertEquals(2, items.size());
		assertEquals("a.txt", items.get(0).name);
		assertEquals(1234, items.get(0).size);
		assertEquals(1700000000000L, items.get(0).lastModified);
		assertEquals("sub <dir> true", items.get(1).name + " " + items.get(1).info + " " + items.get(1).isDirectory);
	}

	@Test(timeout = 20000)
	public void moreItemContinuesByCursor() throws Exception {
		for (String name : new String[]{"a", "b", "c"})
			write(new File(account, "dir/" + name), 1);
		// With two entries per page, three files need a second page. The first listing ends in an
		// item named "\t" with info "More...", and listing "1/work/dir" continues from the cursor
		// with "c". A third call, with nothing left, returns null.
		server.pageSize = 2;
		List<PluginItem> first = host.list("/work/dir");
		assertEquals(3, first.size());
		assertEquals("\t More...", first.get(2).name + " " + first.get(2).info);
		List<PluginItem> rest = host.list("1/work/dir");
		assertEquals(1, rest.size());
		assertEquals("c", rest.get(0).name);
		assertNull(host.list("1/work/dir"));
	}
}
