/*
 * Runs a small HTTP listener on this device that receives a browser redirect carrying a "code="
 * parameter, answers with an HTML page, and passes the code on through Utilities.sendAuthCode. The
 * constructor binds the socket and starts a daemon accept thread, and each connection is handled
 * on its own thread by handleClient. After the first GET that is not a favicon request, the
 * handler closes the listening socket and calls PluginService.onAuthCompleted. The stored
 * authToken and port are sent along with the code, so setAuthToken should be called before the
 * browser arrives. stop closes the socket, which ends the accept loop, and then joins that thread.
 */
package com.android.tcplugins.FileSystem;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Scanner;

public class AuthServer
{
	private Thread serverThread;
	private ServerSocket serverSocket = null;
	/**
	 * Stays null until setAuthToken is called; it is embedded in the return link and passed to
	 * sendAuthCode and onAuthCompleted.
	 */
	private String authToken = null;
	/**
	 * Holds the port that was actually bound, even when 0 was requested.
	 */
	private int port;

// UTILITY FUNCTIONS ////////////////////////////////////////////////////////////////////

	private String getStyleSheet()
	{
		return "<style>\r\n" +
				"body {background-color:#fff; color:#000;}\r\n" +
				"p,li,a {font-size:1em; font-weight:normal;}\r\n" +
				"</style>\r\n";
	}

// MAIN FUNCTIONALITY ////////////////////////////////////////////////////////////////////

	// Limit IPs that can connect to oauth service server
	private void handleClient(Socket client)
	{
		try
		{
			// only clients on this device may connect
			boolean ok = false;
			SocketAddress remote = client.getRemoteSocketAddress();
			if(remote instanceof InetSocketAddress)
			{
				InetAddress address = ((InetSocketAddress) remote).getAddress();
				// A remote address that is not an InetSocketAddress, or has no address, leaves ok
				// false and gets a 403.
				ok = address != null && address.isLoopbackAddress();
			}

			if(!ok)
			{
				sendError(client, "403 Forbidden");
				return;
			}

			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			if(in != null)
			{
				byte[] bytes = new byte[8192];

				// The loop keeps the connection open across favicon requests, which continue
				// reading; any other GET ends it.
				while(true)
				{
					// A result of 0 means nothing more was read, so the loop stops and the streams
					// are closed.
					int got = Utilities.readRequestHeaders(in, bytes);
					if(got == 0)
						break; // the browser closed the connection
					String header = Utilities.bytesToString(bytes, 0, got);
					Scanner scn = new Scanner(header);
					String top = scn.nextLine(); // "GET /path HTTP/1.0"

					if(!top.startsWith("GET "))
					{
						sendError(client, "501 Not Implemented");
						return;
					}

					// For "GET /cb?code=abc HTTP/1.1", the last space comes after the path, so
					// path is "/cb?code=abc". A line with no version, such as "GET /x", gives
					// index 3, which leaves path null and leads to a 400.
					int pa = top.length() >= 4 ? top.lastIndexOf(' ') : -1;
					String path = pa >= 4 ? top.substring(4, pa) : null;
					path = Utilities.decodeUrl(path);

					// Rejects null, empty, and paths with a segment of two or more dots between
					// slashes, such as "/a/../b".
					if(path == null || path.length() == 0 || path.matches(".*\\/\\.{2,}\\/.*"))
					{
						sendError(client, "400 Bad Request");
						return;
					}

					// browsers may ask for favicon.ico
					if(path.endsWith("/favicon.ico"))
					{
						// send back 404 not found
						String fileNotFound = "HTTP/1.1 404 not found\r\n" +
							"Server: Apache/2.2.34 (compatible)\r\n" + 
							"Connection: keep-alive\r\n" +
							"Content-Length: 0\r\n" +
							"\r\n";
						out.write(Utilities.stringToBytes(fileNotFound, "UTF-8"));
						out.flush();
						continue;
					}

					String content = "Login to Dropbox failed!";

					String skey = "code=";
					// The search runs on the decoded path, and the query string is not stripped
					// first.
					int code = path.indexOf(skey);
					if(code >= 0)
					{
						String ah = "<br /><br />You can now close the browser and return to Total Commander.";

						// If an activity can open the custom link, offer a link back to Total Commander.
						Intent toptIntent = new Intent(Intent.ACTION_VIEW);
						toptIntent.setData(Uri.parse("tcplugin://app.example"));
						toptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						PluginService service = PluginService.getInstance();
						PackageManager manager = service.getPackageManager();
						List<ResolveInfo> list = null;
						// A failed query leaves list null, so the page keeps the plain "close the
						// browser" text.
						try { list = manager.queryIntentActivities(toptIntent, PackageManager.MATCH_ALL); } catch(Throwable e) {}
						if(list != null && list.size() > 0)
						{
							ah = "<br /><br /><a href=\"tcplugin://app.example///totaldrip/" + authToken + "\">Return to Total Commander</a> and continue with login."; 
						}

						content = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\"><html><head>" + 
							"<meta http-equiv=\"Content-Type\" content=\"text/xml; charset=utf-8\" />" +
							"<meta content=\'width=400px, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\' name=\'viewport\' />" +
							"<title>Login successful</title>\r\n" +
							getStyleSheet() +
							"\r\n</head><body>\r\n" +
							"Login to Dropbox successful!" +
							 ah +
							"</body></html>";

						// extract exchange token from path
						String token = path.substring(code + skey.length());
						// Cuts at the first '&', so "abc&state=x" becomes "abc".
						int p = token.indexOf('&');
						if(p > 0)
							token = token.substring(0, p);

						// pass the code on for processing
						Utilities.sendAuthCode(token, authToken, port);
					}

					String response =
						"HTTP/1.1 200 OK\r\n" +
						"Server: Apache/2.2.34 (compatible)\r\n" + 
						"Content-Length: " + content.length() + "\r\n" +
						"Connection: close\r\n" +
						"Content-Type: text/html\r\n" +
						"\r\n" + content;
					out.write(Utilities.stringToBytes(response, "UTF-8"));
					out.flush();

					// The socket is closed even when no code was found and the failure page was
					// sent, so the server answers only one real request. accept then throws and
					// the loop exits.
					serverSocket.close();

					PluginService service = PluginService.getInstance();
					// Called whether or not a code was received.
					service.onAuthCompleted(authToken);

					break;
				}

				// Early returns skip these lines and rely on sendError closing the socket.
				in.close();
				out.close();
			}
		}
		catch(Throwable e)
		{
			// ignore it
		}
	}

	/**
	 * Writes an HTTP/1.0 status with a plain-text body that repeats the status, then closes the
	 * socket. Each step swallows its own failure, so the close is still attempted.
	 */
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

	/**
	 * A bind failure is thrown to the caller. Passing 0 lets the system pick a free port, which is
	 * read back into port.
	 */
	public AuthServer(int port) throws IOException
	{
		this.port = port;

		serverSocket = new ServerSocket(this.port);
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
									handleClient(client);
								}
							});
							thread.start();
						}
						catch(Throwable e)
						{
							// Accept errors while the socket is open are ignored and the loop
							// retries; once closed, the thread ends.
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

	public void setAuthToken(String authToken)
	{
		this.authToken = authToken;
	}

	public void stop()
	{
		try
		{
			serverSocket.close();
			// Only the accept thread is joined; handler threads that are already running are not
			// waited for.
			serverThread.join();
		} 
		catch (Throwable e) {}
	}
}
