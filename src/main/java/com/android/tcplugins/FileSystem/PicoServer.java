/*
 * Serves files from a TotalDripConnection over HTTP to clients on this device, one request per
 * connection, with support for a single byte range. The constructor binds the socket and starts a
 * daemon accept thread that gives each client its own thread running handleRequest. handleRequest
 * checks for loopback, parses the GET line and any Range header, and calls sendFile. sendFile maps
 * the path through MultiServer.remainingPath, opens the remote stream at the start offset, clamps
 * the range, writes headers from buildHeaders and copies the bytes. The connection is set through
 * setConnection; while it is null, every request gets a 404.
 */
package com.android.tcplugins.FileSystem;

import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

public class PicoServer
{
	private Thread serverThread;
	private ServerSocket serverSocket = null;
	/**
	 * Read by sendFile on handler threads; a null value makes each request answer 404.
	 */
	private TotalDripConnection connection = null;
	private int port;

// UTILITY FUNCTIONS ////////////////////////////////////////////////////////////////////

	private String buildHeaders(String path, long length, long modified, long start, long end, long total)
	{
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
		// handlers run on separate threads.
		DateFormat df = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));

		String type = "200 OK";
		// "bytes=0-" gives start 0 and end -1, so it gets a full 200; any other range gets a 206.
		if(start > 0 || end != -1)
			type = "206 Partial Content";

		String contentType = null;
		// The extension is lowercased before lookup, so "clip.MP4" is looked up as "mp4". Names
		// with no dot, or with an unknown extension, get application/octet-stream.
		int p = path.lastIndexOf('.');

		if(p >= 0)
		{
			MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
			contentType = mimeTypes.getMimeTypeFromExtension(path.substring(p+1).toLowerCase());
		}
		if(contentType == null)
			contentType = "application/octet-stream";

		String data =
				"HTTP/1.1 " + type + "\r\n" +
				"Date: " + df.format(new Date()) + "\r\n" +
				"Server: Apache/1.0 (Unix)\r\n" +
				"ETag: \"" + Integer.toHexString((path + modified + length).hashCode()) + "\"\r\n" +
				"Accept-Ranges: bytes\r\n" +
				"Content-Length: " + length + "\r\n" +
				"Cache-Control: max-age=604800\r\n" +
				"Connection: close\r\n" +
				"Content-Type: " + contentType;

		// A negative modified time omits Last-Modified.
		if(modified >= 0)
			data += "\r\nLast-Modified: " + df.format(new Date(modified));

		if(start > 0 || end != -1)
			data += (end == -1) ? "\r\nContent-Range: bytes " + start + "-" + (total-1) : "\r\nContent-Range: bytes " + start + "-" + end;

		if(start > 0 || end != -1)
			data += "/" + total;

		data += "\r\n\r\n";
		return data;
	}

	// handle one HTTP request
	private void handleRequest(Socket client)
	{
		InputStream in = null;

		try
		{
			// only clients on this device may connect
			boolean ok = false;
			SocketAddress remote = client.getRemoteSocketAddress();
			if(remote instanceof InetSocketAddress)
			{
				InetAddress address = ((InetSocketAddress) remote).getAddress();
				ok = address != null && address.isLoopbackAddress();
			}

			if(!ok)
			{
				sendError(client, "403 Forbidden");
				return;
			}

			in = client.getInputStream();
			if(in == null)
				return;

			String s;
			byte[] bytes = new byte[8192];

			// If nothing was read, the header is empty, nextLine throws, and the outer catch ends
			// the request.
			int got = Utilities.readRequestHeaders(in, bytes);
			String header = Utilities.bytesToString(bytes, 0, got);
			Scanner lines = new Scanner(header);
			String top = lines.nextLine(); // "GET /path HTTP/1.0"

			if(!top.startsWith("GET "))
			{
				sendError(client, "501 Not Implemented");
				return;
			}

			int pathEnd = top.length() >= 4 ? top.lastIndexOf(' ') : -1;
			String path = pathEnd >= 4 ? top.substring(4, pathEnd) : null;

			// The query is dropped before decoding, so a '?' encoded as %3F stays part of the file
			// name.
			int q = (path != null) ? path.indexOf('?') : -1;
			if(q >= 0)
				path = path.substring(0, q);
			path = Utilities.decodeUrl(path);

			if(path == null || path.length() == 0 || path.matches(".*\\/\\.{2,}\\/.*"))
			{
				sendError(client, "400 Bad Request");
				return;
			}

			long start = 0;
			long end = -1;

			// check for Range: header
			while(true)
			{
				// nextLine throws at the end of the header text, which ends the loop just as a
				// blank line does.
				try { s = lines.nextLine(); } catch(Throwable e) { break; }
				if(s.trim().length() == 0)
					break;

				int colon = s.indexOf(':');
				// Matches the header name without regard to case, for example "Range:
				// bytes=100-199".
				if(colon > 0 && s.toLowerCase().startsWith("range"))
				{
					String range = s.substring(colon+1).toLowerCase();
					int a = range.indexOf("bytes=");
					if(a >= 0)
					{
						// "bytes=100-199" gives start 100 and end 199, while "bytes=500-" gives
						// start 500 and end -1. In "0-1,5-6" the end "1,5-6" fails to parse, so
						// end falls back to -1.
						range = range.substring(a+6);
						a = range.indexOf('-');
						if(a >= 0)
						{
							String bound = range.substring(0, a);
							if(bound.length() > 0)
							{
								try { start = Long.parseLong(bound); } catch(Exception e) { start = 0; }
							}
							bound = range.substring(a+1);
							if(bound.length() > 0)
							{
								try { end = Long.parseLong(bound); } catch(Exception e) { end = -1; }
							}
							// "bytes=-N" asks for the last N bytes, marked by a negative start
							if(a == 0 && end >= 0)
							{
								// "bytes=-300" becomes start -300 and end -1.
								start = -end;
								end = -1;
							}
						}
					}
				}
			}

			// sendFile closes the client socket itself.
			sendFile(client, path, start, end);

			in.close();
		}
		catch(Throwable e)
		{
			/*ignore */
		}
	}

	// send an error status and close the connection
	private void sendError(Socket client, String code)
	{
		try
		{
			OutputStream out = client.getOutputStream();
			String status =
					"HTTP/1.0 " + code + "\r\n" +
					"Content-Type: text/plain\r\n" +
					"\r\n" +
					code + "\r\n";
			out.write(Utilities.stringToBytes(status, "UTF-8"));
			out.flush();
			out.close();
		}
		catch(Throwable e) {}

		try { client.close(); } catch(Throwable e) {}
	}

	// stream the requested file or byte range
	private void sendFile(Socket client, String path, long start, long end)
	{
		InputStream in = null;
		OutputStream out = null;
		TotalDripConnection.StreamData stream = null;

		try
		{
			// Buffers the header and body writes 64 KiB at a time.
			out = new BufferedOutputStream(client.getOutputStream(), 65536);
			String remotePath = MultiServer.remainingPath(path);
			// The stream is opened at the requested offset, and its size field reports the whole
			// file's length.
			stream = (connection != null) ? connection.getStream(remotePath, start) : null;
			if(start < 0 && stream != null)
			{
				// the size is known now: open the stream again at the suffix's first byte
				start = Math.max(0, stream.size + start);
				stream.response.close();
				stream = connection.getStream(remotePath, start);
			}
			// A null connection also leaves stream null, and so does a failed reopen; both end
			// with a 404.
			if(connection == null || stream == null)
			{
				sendError(client, "404 Not Found");
				return;
			}

			in = stream.stream;

			// With a size of 1000, a start of 1500 is clamped to 999. With a size of 0, start
			// stays 0.
			if(start >= stream.size)
				start = Math.max(0, stream.size - 1);
			// An end of 5000 on a 1000-byte file becomes 999.
			if(end >= stream.size)
				end = stream.size - 1;

			// Start 100 and end 199 give 100 bytes; start 700 and end -1 on 1000 bytes give 300.
			long length = (end == -1) ? stream.size - start : end - start + 1;
			String headers = buildHeaders(path, length, stream.modifiedTime, start, end, stream.size);
			out.write(Utilities.stringToBytes(headers, "UTF-8"));
			out.flush();

			int n;
			byte[] bytes = new byte[32768];
			while(length > 0)
			{
				// Never reads past the remaining length; at end of stream it stops, even if fewer
				// bytes were sent than Content-Length announced.
				n = in.read(bytes, 0, (int) Math.min(length, bytes.length));
				if(n < 0)
					break;
				out.write(bytes, 0, n);
				length -= n;
			}
			out.flush();
		}
		catch(Throwable e) {}

		// Each resource is closed in its own try, so one failure does not skip the others.
		if(in != null)
		{
			try { in.close(); } catch(Throwable e) {}
		}

		if(stream != null)
		{
			try
			{
				if(stream.response != null)
					stream.response.close();
			}
			catch(Throwable e) {}
		}

		if(out != null)
		{
			try { out.close(); } catch(Throwable e) {}
		}

		try { client.close(); } catch(Throwable e) {}
	}

