/*
 * Runs file jobs through the Host on the connection "work" that StandInTest sets up, and checks
 * the results in the server's account folder and the test's temporary folder. Each test lists
 * "/work" first so the log-in is already done. Transfers return int result codes and report
 * through host.messages and host.progress. HostFiles serves content: URIs from a folder, and the
 * last test fetches from the plugin's HTTP server with HttpURLConnection.
 */
package com.android.tcplugins.FileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Host;

/** File jobs on a logged-in connection: folders, transfers, copies, deletes, aborts and the HTTP server */
public class FileJobsTest extends StandInTest {

	@Before
	public void logIn() {
		host.list("/work");
	}

	private byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/**
	 * True when any message the host received starts with the given text, such as the summary line
	 * that a finished transfer sends.
	 */
	private boolean copied(String start) {
		for (String message : host.messages)
			if (message.startsWith(start))
				return true;
		return false;
	}

	@Test
	public void mkdirCreatesTheFolder() {
		assertTrue(host.ask(5, "/work/dir/new"));
		assertTrue(new File(account, "dir/new").isDirectory());
	}

	@Test
	public void uploadsSmallAndChunkedLargeFilesWithProgress() throws Exception {
		File small = write(tmp.newFile("small"), 1000);
		// 9 * 1024 * 1024 + 7 is 9437191, the byte count the summary line must show.
		File large = write(tmp.newFile("large"), 9 * 1024 * 1024 + 7);
		assertEquals(0, host.upload(small.getPath(), "/work/up/small", 0));
		// With flags 1, the local file is gone after the upload.
		assertEquals(0, host.upload(large.getPath(), "/work/up/large", 1));
		assertArrayEquals(bytes(small), bytes(new File(account, "up/small")));
		assertTrue(copied("Copied " + small.getPath() + " -> /up/small, 1000 bytes"));
		assertEquals(9 * 1024 * 1024 + 7, new File(account, "up/large").length());
		assertFalse("moved", large.exists());
		assertEquals(100, (int) host.progress.get(host.progress.size() - 1));
		assertTrue(copied("Copied " + large.getPath() + " -> /up/large, 9437191 bytes"));
	}

	@Test
	public void uploadFlagsDecideAboutExistingFiles() throws Exception {
		// A 10-byte local file meets an existing 3-byte remote one. Flags 4 give result 4, and
		// flags 8 or 16 give 1; the remote file keeps its 3 bytes until flags 2 | 8 replace it
		// with the local content.
		File local = write(tmp.newFile("local"), 10);
		write(new File(account, "f"), 3);
		assertEquals(4, host.upload(local.getPath(), "/work/f", 4));
		assertEquals(1, host.upload(local.getPath(), "/work/f", 8));
		assertEquals(1, host.upload(local.getPath(), "/work/f", 16));
		assertEquals(3, new File(account, "f").length());
		assertEquals(0, host.upload(local.getPath(), "/work/f", 2 | 8));
		assertArrayEquals(bytes(local), bytes(new File(account, "f")));
	}

	@Test(timeout = 60000)
	public void streamedUploadPullsFromTheHost() throws Exception {
		File local = write(tmp.newFile("local"), 300000);
		assertEquals(0, host.uploadStream(new Host.FileSource(local), "/work/s", 0, local.length(), 0));
		assertArrayEquals(bytes(local), bytes(new File(account, "s")));
		File shorter = write(tmp.newFile("shorter"), 4500000);
		// The source holds 4,500,000 bytes while 5,000,000 are announced, and this short source
		// gives result 3.
		assertEquals(3, host.uploadStream(new Host.FileSource(shorter), "/work/short", 0, 5000000, 0));
	}

	@Test
	public void downloadWritesRefusesAndMoves() throws Exception {
		File remote = write(new File(account, "d/f"), 50000);
		File local = new File(tmp.getRoot(), "f");
		assertEquals(0, host.download("/work/d/f", local.getPath(), 0, 50000, 0));
		assertArrayEquals(bytes(remote), bytes(local));
		assertTrue(copied("Copied /d/f -> " + local.getPath() + ", 50000 bytes"));
		// A second download onto the file that now exists returns 7 with no flags. With flags 2 |
		// 1 it succeeds and the remote file is deleted.
		assertEquals(7, host.download("/work/d/f", local.getPath(), 0, 50000, 0));
		assertEquals(0, host.download("/work/d/f", local.getPath(), 2 | 1, 50000, 0));
		assertFalse(remote.exists());
	}

