/*
 * Checks the helpers the jobs rely on: encoded token storage in ConnectSettings, path and URL
 * decoding, reading text from zero-padded buffers, and reading across short stream reads.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: stored tokens, paths, request text and reading */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void storedTokensAreEncodedAndPlainOnesReadAsTheyAre() {
		ConnectSettings settings = new ConnectSettings(RuntimeEnvironment.getApplication(), "c");
		// The token holds '+', '/' and '=' and must come back unchanged, although its stored form
		// differs.
		settings.accessToken = "sl.Ab+/=9";
		settings.save();
		String stored = MultiServer.getStringPref(MultiServer.getConnectionPrefs(RuntimeEnvironment.getApplication(), "c"), "ACCESSTOKEN");
		assertNotEquals("sl.Ab+/=9", stored);
		assertEquals("sl.Ab+/=9", new ConnectSettings(RuntimeEnvironment.getApplication(), "c").accessToken);
		settings.accessToken = "\t";
		settings.save();
		assertEquals("\t", new ConnectSettings(RuntimeEnvironment.getApplication(), "c").accessToken);
		// An empty string lacks the encoded prefix, so decodeString returns it as it is.
		assertEquals("", Utilities.decodeString(""));
	}

	@Test
	public void pathsTakeDropboxForm() {
		assertEquals("/a/b", Utilities.normalizePath("/a/b/"));
		assertEquals("/a", Utilities.normalizePath("a"));
		assertEquals("", Utilities.normalizePath("/"));
		// Only %xx escapes are decoded: %20 becomes a space and the plus sign stays.
		assertEquals("a b+c", Utilities.decodeUrl("a%20b+c"));
		assertNull(Utilities.decodeUrl("a%zz"));
	}

	@Test
	public void bufferTextEndsAtTheFirstZeroByte() {
		byte[] buffer = new byte[16];
		System.arraycopy("GET /".getBytes(), 0, buffer, 0, 5);
		assertEquals("GET /", Utilities.bytesToString(buffer, 0, buffer.length));
	}

	@Test
	public void readFullyFillsAcrossShortReadsAndEndsWithMinusOne() throws Exception {
		// Each read returns at most 2 bytes, so filling 4 bytes takes two reads. The 5-byte stream
		// then has 1 byte left, and after that its end gives -1.
		InputStream trickle = new ByteArrayInputStream(new byte[5]) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		};
		byte[] b = new byte[4];
		assertEquals(4, Utilities.readFully(trickle, b, 0, 4));
		assertEquals(1, Utilities.readFully(trickle, b, 0, 4));
		assertEquals(-1, Utilities.readFully(trickle, b, 0, 4));
	}
}
