package com.android.tcplugins.FileSystem;

import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;

/**
 * The SDK's requestor, except that an upload whose length is known is sent with
 * that fixed length instead of in chunks.
 */
public class MyHttpRequestor extends StandardHttpRequestor {

	private long contentLength = 0;

	public MyHttpRequestor(Config config) {
		super(config);
	}

	/** The next request sends exactly n body bytes; 0 leaves it to the SDK */
	public void setContentLength(long n) {
		contentLength = n;
	}

	@Override
	protected void configure(HttpURLConnection conn) throws IOException {
		if (contentLength > 0) {
			try {
				// the SDK has already chosen chunked mode, which has no public way back
				Field chunkLength = HttpURLConnection.class.getDeclaredField("chunkLength");
				chunkLength.setAccessible(true);
				chunkLength.setInt(conn, -1);
				conn.setFixedLengthStreamingMode(contentLength);
			} catch (ReflectiveOperationException | RuntimeException e) {
				// stays chunked
			}
		}
		contentLength = 0;
	}
}
