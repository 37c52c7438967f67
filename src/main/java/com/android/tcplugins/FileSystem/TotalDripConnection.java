/*
 * Connects a file-system plugin to a Dropbox account through the Dropbox v2 Java SDK, offering
 * folder listing, download, upload, server-side copy or move, delete and folder creation. Each of
 * these calls ensureLoggedIn first, which loads or obtains an OAuth access token and builds the
 * shared DbxClientV2 that every later request uses. Getting a token relies on PluginService: this
 * class sets its oauthToken and oauthFinished fields, opens the authorization page, and polls
 * until the service reports a result. Status text and percentages go to
 * functions.progressCallback, and the shared cancelled flag is polled inside the transfer loops to
 * stop with result 5. Uploads also require connected to be true, and only isNetworkAvailable and
 * enableWifi set it, so one of them must run before an upload.
 */
package com.android.tcplugins.FileSystem;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadSessionAppendV2Uploader;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishUploader;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.DownloadBuilder;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.ghisler.tcplugins.totaldrip.R;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Operations report integer codes: 0 on success, 5 when cancelled, 7 when a download target exists
 * and overwriting is off, and 3, 4 or 6 for the other failures as chosen at each exit.
 */
public class TotalDripConnection {
	private String pathPrefix = "";
	private String lastPath = "";
	public int mode=0;
	public String sharedRoot = "!Shared";
	public String rootName = sharedRoot, rootPath = "/"+rootName+"/";
	/**
	 * Written only by isNetworkAvailable and enableWifi; uploadStream and uploadLarge return 4
	 * while it is false.
	 */
	boolean connected = false;
	/**
	 * Set from outside through setCancelled and polled by the download and upload loops; download
	 * and enableWifi reset it to false when they start.
	 */
	boolean cancelled = false;
	boolean failed = false;
	boolean started = true;
	String selectedPaths[] = null;
	String label = Utilities.getLabel(-1);
	
	/**
	 * Loaded lazily from settings by ensureLoggedIn; an empty or null value forces a new OAuth
	 * round.
	 */
	private String accessToken = null;
	public String accountName = "";
	private boolean tokenInvalid = false;
	
	ConnectSettings settings = null;
	
	DbxClientV2 client = null;
	/**
	 * Recreated on every login; uploads set its content length before opening each request body.
	 */
	MyHttpRequestor requestor = null;
	
	PluginService service;
	PluginFunctions functions;
	
	int apiLevel = Utilities.getSdkVersion();
	boolean busy = false;
	
	/**
	 * The stored token inside ConnectSettings is not read here; the first ensureLoggedIn reads it.
	 */
	public TotalDripConnection(PluginService s, PluginFunctions pluginFunctions, String username) {
		service = s;
		functions = pluginFunctions;
		accountName = username;
		settings = new ConnectSettings(service, accountName);
	}
	
	public void reset()
	{		
	}
	
	private void showMessage(int mode, String message)
	{
		// Progress callback failures are swallowed so that status messages can never abort a
		// transfer.
		try{
			functions.progressCallback.updateProgressMessage(mode, message);
		}catch(Exception e)
		{}
	}
	
	/**
	 * Formats an average speed from the byte count and elapsed milliseconds, or leaves the speed
	 * empty when no time was measured.
	 */
	private void reportCopied(String source, String target, long bytes, long millis)
	{
		String msg = "";
		if (millis > 0)
		{
			long speed;
			// Above 1000 seconds it divides by whole seconds, so bytes is never multiplied by 1000
			// for long transfers.
			if (millis > 1000000)
				speed = bytes/(millis/1000);
			else
				speed = 1000*bytes/millis;
			if (speed < 1000)
				msg = "" + speed + " bytes/s";
			else
				msg = "" + (int)(speed/1024) + "." + (int)(speed*10/1024)%10 + " kbytes/s";
		}
		showMessage (4, service.getString(R.string.copied)+" "+source+" -> "+target+", "+bytes+" bytes, "+msg);
	}
	
	
	SecureRandom random = new SecureRandom();
	/**
	 * Produces "oauth2:" followed by 32 hex digits, two per random byte; masking with 0xFF gives
	 * each byte a value from 0 to 255.
	 */
	private String newOauthState() {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        StringBuilder state = new StringBuilder("oauth2:");
        for (int i=0;i<nonce.length;i++)
        	state.append(String.format("%02x", nonce[i] & 0xFF));
        return state.toString();
	}
	
