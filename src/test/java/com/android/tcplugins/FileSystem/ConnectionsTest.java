/*
 * Drives a freshly built Host with no saved connections through the plugin's root. The host's
 * answers queue supplies the text for each name prompt, command(path, "open") returns a result
 * code and a path, and list returns the items shown.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ghisler.tcplugins.totaldrip.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Binding, the root listing, new connections and opening one */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
	private final Host host = new Host();
	private final String newItem = RuntimeEnvironment.getApplication().getString(R.string.newItem);

	/**
	 * Turns items into names, with '/' appended to folders, so that a listing compares as plain
	 * strings.
	 */
	private List<String> names(List<PluginItem> items) {
		List<String> names = new ArrayList<>();
		for (PluginItem item : items)
			names.add(item.name + (item.isDirectory ? "/" : ""));
		return names;
	}

	@Test
	public void bindsAndKeepsTheCallbacks() {
		assertEquals(98303, host.status());
		host.list("/");
		assertEquals("LIST /", host.messages.get(0));
	}

	@Test
	public void rootListsTheNewItemThenEachConnection() {
		host.answers.add("work");
		host.command("/" + newItem, "open");
		host.answers.add("home");
		host.command("/" + newItem, "open");
		List<String> names = names(host.list("/"));
		assertEquals(newItem, names.get(0));
		assertEquals(3, names.size());
		assertTrue(names.contains("work/") && names.contains("home/"));
	}

	@Test
	public void newConnectionAsksItsNameAndSavesItSanitized() {
		// The spaces around the answer are trimmed, and the slash, backslash and colon each become
		// '_', giving "a_b_c_d".
		host.answers.add(" a/b\\c:d ");
		assertArrayEquals(new String[]{"-2", "///"}, host.command("/" + newItem, "open"));
		assertEquals("0 " + RuntimeEnvironment.getApplication().getString(R.string.userName), host.dialogs.get(0));
		assertEquals("[" + newItem + ", a_b_c_d/]", names(host.list("/")).toString());
	}

	@Test
	public void cancelledOrEmptyNameSavesNothing() {
		// With no answer queued, the result is code 0 with the new-item path, the same as for the
		// empty answer that follows; nothing is saved either time.
		assertArrayEquals(new String[]{"0", "/" + newItem}, host.command("/" + newItem, "open"));
		host.answers.add("");
		assertArrayEquals(new String[]{"0", "/" + newItem}, host.command("/" + newItem, "open"));
		assertEquals(1, host.list("/").size());
	}

	@Test
	public void openingAConnectionHandsItsPathBack() {
		// Opening a connection returns -2 and its path with three leading slashes, the same form
		// the new item returns after saving.
		assertArrayEquals(new String[]{"-2", "///work"}, host.command("/work", "open"));
	}
}
