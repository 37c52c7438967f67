package com.android.tcplugins.FileSystem;

import com.ghisler.tcplugins.totaldrip.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DropboxServer;
import standin.Host;

/** The host with a connection "work" to an account on the Dropbox stand-in */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected DropboxServer server;
	protected File account;
	protected Host host;

	@Before
	public void startStandIn() throws IOException {
		account = tmp.newFolder("account");
		server = new DropboxServer(account, "me@example.com");
		host = new Host();
		host.signIn.token = server.token;
		host.answers.add("work");
		host.command("/" + RuntimeEnvironment.getApplication().getString(R.string.newItem), "open");
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/**
	 * Byte i is (i * 31 + i / 251) cut to 8 bits, so the file starts 0, 31, 62 and byte 256 is 1,
	 * not 0; data placed at the wrong offset shows. Missing parent folders are created first.
	 */
	protected File write(File file, int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + i / 251);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}
}