	/**
	 * Returns true once a client exists. When a token is already held in memory the body is
	 * skipped and the existing client is returned at once; otherwise it takes the stored token, or
	 * runs OAuth, then builds the client and refreshes the stored account name.
	 */
	private boolean ensureLoggedIn()
	{
		long loginStart = System.currentTimeMillis();
		boolean ok;
		do
		{
			ok = true;
			// 900000 ms is a 15 minute budget measured from the first attempt, so retries after an
			// invalid token do not restart the clock.
			if (Math.abs(System.currentTimeMillis() - loginStart) > 900000)
			{
				showMessage(3, "Login timeout!");
				try{
					Thread.sleep(1000);
				}catch(Throwable t2)
				{}
				break;
			}
			
			// First, we'll need an access token. If we don't have one stored, we need to get it using OAuth.
			if (accessToken == null || accessToken.length() == 0)
			{
				accessToken = settings.accessToken;
				if (accessToken == null || accessToken.length() == 0)
				{
					// These shared fields are the handshake: PluginService is expected to fill
					// oauthToken and set oauthFinished once the browser flow returns.
					service.connectSettings = settings; // Tell PluginService we're waiting for a token.
					service.oauthToken = null;
					service.oauthFinished = false;
					showMessage(3, "Oauth2...");
					startOauth();
					
					// now wait for the access token:
					while (service.oauthFinished == false)
					{
						try {
							Thread.sleep(100);
							if (Math.abs(System.currentTimeMillis() - loginStart) > 900000)
							{
								showMessage(3, "Login timeout!");
								Thread.sleep(1000);
								break;
							}
						} catch (Throwable e) {
						}
					}
					
					accessToken = service.oauthToken;
					if (accessToken == null || accessToken.length() <= 0)
					{
						showMessage(3, "No access token returned!");
						return false;
					}
					// Saving the new token lets later connections skip OAuth until the server
					// rejects it.
					settings.accessToken = accessToken;
					settings.save();
				}
			
				// Initialize the Dropbox client. Now we've got access to their API.
				requestor = new MyHttpRequestor(MyHttpRequestor.Config.DEFAULT_INSTANCE);
				DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("TotalDrop").withHttpRequestor(requestor).build();
				client = new DbxClientV2(requestConfig, accessToken);
				
				// The account query has no body, so the declared length is zero; each upload sets
				// its own length before starting.
				requestor.setContentLength(0);
				
				// retrieve account info to get user name and user id.
				String userId = Auth.getUid();
				String oldUserId = settings.UID;
				String username = null;
				try
				{
					FullAccount userInfo = client.users().getCurrentAccount();
					username = userInfo.getEmail();
					if (username == null || username.length() == 0)
						username = userInfo.getName().getDisplayName();
				}
				catch(Throwable t)
				{
					// A rejected token is cleared in memory and in settings, and ok=false makes
					// continue jump to the loop test, so the next pass finds no token and starts
					// OAuth again.
					if (t instanceof InvalidAccessTokenException)
					{
						// Client auth token invalid
						accessToken = null;
						settings.accessToken="";
						showMessage(3, "Invalid auth token!");
						try{
							Thread.sleep(1000);
						}catch(Throwable t2)
						{}
						ok = false;
						continue;
					}
					// If the account lookup failed for another reason and no name is stored yet,
					// the old UID is used as the display name.
					if (settings.username == null || settings.username.length() == 0)
					{
						username = oldUserId;
					}
				}
				if (username != null)
				{
					// write last used username to settings
					SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(service);
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString("lastemail", username);
					ed.commit();
				}
				// && binds tighter than ||, so settings are saved when either a non-null UID or a
				// non-null username differs from the stored one.
				if (userId != null && !userId.equals(oldUserId) || 
						username != null && !username.equals(settings.username))
				{
					// new userId or user name => write them to preferences
					settings.UID = userId;
					settings.username = username;
					settings.save();
				}
			}
		} while (!ok);
		return client != null;
	}
	
	/**
	 * Copy or move a file within the same connection.
	 */
	public int transfer(String path, String targetPath, boolean deleteAfterTransfer, boolean overwrite, TotalDripConnection remoteDest)
	{
		// Server-side copy or move through the Dropbox API; no data passes through the device.
		// Returns 3 when login fails and 4 when the destination is another connection or the API
		// call fails.
		if (!ensureLoggedIn())
			return 3;
	
		// currently can only copy files within the same connection
		if (!remoteDest.equals(this))
			return 4;

		try{			
			if (deleteAfterTransfer)
				client.files().moveV2(path, targetPath);
			else
				client.files().copyV2(path, targetPath);
			return 0;
		}catch (DbxException e)
		{
			return 4;
		}
	}
	
