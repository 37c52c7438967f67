package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Static helpers shared by the plugin's classes.
 */
public class Utilities {

	/** 0 while no answer came, 1 granted, -1 denied */
	public static int permissionResult = 0;

	/** Marks a stored value as encoded, so that older plain values are read as they are */
	private static final String encodedPrefix = "enc:";

	public static void log(Context context, String message) {
		Log.d("TotalDrip", message);
	}

	public static String encodeString(String s) {
		if (s == null || s.length() == 0)
			return s;
		return encodedPrefix + Base64.encodeToString(stringToBytes(s, "UTF-8"), Base64.NO_WRAP);
	}

	public static String decodeString(String s) {
		if (s == null || !s.startsWith(encodedPrefix))
			return s;
		try {
			byte[] b = Base64.decode(s.substring(encodedPrefix.length()), Base64.NO_WRAP);
			return bytesToString(b, 0, b.length, "UTF-8");
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The text ends at the first 0 byte, since callers pass whole buffers */
	public static String bytesToString(byte[] b, int off, int len) {
		return bytesToString(b, off, len, "UTF-8");
	}

	public static String bytesToString(byte[] b, int off, int len, String charset) {
		int end = off;
		while (end < off + len && b[end] != 0)
			end++;
		try {
			return new String(b, off, end - off, charset);
		} catch (UnsupportedEncodingException e) {
			return new String(b, off, end - off);
		}
	}

	public static byte[] stringToBytes(String s, String charset) {
		try {
			return s.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/** Decodes %xx escapes (a plus sign stays); null when malformed */
	public static String decodeUrl(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String addTrailingSlash(String s) {
		return s.endsWith("/") ? s : s + "/";
	}

	public static String removeTrailingSlash(String s) {
		return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	/** Connection names become file names: characters not allowed there become '_' */
	public static String sanitizeName(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray())
			sb.append(c < ' ' || ":*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		return sb.toString().trim();
	}

	public static String getLabel(int id) {
		return "";
	}

	/** Dropbox form: a leading slash and no trailing one; the root is "" */
	public static String normalizePath(String path) {
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.length() == 0 || path.startsWith("/") ? path : "/" + path;
	}

	/** Reads until len bytes are in or the stream ends; -1 when it ended before any byte */
	public static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	/** Reads an HTTP request until the blank line after its headers, the end of the stream or a full buffer; the byte count */
	public static int readRequestHeaders(InputStream in, byte[] b) throws IOException {
		int got = 0, n;
		while (got < b.length && (n = in.read(b, got, b.length - got)) > 0) {
			got += n;
			if (bytesToString(b, 0, got).contains("\r\n\r\n"))
				break;
		}
		return got;
	}
}
