package com.android.tcplugins.FileSystem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A buffered output stream on a RandomAccessFile, writing from the start of the
 * file, which can be shortened to resume a download.
 */
public class RandomBufferedFileOutputStream extends OutputStream {

	private final RandomAccessFile file;
	private final byte[] buffer = new byte[65536];
	private int count = 0;

	public RandomBufferedFileOutputStream(String path) throws IOException {
		file = new RandomAccessFile(path, "rw");
	}

	public long getFileSize() throws IOException {
		flush();
		return file.length();
	}

	/** Cuts the file to n bytes; writing goes on at n */
	public void truncate(long n) throws IOException {
		flush();
		file.setLength(n);
		file.seek(n);
	}

	@Override
	public void write(int b) throws IOException {
		if (count == buffer.length)
			flush();
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > buffer.length - count)
			flush();
		if (len >= buffer.length)
			file.write(b, off, len);
		else {
			System.arraycopy(b, off, buffer, count, len);
			count += len;
		}
	}

	@Override
	public void flush() throws IOException {
		if (count > 0)
			file.write(buffer, 0, count);
		count = 0;
	}

	@Override
	public void close() throws IOException {
		flush();
		file.close();
	}
}