	/**
	 * Download file, directly writing to the output stream or file. 
	 * Supports output file modes (overwrite, resume, abort when existing).
	 * Supports resume copying if copy is partial.
	 */
	public int download(String remoteFileName, String[] localPath, boolean overwrite, long size, long fileTime, boolean resumeOnly, boolean resume) {
		// Returns 7 when the target exists and neither overwrite nor resume applies, 5 on cancel,
		// 4 when the output cannot be opened or written, and -1 when reading fails after some data
		// already arrived.
		if (!ensureLoggedIn())
			return 3;
		
		cancelled = false;
		OutputStream outStream = null;
		try {
				showMessage(3, service.getString(R.string.downloadFile));
				
				long startAt = 0;
		    	
		    	if (localPath[0].startsWith("content:"))
		    	{
		    		// For content URIs a size of zero or more means the target exists.
		    		if (!resumeOnly && !overwrite && MediaFileFunctions.querySizeAndTime(service, localPath[0]).size >= 0)
		    			return 7;
		    		// Mode "wa" appends, so a resumed download continues after the existing bytes.
		    		outStream = MediaFileFunctions.openOutputStreamWithMode(service, localPath[0], resumeOnly ? "wa" : "w");
		    	}
				else
				{
					// LocalFileName is a normal file => use random access method, works both on internal and external storage.
					if (!resumeOnly && !overwrite && (new File(localPath[0])).exists())
						return 7;
					
					try {
						outStream = new RandomBufferedFileOutputStream(localPath[0]);
					}
					catch(Throwable t)
					{}

					// Fallback only for new writes on Honeycomb or later, and only for /mnt/ paths
					// or /storage/ paths outside the emulated internal storage.
					if (outStream == null && !resumeOnly)
						if (apiLevel >= Build.VERSION_CODES.HONEYCOMB && (
								localPath[0].startsWith("/mnt/") || 
								localPath[0].startsWith("/storage/") && !localPath[0].startsWith("/storage/emulated/")))
							// Older access methods not working? Try OutputStream for sdcard.
			    		    outStream = MediaFileFunctions.openMediaOutputStream(service, localPath[0]);
				}
				// A path under /dev/null/ may go on without a stream; the write step below skips
				// writing when outStream is null, so the data is read and discarded.
				if (outStream == null && !localPath[0].startsWith("/dev/null/"))
				{
					return 4;
				}
				  
				if (resumeOnly) {
					if (localPath[0].startsWith("content:"))
					{
						// Find out how large existing file is
						startAt = MediaFileFunctions.getFileSize(service, localPath[0]);
						// A missing content file, or an empty one when resume is set, ends with 3
						// because there is nothing to continue.
						if (startAt < 0 || startAt == 0 && resume)
						{
							try{
								outStream.close();
							}catch(Throwable t)
							{}
							return 3;						
						}
					}
					else
					{
						long realSize;
						try{
							realSize = ((RandomBufferedFileOutputStream)outStream).getFileSize();
						}catch(Exception e)
						{
							realSize = 0;
						}
						// Files under 8 KB are rewritten from the start; with resume set this case
						// counts as a failure instead.
						if (realSize < 8192)
						{
							startAt = 0;
							if (resume)
							{
								try{
									outStream.close();
								}catch(Throwable t)
								{}
								return 3;								
							}
						}
						else
						{
							// remove the partially written last portion, from which we are unsure whether it was actually written, ending at a 1 KB block border.
							startAt = (realSize - 1024*4)/1024*1024;
							try{
								((RandomBufferedFileOutputStream)outStream).truncate(startAt);
							} catch(Throwable t)
							{
								try{
									outStream.close();
								}catch(Throwable t2)
								{}
								return 3;
							}
						}
					}
				}
				
				// Ready to start copy
				if (startAt > 0 && startAt == size)
				{
					// We must be finished already.
					try{
						outStream.close();
					}catch(Throwable t)
					{}
					return 0;
				}

				// Download the file.
				DownloadBuilder downloadBuilder = client.files().downloadBuilder(remoteFileName);
				if (startAt > 0)
					downloadBuilder.range(startAt);
				InputStream inputStream = downloadBuilder.start().getInputStream();
				if (inputStream != null) {
					// We have got a file stream 
					long startTime = SystemClock.uptimeMillis();
					// The buffer size matches uploads: arrayLength is 262144 bytes.
					byte[] buffer = new byte[arrayLength];
					long lastReportPercent = -1;
					boolean dataReceived = false;
					long written = startAt;
					
					while (true) {
						int numRead;
						try {
							numRead = inputStream.read(buffer, 0, buffer.length);
						}catch(Throwable e)
						{
							try {
								inputStream.close();
							} catch (Throwable e1) {
							}
							try {
								outStream.close();
							} catch (Throwable e1) {
							}
							// Failing before any data arrived counts as an ordinary failure (3);
							// failing mid-stream returns -1 so the caller can tell a partial file
							// was left.
							return dataReceived ? -1 : 3;
						}
						if (numRead > 0 && outStream != null)
						{
							try {
								outStream.write(buffer, 0, numRead);
							}catch(Throwable t)
							{
								try {
									inputStream.close();
								} catch (Throwable e1) {
								}
								try {
									outStream.close();
								} catch (Throwable e1) {
								}
								return 4;
							}
						}
						if (cancelled)
						{
							// Was aborted from the outside
							try {
								inputStream.close();
							} catch (Throwable e1) {
							}
							try {
								outStream.close();
							} catch (Throwable e1) {
							}
							return 5;
						}
						long newWritten = written + Math.max(numRead, 0); // -1 marks the end, no byte
						if (size > 0)
						{
							// Percent is taken over all bytes including the resumed part, capped
							// at 100 and sent only when the whole percent changes.
							long newReport = 100*newWritten/size;
							if (newReport != lastReportPercent)
							{
								try {
									functions.progressCallback.updateProgress(newReport>100 ? 100 : (int)newReport);
								} catch (Throwable e) {
								}
								lastReportPercent = newReport;
							}
						}
						if (numRead < 0)
						{
							// end of stream.
							try {
								inputStream.close();
							} catch (Throwable e1) {
							}
							// The reported count is only the bytes fetched this time, excluding
							// the resumed prefix.
							reportCopied(remoteFileName, localPath[0], newWritten - startAt, Math.abs(SystemClock.uptimeMillis() - startTime));
							// Flush output stream to file
							if (outStream != null)
								try {
									// Closing flushes buffered data to the file, so a close
									// failure means the file may be incomplete and returns 4.
									outStream.close();
								} catch (Throwable ee) {
									return 4;
								}
							return 0;
						}
						written = newWritten;
						dataReceived = true;
					}
				}
				
				if (outStream != null)
					try {
						outStream.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				
	        	return 3; // Failed
			} catch (DbxException ex) {
				ex.printStackTrace();
				if (outStream != null)
					try {
						outStream.close();
					} catch (Throwable e) {
					}
				return 3;
			}
	}
	
	/**
	 * Bundles an open download stream with its remote size and client-modified time; response is
	 * kept so the caller can close the underlying connection.
	 */
	public class StreamData{
		InputStream stream;
		long size;
		long modifiedTime;
		DbxDownloader<FileMetadata> response;
	}
	
	
	/**
	 * Returns the raw downloader, ranged from startAt when positive, or null when login fails; API
	 * errors propagate to the caller, who must close the result.
	 */
	public DbxDownloader<FileMetadata> getFileResponse(String remoteFileName, long startAt) throws DbxException
	{
		if (!ensureLoggedIn())
			return null;
		if (startAt > 0)
			return client.files().downloadBuilder(remoteFileName).range(startAt).start();
		else
			return client.files().downloadBuilder(remoteFileName).start();
	}
	
	/**
	 * Like getFileResponse, but all errors yield null, and size and modifiedTime fall back to -1
	 * when the metadata cannot be read while the stream is still returned.
	 */
	public StreamData getStream(String remoteFileName, long startAt) 
    {
        try {
            if (!ensureLoggedIn())
                return null;
            
            StreamData sd = new StreamData();
            
            DownloadBuilder downloadBuilder = client.files().downloadBuilder(remoteFileName);
            if (startAt > 0)
                downloadBuilder.range(startAt);
            DbxDownloader<FileMetadata> response = downloadBuilder.start();
            
            sd.response = response;
            sd.stream = response.getInputStream();
            if (sd.stream != null)
            {
                try
                {
                    sd.size = response.getResult().getSize();
                    sd.modifiedTime = response.getResult().getClientModified().getTime();
                }
                catch(Throwable t)
                {
                    sd.size = -1;
                    sd.modifiedTime = -1;
                }
                return sd;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

	public void setCancelled(boolean canceled) {
		cancelled  = canceled;
	}

	public boolean deleteFile(String path) {
		if (!ensureLoggedIn())
			return false;
		
		boolean res = false;
		try{
			// The path is normalized by Utilities before the API call; any API error simply yields
			// false.
			client.files().deleteV2(Utilities.normalizePath(path));
			res = true;
		}catch (DbxException e)
		{
			res = false;
		}
		return res;
	}

    /**
     * Shared between listFolder and its worker thread; listGeneration lets a newer call ignore
     * results from an older, still running thread.
     */
    ListFolderResult listing;
    volatile boolean listDone;
    DbxException listError = null;
    String listCursor = "";
    volatile int listGeneration = 0;
    /**
     * Runs the request on a background thread while the caller polls. With continueListing set it
     * resumes from listCursor saved by the previous call; returns null on failure.
     */
    public List<PluginItem> listFolder(final String path, final boolean continueListing) {
    	boolean failed = true;
    	while (failed) {
    		if (!ensureLoggedIn())
    		    return null;
    		
    		// Bumping the generation before starting invalidates any earlier worker, which then
    		// neither stores its listing nor sets listDone.
    		listGeneration++;
    		listDone = false;
    		listError = null;
    		listing = null;
    		final int generation = listGeneration;
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					ListFolderResult childItems;
    					if (continueListing)
    						childItems = client.files().listFolderContinue(listCursor);
    					else
    						childItems = client.files().listFolder(path.equals("/") ? "" : path);
    					if (generation == listGeneration)
    						listing = childItems;
    				} catch (DbxException e) {
    					listError = e;
    				} finally {
    					if (generation == listGeneration)
    						listDone = true;
    				}
    			}
    		}).start();
		
    		// Polls every 50 ms; listDone is volatile so the worker's write becomes visible here.
    		while (listDone == false)
  		{
  			try {
  				Thread.sleep(50);
  			} catch (Throwable e) {
  			}
  		}
        	failed = false;
        	if (listError != null && generation == listGeneration)
        	{
				if (listError instanceof InvalidAccessTokenException)
					showMessage(3, "OAUTH Token invalid!");
				else
					showMessage(3, listError.toString());
				try{
					Thread.sleep(2000);
				}catch(Throwable t)
				{}
				// Only an invalid token is retried: the token is cleared and the outer loop logs
				// in again through OAuth; any other error falls through and returns null.
				if (listError instanceof InvalidAccessTokenException)
				{
					// Client auth token invalid
					accessToken = "";
					settings.accessToken="";
					failed = true;
					continue;
				}
        	}
        	if (listing == null || generation != listGeneration)
        		return null;
    	}
    	
        List<Metadata> children = listing.getEntries();
        // Capacity includes one extra slot for the "More..." marker when the server has more
        // entries.
        List<PluginItem> fileList = new ArrayList<PluginItem>(children.size() + (listing.getHasMore() ? 1 : 0));
    	for (int i = 0; i < children.size(); i++) {
    		PluginItem item = new PluginItem();
            Metadata child = children.get(i);
            item.name = child.getName();
            // Anything that is not FileMetadata, such as a folder, is shown as a directory with
            // zero size and time.
            if (child instanceof FileMetadata)
            {
            	FileMetadata metadata = (FileMetadata) child;
            	item.lastModified = metadata.getClientModified().getTime();
            	item.size = metadata.getSize();
            	item.isDirectory = false;
            }
            else
            {
            	item.size = 0;
            	item.lastModified = 0;
            	item.isDirectory = true;
            	item.info="<dir>";
            }
    		fileList.add(item);
    	}
    	// A marker item named with a tab character stands for further entries; the saved cursor
    	// lets the next call with continueListing fetch them.
    	if (listing.getHasMore())
    	{
    		PluginItem item = new PluginItem();
    		item.name = "\t";
    		item.info = "More...";
    		fileList.add(item);
			listCursor = listing.getCursor();
    	}
		else
			listCursor = "";
        return fileList;
    }
	