	/** The host's side of content: URIs: the files of one folder */
	public static class HostFiles extends ContentProvider {
		/**
		 * Set by the test before the provider is built; a URI names its file by the last path
		 * segment.
		 */
		static File folder;

		private File file(Uri uri) {
			return new File(folder, uri.getLastPathSegment());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row with size and modification time when the file exists, and no row
			// when it doesn't.
			MatrixCursor c = new MatrixCursor(new String[] { "_size", "last_modified" });
			File f = file(uri);
			if (f.exists())
				c.addRow(new Object[] { f.length(), f.lastModified() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void uploadsFromAndDownloadsIntoContentUris() throws Exception {
		HostFiles.folder = tmp.newFolder("host");
		Robolectric.buildContentProvider(HostFiles.class).create("host.files");
		// 5,000,000 bytes go up from one content: URI and come back down into another.
		File photo = write(new File(HostFiles.folder, "photo.jpg"), 5000000);
		assertEquals(0, host.upload("content://host.files/photo.jpg", "/work/photo.jpg", 0));
		assertArrayEquals(bytes(photo), bytes(new File(account, "photo.jpg")));
		assertEquals(0, host.download("/work/photo.jpg", "content://host.files/back.jpg", 2, 5000000, 0));
		assertArrayEquals(bytes(photo), bytes(new File(HostFiles.folder, "back.jpg")));
	}

	@Test
	public void resumeContinuesAPartialFile() throws Exception {
		File remote = write(new File(account, "f"), 50000);
		File local = new File(tmp.getRoot(), "f");
		// The local copy holds the first 20000 remote bytes; bytes 19000 to 19999 are then
		// overwritten with zeros.
		Files.write(local.toPath(), Arrays.copyOf(bytes(remote), 20000));
		try (RandomAccessFile raf = new RandomAccessFile(local, "rw")) {
			raf.seek(19000);
			raf.write(new byte[1000]); // the last part, maybe not written well, is read again
		}
		// With flags 4 the download finishes the file. In the written pattern the bytes at 19000
		// to 19999 are not all zero (byte 19000 is 19), so the final comparison passes only if
		// that stretch was fetched again as well.
		assertEquals(0, host.download("/work/f", local.getPath(), 4, 50000, 0));
		assertArrayEquals(bytes(remote), bytes(local));
	}

	@Test
	public void hostReadsARemoteFileFromAnOffset() throws Exception {
		byte[] data = bytes(write(new File(account, "f"), 5000));
		// shouldContinue(1000) starts the read at byte 1000 of the 5000-byte file, so one
		// transferBytes call into the 10000-byte buffer returns the last 4000 bytes.
		IRemoteCopyCallback remote = host.openCallback("/work/f");
		assertTrue(remote.shouldContinue(1000));
		byte[] buffer = new byte[10000];
		int n = remote.transferBytes(buffer, buffer.length);
		remote.finish();
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 5000), Arrays.copyOf(buffer, n));
	}

	@Test
	public void copiesAndMovesWithinAConnectionOnly() throws Exception {
		write(new File(account, "a"), 10);
		// A true third argument moves instead of copying, so "a" is gone after the move to "c".
		// The copy into d/b works although d did not exist, and a copy from /work to /other
		// returns 6.
		assertEquals(0, host.copyFile("/work/a", "/work/d/b", false, false));
		assertEquals(0, host.copyFile("/work/a", "/work/c", true, false));
		assertTrue(new File(account, "d/b").isFile() && new File(account, "c").isFile());
		assertFalse(new File(account, "a").exists());
		assertEquals(6, host.copyFile("/work/c", "/other/c", false, false));
	}

	@Test
	public void copiesAndRenamesConnectionSettings() {
		// Copying or moving a connection's root path copies or renames its saved settings. Moving
		// /copy onto the existing /renamed returns 1 and leaves /copy in place.
		assertEquals(0, host.copyFile("/work", "/copy", false, false));
		assertEquals(0, host.copyFile("/work", "/renamed", true, false));
		assertEquals(1, host.copyFile("/copy", "/renamed", true, false));
		assertTrue(MultiServer.hasConnection(PluginService.getInstance(), "copy"));
		assertFalse(MultiServer.hasConnection(PluginService.getInstance(), "work"));
		assertEquals(server.token, new ConnectSettings(PluginService.getInstance(), "renamed").accessToken);
	}

	@Test
	public void deletesFilesFoldersAndConnections() throws Exception {
		write(new File(account, "d/f"), 10);
		// ask(3) deletes a file and ask(4) deletes a folder. ask(3) on a connection's root removes
		// the connection and records the dialog "106 work" along the way.
		assertTrue(host.ask(3, "/work/d/f"));
		assertFalse(new File(account, "d/f").exists());
		assertTrue(host.ask(4, "/work/d"));
		assertFalse(new File(account, "d").exists());
		assertTrue(host.ask(3, "/work"));
		assertEquals("106 work", host.dialogs.get(host.dialogs.size() - 1));
		assertFalse(MultiServer.hasConnection(PluginService.getInstance(), "work"));
	}

	@Test
	public void abortStopsARunningDownload() throws Exception {
		write(new File(account, "big"), 2000000);
		// Each progress report marks the download as stopped, so the 2,000,000-byte job ends early
		// with result 5.
		host.onProgress = () -> host.setStopped("/work/big", true);
		assertEquals(5, host.download("/work/big", new File(tmp.getRoot(), "big").getPath(), 0, 2000000, 0));
	}

	@Test
	public void disconnectDropsTheConnection() {
		// disconnect returns the root path and sends "DISCONNECT work". After that, the mkdir call
		// ask(5) fails.
		assertEquals("/", host.disconnect("/work"));
		assertEquals("DISCONNECT work", host.messages.get(host.messages.size() - 1));
		assertFalse(host.ask(5, "/work/x"));
	}

	@Test
	public void httpServerServesFilesAndRanges() throws Exception {
		byte[] data = bytes(write(new File(account, "d/f.txt"), 1000));
		String url = host.command("/work/d/f.txt", "startserver")[1];
		assertTrue(url.startsWith("http://127.0.0.1:"));
		HttpURLConnection whole = (HttpURLConnection) new URL(url + "/work/d/f.txt").openConnection();
		assertEquals(200, whole.getResponseCode());
		try (InputStream in = whole.getInputStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
		HttpURLConnection part = (HttpURLConnection) new URL(url + "/work/d/f.txt").openConnection();
		// Range bytes=100-199 asks for bytes 100 to 199 inclusive, so the answer is 206 with
		// exactly those 100 bytes.
		part.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
		try (InputStream in = part.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(data, 100, 200), in.readAllBytes());
		}
		HttpURLConnection tail = (HttpURLConnection) new URL(url + "/work/d/f.txt").openConnection();
		// A suffix range, bytes=-100, asks for the last 100 bytes: 900 to 999 of the 1000.
		tail.setRequestProperty("Range", "bytes=-100");
		assertEquals("bytes 900-999/1000", tail.getHeaderField("Content-Range"));
		try (InputStream in = tail.getInputStream()) {
			assertArrayEquals(Arrays.copyOfRange(data, 900, 1000), in.readAllBytes());
		}
		// A missing file gives 404. A path with a ".." segment or the malformed escape %zz gives
		// 400, and POST gives 501.
		assertEquals(404, ((HttpURLConnection) new URL(url + "/work/d/none").openConnection()).getResponseCode());
		assertEquals(400, ((HttpURLConnection) new URL(url + "/work/d/../f.txt").openConnection()).getResponseCode());
		assertEquals(400, ((HttpURLConnection) new URL(url + "/work/d/%zz").openConnection()).getResponseCode());
		HttpURLConnection post = (HttpURLConnection) new URL(url + "/work/d/f.txt").openConnection();
		post.setRequestMethod("POST");
		assertEquals(501, post.getResponseCode());
		assertEquals("0", host.command("/", "stopserver")[0]);
	}
}