// PUBLIC FUNCTIONS ////////////////////////////////////////////////////////////////////

	public PicoServer(int port) throws IOException
	{
		this.port = port;

		serverSocket = new ServerSocket(this.port);
		// Port 0 lets the system choose, and getPort then returns the bound port.
		if(this.port == 0)
			this.port = serverSocket.getLocalPort();

		serverThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while(true)
					{
						try
						{
							final Socket client = serverSocket.accept();
							Thread thread = new Thread(new Runnable()
							{
								@Override
								public void run()
								{
									handleRequest(client);
								}
							});
							thread.start();
						}
						catch(Throwable e)
						{
							// Errors while the socket is open are retried; closing it through stop
							// ends this thread.
							if(serverSocket.isClosed())
								return;
						}
					}
				}
				catch(Throwable e) {}
			}
		});
		// As a daemon, the accept thread does not keep the process alive.
		serverThread.setDaemon(true);
		serverThread.start();
	}

	public int getPort()
	{
		return port;
	}

	public void setConnection(TotalDripConnection connection)
	{
		this.connection = connection;
	}

	public TotalDripConnection getConnection()
	{
		return connection;
	}

	public void stop()
	{
		try
		{
			serverSocket.close();
			// Waits for the accept thread only; request threads already running keep streaming.
			serverThread.join();
		} 
		catch (Throwable e) {}
	}
}