    /**
     * Posts to the service handler after 100 ms so the activity launch runs on that handler's
     * thread rather than the caller's.
     */
    void startOauth()
    {
		// Redirect user to a different, non-blocking activity to get their authorization
		service.handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				String url = "https://www.dropbox.com/1/connect?locale=en&k=YOUR_APP_KEY&n=0&api=1&state=oauth2%3A"+newOauthState();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// An explicit component routes the authorization URL to the plugin's own
				// HelpActivity instead of a general browser chooser.
				intent.setClassName("com.example.tcplugins.totaldrip", "com.android.tcplugins.FileSystem.HelpActivity");
				// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try{
					service.startActivity(intent);
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 100);
    }
    
	/**
	 * 512*512 = 262144 bytes per read buffer.
	 */
	private static final int arrayLength = 512*512;

	/**
	 * Upload a file or stream. Files larger than 4 MB are uploaded in chunks.
	 */
	public int uploadStream(String localPath, IRemoteCopyCallback source, String path, boolean overwrite, long size, long fileTime) 
	{
		// Single-request upload; anything over 4 MB (4,194,304 bytes) is handed to uploadLarge.
		// Local and content sources get size and time from the file itself; for a callback source
		// the caller's size and fileTime are used.
		if (!ensureLoggedIn())
			return 6;
		
		BufferedInputStream input = null;
		if (!connected)
			return 4;
		
		if (localPath != null)
		{
			if (localPath.startsWith("content:"))
			{
				MediaFileFunctions.SizeTime data;
				// A failed query sets size to -1, which the next check turns into result 3.
				if ((data = MediaFileFunctions.querySizeAndTime(service, localPath)) != null)
				{
					size = data.size;
					fileTime = data.lastModified;
				}
				else
					size = -1;
				if (size < 0)
					return 3;
				if (size > 1024*1024*4L)
					return uploadLarge(localPath, source, path, overwrite, size, fileTime);
				try{
					input = new BufferedInputStream(MediaFileFunctions.openInputStream(service, localPath));
				}catch(Throwable t)
				{
				}
			}
			else
			{
				File f = new File(localPath);
				try{					
					size = f.length();
					fileTime = f.lastModified();
				} catch(Throwable t) {
					return 3;
				}			
				if (size > 1024*1024*4L)
					return uploadLarge(localPath, source, path, overwrite, size, fileTime);
			    try {
			    	input = new BufferedInputStream(new FileInputStream(localPath));
			    }catch(Throwable t)
			    {
			    }
			}
		}
		else
		{
			if (size > 1024*1024*4L)
				return uploadLarge(localPath, source, path, overwrite, size, fileTime);
			try {
				// shouldContinue(0) asks the callback source to start delivering from offset 0.
				if (!source.shouldContinue(0))
					return 3;
			} catch (Throwable t) {
				return 3;
			}
		}
		UploadUploader fileUploader = null;
		OutputStream out = null;
		// Up to three attempts to open the upload request; retries is set to 0 on success to leave
		// the loop.
		for (int retries = 3; retries > 0;)
		{
			try{
				// The requestor is told the exact body length before the request starts.
				requestor.setContentLength((int)size);
			
				UploadBuilder put = client.files().uploadBuilder(path);
				put.withClientModified(new Date(fileTime));
				if (overwrite)
					put.withMode(WriteMode.OVERWRITE);
				
				fileUploader = put.start();
				out = fileUploader.getOutputStream();
				retries = 0;
			}catch(Throwable t2)
			{
				if (fileUploader != null)
					fileUploader.close();
				fileUploader = null;
				retries--;
				out = null;
			}
		}
		try {
			functions.progressCallback.updateCurrentFile(localPath, null);
		} catch (Throwable e) {
		}
		int result;
		if (connected && out != null)
		{
			if (input != null || source != null)
			{
				long lastReportPercent = -1; // Used to prevent too frequent updates
				long startTime = SystemClock.uptimeMillis();
				byte[] buffer = new byte[arrayLength];		 // Buffer for file transfer, allocated once.
				int numRead;
				long read = 0;
				// Each pass reads a full buffer from the local stream, or whatever the callback
				// delivers; a negative count marks the end and ends the loop after it is counted
				// as zero bytes.
				do {
					try {
						if (input != null)
						{
							// Read until array is full.
							numRead = Utilities.readFully(input, buffer, 0, buffer.length);
						}
						else
							numRead = source.transferBytes(buffer, buffer.length);
						result = 0;
					} catch (Throwable t) {
						// A read failure becomes 3 and a write failure becomes 4; either one, or
						// cancel, closes everything and returns at once.
						result = 3;
						numRead = 0;
					}
					if (numRead > 0)
					{
						try{
							out.write(buffer, 0, numRead);
						}
						catch(Throwable t)
						{
							showMessage(3, "SMB exception: "+t.getMessage());
							result = 4;
						}
					}
					if (cancelled || result != 0)
					{
						if (input != null)
							try{
								input.close();
							}catch(Throwable t)
							{}
						else
							try {
								source.finish();
							} catch (Throwable e) {
							}
						try {
							out.close();
							if (fileUploader != null)
								fileUploader.close();
						} catch (Throwable t) {
						}
						if (cancelled)
							result = 5; // Was aborted from the outside
						return result;
					}
					read += Math.max(numRead, 0);
					if (size > 0)
					{
						long newReport = 100*read/size;
						if (newReport != lastReportPercent)
						{
							try {
								functions.progressCallback.updateProgress(newReport>100 ? 100 : (int)newReport);
							} catch (Throwable e) {
							}
							lastReportPercent = newReport;
						}
					}
				} while (numRead >= 0);
				
				// Finish the output stream: flush() before close().
				try {
					// Data goes out through the request body stream, and finish() below sends the
					// request and commits the file, so a failure there returns 4.
					out.flush();
				} catch (Throwable t) {
				}
				try {
					out.close();
				} catch (Throwable t) {
				}
				
				if (fileUploader != null)
				{
					result = 4;
					try {
						fileUploader.finish();
						fileUploader.close();
						result = 0;
					} catch (Throwable t) {
					}
				}
				else
					result = 0;
				if (result == 0)
					reportCopied(localPath, path, read, Math.abs(SystemClock.uptimeMillis() - startTime));
			}
			else
			{
				// No readable source could be opened, so the already started upload is abandoned
				// with 3.
				result = 3;
				fileUploader.close();
			}
			if (input != null)
				try{
					input.close();
				}catch(Throwable t)
				{}
			else
				try {
					source.finish();
				} catch (Throwable e) {
				}
		}
		else
		{
			try {
				if (fileUploader != null)
					fileUploader.close();
				if (input != null)
					try{
						input.close();
					}catch(Throwable t)
					{}
				else
					try {
						source.finish();
					} catch (Throwable e) {
					}
			} catch (Throwable t2) {
			}
			result = 4;
		}
		return result;
	}
	
	/**
	 * Chunked upload session: a start call sends the first 4 MB chunk, append calls send each
	 * further full chunk, and a finish call sends the remainder and commits the file. Network
	 * failures are retried with a resume from the offset the server accepted.
	 */
	public int uploadLarge(String localPath, final IRemoteCopyCallback source, String path, boolean overwrite, long size, long fileTime) 
	{
		if (!ensureLoggedIn())
			return 6;
		
		int chunkSize = 1024*1024*4; // 4 MB
		BufferedInputStream input = null;
		int result;

		if (!connected)
			return 4;

		if (localPath != null)
		{
			if (localPath.startsWith("content:"))
			{
				try{
					input = new BufferedInputStream(MediaFileFunctions.openInputStream(service, localPath));
				}catch(Throwable t)
				{
				}
			}
			else
			{
				File f = new File(localPath);
				try{
					size = f.length();
					fileTime = f.lastModified();
				} catch(Throwable t) {
					return 3;
				}
				try {
				    input = new BufferedInputStream(new FileInputStream(localPath));
				} catch (Throwable t2) {
				}
			}
		}
		else
		{
			try {
				if (!source.shouldContinue(0))
					return 3;
			} catch (Throwable t) {
				return 3;
			}
		}
		// sessionId stays null until the first chunk succeeds, so a failed first chunk is retried
		// by starting a new session.
		String sessionId = null;
		UploadSessionCursor uploadOffset = null;
		int retry = 5;
		
		try {
			functions.progressCallback.updateCurrentFile(localPath, null);
		} catch (Throwable e) {
		}
		
		if (input != null || source != null)
		{
			long lastReportPercent = -1; // Used to prevent too frequent updates
			long startTime = SystemClock.uptimeMillis();
			result = 0;
			byte[] buffer = new byte[arrayLength];		 // Buffer for file transfer, allocated once.
			UploadSessionFinishUploader uploaderF = null;
			UploadSessionAppendV2Uploader uploaderA = null;
			UploadSessionStartUploader uploaderS = null;
			long read = 0;		// bytes read from the source
			long written = 0;	// bytes accepted by the upload session
			// Example for 10,485,760 bytes: start sends 4,194,304, append sends 4,194,304 more,
			// then 2,097,152 remain, not more than a chunk, so finish sends them and written
			// reaches size, ending the loop.
			do {
				try {
					OutputStream out;
					int numRead;
					if (sessionId == null)
					{
						// First call
						requestor.setContentLength(chunkSize);
						uploaderS = client.files().uploadSessionStart();
						out = uploaderS.getOutputStream();
						// A full first chunk is assumed; uploadStream only calls this for sizes
						// above 4 MB.
						numRead = chunkSize;
					}
					else if (size-read > chunkSize) // do not request more bytes than available to create the chunked session
					{
						requestor.setContentLength(chunkSize);
						uploaderA = client.files().uploadSessionAppendV2(uploadOffset);
						out = uploaderA.getOutputStream();
						numRead = chunkSize;
					}
					else
					{
						// The last chunk asks for exactly the remaining bytes so the declared
						// content length matches the body.
						numRead = (int)(size-read);
						requestor.setContentLength(numRead);
						CommitInfo commitInfo = CommitInfo.newBuilder(path).withMode(overwrite ? WriteMode.OVERWRITE : WriteMode.ADD).withClientModified(new Date(fileTime)).build();
						uploaderF = client.files().uploadSessionFinish(uploadOffset, commitInfo);
						out = uploaderF.getOutputStream();
					}
					int totalRead = 0;
					while (numRead > 0)
					{		
						int len = Math.min(numRead, buffer.length);
						// result is staged as 3 around the read and 4 around the write, so an
						// exception leaves the code of the step that failed.
						result = 3;
						if (input != null)
						{
							// Read until array is full.
							len = Utilities.readFully(input, buffer, 0, len);
						}
						else
							len = source.transferBytes(buffer, len);
						// A source ending before the expected size is treated like a transfer
						// error and goes through the retry path.
						if (len < 0)
							throw new EOFException();
						result = 4;
						if (len > 0)
						{
							read += len;
							out.write(buffer, 0, len);
						}
						if (cancelled)
						{
							// Was aborted from the outside
							if (input != null)
								try{
									input.close();
								}catch(Throwable t)
								{}
							else
								try {
									source.finish();
								} catch (Throwable e) {
								}
							if (out != null)
								try {
									out.close();
								} catch (Throwable t) {
								}
							return 5;
						}
						numRead -= len;
						totalRead += len;
						if (size > 0)
						{
							// Progress counts chunks already committed plus the bytes of the
							// current chunk.
							long newReport = 100*(totalRead+written)/size;
							if (newReport != lastReportPercent)
							{
								try {
									functions.progressCallback.updateProgress(newReport>100 ? 100 : (int)newReport);
								} catch (Throwable e) {
								}
								lastReportPercent = newReport;
							}
						}
						result = 0;
					}
					out.flush();
					if (uploaderS != null)
					{
						// The start call's result carries the session id that every later append
						// and finish must reference.
						sessionId = uploaderS.finish().getSessionId();
						uploaderS = null;
					}
					else if (uploaderA != null)
					{
						uploaderA.finish();
						uploaderA = null;
					}
					else if (uploaderF != null)
					{
						uploaderF.finish();
					}
					written += totalRead;
					// The cursor holds the session id and the offset the server has accepted so
					// far; the next append or finish uses it.
					uploadOffset = new UploadSessionCursor(sessionId, written);
					// Each successful chunk restores the full five retries.
					retry = 5;
				} catch (Throwable t) {
					// Release the failed chunk's connection; the next pass opens a new one.
					if (uploaderS != null)
						uploaderS.close();
					if (uploaderA != null)
						uploaderA.close();
					if (uploaderF != null)
						uploaderF.close();
					uploaderS = null;
					uploaderA = null;
					uploaderF = null;
					if (retry > 0)
					{
						// Backoff grows with each failed attempt: 1 second on the first retry, up
						// to 5 seconds on the fifth.
						long sleepTime = 1000*(6-retry);	// 1...5 seconds
						try{
							Thread.sleep(sleepTime);
						}catch(Throwable t2)
						{}
						retry--;
						result = 0;
						try{
							Thread.sleep(1000);
							// Waits up to about 15 more seconds for a network, then keeps asking
							// the user to enable it, trying Wi-Fi each time, until a network
							// appears or the user declines.
							for (int i = 14; i > 0 && !isNetworkAvailable(); i--)
							{
								Thread.sleep(1000);			
							}
							while (!isNetworkAvailable())
							{
								// Request the user to switch on the network
								if (functions.dialogCallback.requestInput(9, "TotalDrip", service.getString(R.string.noInternet)+"\n"+service.getString(R.string.turnOnNow)) == null)
								{
									// User won't do that!
									Thread.sleep(1000);
									break;
								}
								enableWifi();
								Thread.sleep(1000);
							}
						}catch(Throwable t2)
						{}
						
						// Request offset info from error response
						if (t instanceof UploadSessionLookupErrorException)
						{
							UploadSessionLookupErrorException e = (UploadSessionLookupErrorException)t;
							// The server reports the offset it actually holds, which replaces the
							// local count so the resend starts from the right byte.
							written = e.errorValue.getIncorrectOffsetValue().getCorrectOffset();
						}
						// If more bytes were read than accepted, the source is rewound: local
						// inputs are reopened and skipped to the accepted offset, while a callback
						// source is restarted through shouldContinue(written).
						if (read != written)
						{
							if (localPath != null)
							{
								try{
									input.close();
									// Re-Open input stream
									if (localPath.startsWith("content:"))
										input = new BufferedInputStream(MediaFileFunctions.openInputStream(service, localPath));
									else
										input = new BufferedInputStream(new FileInputStream(localPath));
									input.skip(written);
									result = 0;
								} catch(Throwable t2)
								{
									result = 3;
									input = null;
								}
								read = written;
							}
							else
							{
								result = 3;
								try{
									source.finish();
									if (!source.shouldContinue(written))
										return 3;
									result = 0;
								}catch(Throwable t2){
								}
								read = written;
							}
						}
					}
					else
					{
						// With no retries left, a failure that happened outside the staged read or
						// write still reports 4.
						if (result == 0)
							result = 4;
					}
				}
				// On cancel or final failure the session is finished in add mode, committing what
				// the server already accepted before returning.
				if (cancelled || result != 0)
				{
					// Finish the upload session with the data uploaded so far.
					if (input != null)
						try{
							input.close();
						}catch(Throwable t)
						{}
					else
						try {
							source.finish();
						} catch (Throwable e) {
						}
					try{
						CommitInfo commitInfo = CommitInfo.newBuilder(path).withMode(WriteMode.ADD).withClientModified(new Date(fileTime)).build();
						client.files().uploadSessionFinish(uploadOffset, commitInfo).uploadAndFinish(input, 0);
					}catch(Throwable t)
					{
					}
					if (cancelled)
						result = 5; // Was aborted from the outside
					return result;
				}
				// Progress after each committed chunk, based on the server-accepted count.
				if (size > 0)
				{
					long newReport = 100*written/size;
					if (newReport != lastReportPercent)
					{
						try {
							functions.progressCallback.updateProgress(newReport>100 ? 100 : (int)newReport);
						} catch (Throwable e) {
						}
						lastReportPercent = newReport;
					}
				}
			} while (size-written > 0);
			
			reportCopied(localPath, path, written, Math.abs(SystemClock.uptimeMillis() - startTime));
		}
		else
			result = 3;

		if (input != null)
			try{
				input.close();
			}catch(Throwable t)
			{}
		else
			try {
				source.finish();
			} catch (Throwable e) {
			}
		return result;
	}
	
	public boolean createFolder(String path) {
		if (!ensureLoggedIn())
			return false;
		
		try {
			// Any API error, including an existing folder, yields false.
			client.files().createFolderV2(path);
			return true;
		} catch (DbxException ex) {
			return false;
		}
	}

	public boolean isConnected() {
		return connected;
	}
	
	
	/** Check if a network connection is available.
	 */
	public boolean isNetworkAvailable() 
	{
		// Updates the shared connected field as a side effect; a missing active network, or any
		// exception, counts as offline.
		connected = false;
		try {
			ConnectivityManager connMgr = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    // test for connection
		    connected = networkInfo != null;
		} catch (Exception e1) {
			connected = false;
		}
		
		return connected;
	}
	
	/** Enable Wifi and wait until it is connected to the network. 
	 */
	public boolean enableWifi() 
	{
		// Clears cancelled first so an earlier cancel does not end the wait at once.
		WifiManager wifi = (WifiManager)service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		try {
			cancelled = false;
			connected = wifi.setWifiEnabled(true);
			if (connected)
			{
				// Polls once per second for up to 20 seconds until a network is active, stopping
				// early on cancel; the returned value is the last network state seen.
				int counter = 20;
				while (counter > 0 && !isNetworkAvailable())
				{
					counter--;
					Thread.sleep(1000, 0);
					if (cancelled)
						break;
				}
			}
		} catch (Exception e1) {
			connected = false;
		}
		return connected;
	}
}
