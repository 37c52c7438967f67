/*
 * Serves a host file manager's remote-plugin calls for browsing, transferring, renaming and
 * deleting files on cloud accounts. Each path's first segment names an account and the rest is the
 * path inside it. Open connections are kept in a table keyed by account; only listItems adds to it
 * and disconnect removes from it, so an account must be listed before transfers on it find a
 * connection. setCallbacks must run before most calls, because the progress and dialog callbacks
 * are used without null checks and any exception becomes an error code. A shared stopped flag from
 * setStopped makes transfers return 5.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.DbxDownloader;
import com.ghisler.tcplugins.totaldrip.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PluginFunctions extends IPluginFunctions.Stub {

	private PluginService pluginService=null;
	/**
	 * Set by setStopped; transfers check it and return 5 while it is true, and it stays set until
	 * the next setStopped call.
	 */
	public boolean stopped=false;
	IRemoteProgressCallback progressCallback=null;
	IRemoteDialogCallback dialogCallback=null;
	/**
	 * Localized label of the placeholder entry shown first at the root; reloaded when the language
	 * option changes so comparisons keep matching the listing.
	 */
	private String newItemName="";
	private boolean debugMode=false;
	/**
	 * Null until the first putConnection; maps account name to its open connection.
	 */
	private Hashtable<String,TotalDripConnection> connections=null;
	/**
	 * Connection that listItems is still opening, held here so setStopped can cancel it before it
	 * is stored in the table.
	 */
	TotalDripConnection pendingConnection=null;
	
	/**
	 * Filled by loadPreferences; openSettings resets it to null.
	 */
	String winsServer=null;
	boolean allowViaPhone=false;
	/**
	 * Created by the first "startserver" command and reused until "stopserver" sets it back to
	 * null.
	 */
	PicoServer server=null;
	/**
	 * Changed by setOption 8; while false, listItems returns null for every path longer than one
	 * character.
	 */
	private boolean atRoot=true;
	
	/**
	 * Last listing size rounded down to a multiple of 100; listItems uses it only to show an item
	 * number for page requests.
	 */
	private int pageSize=0;
	
	public PluginFunctions(PluginService pluginService) {
		this.pluginService=pluginService;
		// Runs before anything else, so preferences are backed up or restored before any
		// connection reads them.
		backupSettings();
		newItemName=pluginService.getString(R.string.newItem);
	}

	private void putConnection(String account,TotalDripConnection connection) {
		// The table is created lazily; passing a null connection removes the account instead of
		// storing it.
		if(connections==null) connections=new Hashtable<String,TotalDripConnection>(10);
		if(connection!=null)
			connections.put(account, connection);
		else
			connections.remove(account);
	}
	/**
	 * Copies a file, replacing an existing destination
	 */
	private static void copyFile(String sourcePath,String destinationPath) {
		File sourceFile=null;
		FileInputStream fileInput = null;
		FileOutputStream fileOutput = null;
	    try {
	    	sourceFile=new File(sourcePath);
	        File destinationFile=new File(destinationPath);
	        // createNewFile only makes a missing file; the FileOutputStream below truncates an
	        // existing one, which is how the destination gets replaced.
	        destinationFile.createNewFile();
	        fileInput = new FileInputStream(sourceFile);
	        fileOutput = new FileOutputStream(destinationFile);
	        int count = 0;
	        byte[] buffer = new byte[1024];
	        // read returns -1 at end of file, which ends the loop.
	        while((count = fileInput.read(buffer)) > 0) {
	            fileOutput.write(buffer, 0, count);
	        }
	        fileInput.close();
	        fileOutput.close();
	        System.out.println("File copied.");
	    } catch(Exception e) {
	    	// Either stream may still be null if the failure came before it was opened; the
	    	// resulting exception is swallowed and the caller is never told the copy failed.
	    	try { fileInput.close(); } catch(Exception e2) {}
	    	try { fileOutput.close(); } catch(Exception e2) {}
	    }
	}
	
	/**
	 * Copies only the regular files directly inside the source, without recursing. Returns true
	 * once any file was attempted, whether or not its copy succeeded; a missing or empty source
	 * gives false.
	 */
	private static boolean copyDirectoryFiles(String sourceDirectory,String targetDirectory) {
		File sourceDir=new File(sourceDirectory);
		boolean bReturn=false;
		targetDirectory=Utilities.addTrailingSlash(targetDirectory);
		if(sourceDir.isDirectory()) {
			File[] filesToBeCopied=sourceDir.listFiles();
			if(filesToBeCopied!=null) {
				for(File file:filesToBeCopied) {
					if(file.isFile()) {
						copyFile(file.getAbsolutePath(),targetDirectory+file.getName());
						bReturn=true;
					}
				}
			}
		}
		return bReturn;
	}
	
	private void loadPreferences() {
		try {
			SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(pluginService);
			winsServer=sp.getString("winsServer", "");
			// Defaults are an empty server and phone use allowed; the catch applies the same
			// values if reading fails.
			allowViaPhone=sp.getBoolean("allowViaPhone",true);
		}
		catch(Exception ex) {
			winsServer="";
			allowViaPhone=true;
		}
	}
	
	private TotalDripConnection findConnection(String account) { 
		return connections==null?null:connections.get(account);
	}
	
	@Override
	public int getStatus() {
		return 98303;
	}
	
	/**
	 * Callback used by TC to read a remote file as a stream
	 */
	class CopyCallback extends IRemoteCopyCallback.Stub {
		/**
		 * Set by shouldContinue, which has to run before transferBytes; until then transferBytes
		 * returns -1.
		 */
		DbxDownloader<FileMetadata> download;
		String remotePath=null;
		/**
		 * Taken from the download on the first read and then reused for every following read.
		 */
		InputStream inputStream=null;
		TotalDripConnection connection;
		
		public CopyCallback(String path) {
			// Connection may be null for an account that was never listed; shouldContinue then
			// throws, catches it, and returns false.
			connection=findConnection(MultiServer.firstPathSegment(path));
		    remotePath=MultiServer.remainingPath(path);
		}
		
		@Override
		public int transferBytes(byte[] buffer, int length) {
			int nBytes=-1;
			if(download!=null) {
				if(inputStream==null)
					inputStream=download.getInputStream();
				if(inputStream!=null) {
					try {
						// Returns the count read, or -1 at end of stream; an exception also leaves
						// -1.
						nBytes=inputStream.read(buffer, 0, length);
					}
					catch(Throwable ignored) {}
				}
			}
			return nBytes;
		}
		@Override
		public void finish() {
			try {
				if(inputStream!=null)
					inputStream.close();
				inputStream=null;
				if(download!=null)
					download.close();
				download=null;
			}
			catch(Exception ignored) {
			}
		}
		@Override
		public boolean shouldContinue(long offset) {
			try {
				// The offset lets the host restart a read partway through the file; a failure
				// closes any open stream through finish.
				download=connection.getFileResponse(remotePath, offset);
				if(download!=null)
					return true;
			} catch (Throwable e) {
				finish();
			}
			return false;
		}
	}
	
	/**
	 * Callback function used by TC to upload file (streamed)
	 */
	@Override
	public int uploadStream(IRemoteCopyCallback source,String path,int copyFlags,long size,long fileTime) {
		// Flag bits read here: 1 move, 2 overwrite, 4 resume.
		boolean overwrite=(copyFlags&2)!=0;
		boolean resume=(copyFlags&4)!=0;
		try {
			// Resume is refused with 4, as are paths under three characters, too short to hold an
			// account and a name.
			if(path.length()<3 || resume) return 4;
			progressCallback.updateProgressMessage(3, "PUT "+path);
			String account = MultiServer.firstPathSegment(path);
			TotalDripConnection connection=findConnection(account);
			if(connection==null) return 3;
			String remotePath=MultiServer.remainingPath(path);
			// Since resume already returned above, this reduces to: bit 0x08 or 0x10 set without
			// overwrite gives 1 and nothing is uploaded.
			if((copyFlags&0x18)!=0 && !(overwrite|resume))
				return 1;
			progressCallback.updateCurrentFile(null, path);
			// A stopped flag gives 5; otherwise the connection's result is returned as is.
			// Exceptions, including a null progress callback, fall through to 2.
			return	stopped?5:
				connection.uploadStream(null,source,remotePath,overwrite,size,fileTime);
		} catch (Exception e) {
		}
		return 2;
	}

	/**
	 * Callback function used by TC to upload a local file
	 */
	@Override
	public int uploadFile(String localName,String remoteName,int copyFlags) {
		boolean overwrite=(copyFlags&2)!=0;
		boolean resume=(copyFlags&4)!=0;
		boolean isMove=(copyFlags&1)!=0;
		try {
			if(remoteName.length()<3 || resume) return 4;
			progressCallback.updateProgressMessage(3, "PUT "+remoteName);
			String account = MultiServer.firstPathSegment(remoteName);
			TotalDripConnection connection=findConnection(account);
			if(connection==null) return 3;
			String remotePath=MultiServer.remainingPath(remoteName);
			if((copyFlags&0x18)!=0 && !(overwrite|resume))
				return 1;
			progressCallback.updateCurrentFile(localName, remoteName);
			// Same steps as uploadStream, but the local file name is given instead of a stream,
			// with size and time 0.
			int nRet=stopped?5:connection.uploadStream(localName,null,remotePath,overwrite,0,0);
			// The local source is removed only when the upload returned 0 and the move bit is set.
			if(nRet==0 && isMove)
				new File(localName).delete();
			return nRet;
		} catch (Exception e) {
		}
		return 2;		
	}
	
	/**
	 * Renames a connection, or copies/moves a file within a connection
	 */
	@Override
	public int copyFile(String oldName,String newName,boolean move,boolean overwrite,long size, long totalSize) {
		try {
			String oldAccount = MultiServer.firstPathSegment(oldName);
			TotalDripConnection oldConnection=findConnection(oldAccount);
		    String newAccount = MultiServer.firstPathSegment(newName);
			TotalDripConnection newConnection=findConnection(newAccount);
			String oldPath=MultiServer.remainingPath(oldName);
			String newPath=MultiServer.remainingPath(newName);
			// Two bare account names, such as "/acc1" to "/acc2", copy the account's settings: 1
			// if the target exists, 0 on success with the old account removed on move, 2 if
			// copying fails.
			if(oldPath.length()==0 && newPath.length()==0 && !oldAccount.equals(newAccount)) {
				if(MultiServer.hasConnection(pluginService, newAccount))
					return 1;
				if(MultiServer.copyConnection(pluginService, oldAccount, newAccount)) {
					if(move)
						MultiServer.deleteConnection(pluginService, oldAccount);
					return 0;
				}
				return 2;
			}
            // Transfers between different accounts are answered with 6 and not attempted.
            if(!oldAccount.equals(newAccount))
                return 6;
			if(oldConnection==null || newConnection==null)
				return 2;
			boolean deletePartial=false;
			if(move) {
				if(oldConnection!=newConnection) {
					deletePartial=true;
					move=false;
				}
		        else {
		            // Compares the top folders of both paths, ignoring case; for "/A/x" to "/B/x"
		            // both slashes sit at 2 but "/A" differs from "/B", so the move turns into a
		            // copy followed by deleting the source.
		            int nSlash1=oldPath.indexOf("/",1);
		            int nSlash2=newPath.indexOf("/",1);
		            if(nSlash1>0 && nSlash2>0) {
		                if(nSlash1!=nSlash2 || oldPath.substring(0, nSlash1).equalsIgnoreCase(newPath.substring(0,nSlash2))==false) {
		                    deletePartial=true;
		                    move=false;
		                }
		            }
		        }
			}
            // Transfer result -1 becomes 1 and 0 means success; any other value becomes 2.
            switch(oldConnection.transfer(oldPath, newPath, move, overwrite,newConnection)) {
               case -1:
                    return 1;
                case 0:
                    if(deletePartial) {
                        // After a copy that stands in for a move, failing to remove the source
                        // gives 3.
                        if(!oldConnection.deleteFile(oldPath))
                            return 3;
                    }
                    return 0;
                default:
                    return 2;
             }
		} catch (Exception e) {
		}
		return 2;
	}

	/**
	 * Callback function used by TC to download a file
	 */
	@Override
	public int downloadFile(String remoteName,String[] localNames,int copyFlags,long size,long fileTime) {
		boolean overwrite=(copyFlags&2)!=0;
		boolean resume=(copyFlags&4)!=0;
		boolean move=(copyFlags&1)!=0;
		try {
			if(remoteName.length()<3) return 2;
			// Drops the leading slash so the name can be compared with the placeholder label.
			if(remoteName.substring(1).compareTo(newItemName)==0)	
			    return 2; //the "new item" placeholder can't be downloaded
			progressCallback.updateCurrentFile(remoteName, localNames[0]);
			if(stopped) return 5;
			progressCallback.updateProgressMessage(3, "GET "+remoteName);
			String account=MultiServer.firstPathSegment(remoteName);
    		TotalDripConnection connection=findConnection(account);
    		if(connection==null) return 3;
    		
			String remotePath=MultiServer.remainingPath(remoteName);
			// For a content URI, a size of zero or more means the target exists; without overwrite
			// or resume that gives 7.
			if(localNames[0].startsWith("content:")) { //downloads to media provider
				if(!overwrite && !resume && MediaFileFunctions.querySizeAndTime(pluginService, localNames[0]).size>=0)
					return 7;
			}
			else { //downloads to filesystem
				// For a file path, overwrite deletes the old file first; otherwise an existing
				// file without resume gives 7.
				if (overwrite) {
					//delete local file before continuing
					File f = new File(localNames[0]);
	                if(f.isFile()) f.delete();
				}
				else {
					File f = new File(localNames[0]);
					if((!resume) && f.isFile())
						return 7;
				}
			}
			int nRet=0;
            boolean bRetry=false;
			do {
				// A result of -1 means the network dropped. The loop waits one second, then polls
				// up to 14 more times a second apart, then keeps asking the user to turn
				// networking on until it returns or the dialog gives null. It then retries with
				// resume and retry set. It repeats for as long as download returns -1.
				nRet=connection.download(remotePath, localNames, true, size, fileTime,resume,bRetry);
				if(nRet==-1) {
					Thread.sleep(1000);
					for(int i=14;i>0;i--) {
						if(connection.isNetworkAvailable())
							break;
						Thread.sleep(1000);
					}
					while(!connection.isNetworkAvailable()) {
						if(dialogCallback.requestInput(9, "TotalDrip", pluginService.getString(R.string.noInternet)+"\n"+pluginService.getString(R.string.turnOnNow))==null) {
							Thread.sleep(1000);
							break;
						}
						connection.enableWifi();
						Thread.sleep(1000); //give a little time to come online
					}
					resume=true;
		            bRetry=true;
				}
				else
					bRetry=false;
			} while(bRetry);
			// A failure while stopped is reported as 5; a successful move deletes the remote file.
			// Exceptions, including an interrupted sleep, give 3.
			if(nRet!=0 && stopped)
				nRet=5;
			else if(nRet==0 && move)
				connection.deleteFile(remotePath);
			return nRet;
		} catch(Exception e) {
		}
		return 3;
	}
	
	@Override
	public int executeCommand(String[] remoteNames, String command) {
		try {
			if(remoteNames!=null && remoteNames.length>0)
				progressCallback.updateProgressMessage(3, command+" "+remoteNames[0]);
			// The first name without its leading slash; commands below test it against the
			// placeholder label and for nested paths.
			String path=remoteNames[0].substring(1);
			if(command.compareTo("open")==0 && dialogCallback!=null) {
				if(path.compareTo(newItemName)==0) {
					String accountName=dialogCallback.requestInput(0,
										pluginService.getString(R.string.userName),pluginService.getString(R.string.newConnectionName));
					if(accountName!=null && accountName.length()>0) {
						// Slashes become underscores before sanitizing, so "a/b" turns into "a_b";
						// the new account is stored with an empty setting and the name rewritten
						// to "///".
						accountName=accountName.replace('/', '_').replace('\\', '_');
						accountName=Utilities.sanitizeName(accountName);
						if(accountName.length()>0) {
						    MultiServer.commitEditor(MultiServer.putConnectionSetting((ContextWrapper)pluginService, accountName, ""));
							remoteNames[0]="///";
							return -2;
						}
					}
					return 0;				
				}
				// A top-level account opens its settings dialog, with the name rewritten to "///"
				// plus the account; deeper paths return -1.
				if(path.indexOf('/')<0) {
					remoteNames[0]="///"+path;
					new ConnectSettings(pluginService,path); //show connect dialog
					return -2;		
				}
				return -1;
			}
			else if(command.compareTo("startserver")==0) {
			    // return http://127.0.0.1:xxxx where xxxx is the port of the server
			    // the connection name is taken from remoteNames[0]
			    if(server==null) {
			        try {
			            server=new PicoServer(0);
    				} catch(Exception e) {
    					return 1;
    				}
    				loadPreferences();
			    }
			    String connectionName=MultiServer.firstPathSegment(remoteNames[0]);
			    TotalDripConnection oldConnection=server.getConnection();
			    // The server's connection is rebuilt only when the account differs from the one it
			    // already serves; this connection is kept apart from the table.
			    if(oldConnection==null || !oldConnection.settings.accountName.equals(connectionName)) {
			        TotalDripConnection connection=new TotalDripConnection(pluginService, this, connectionName);
			        server.setConnection(connection);
			    }
			    // Hands the local address with the server's port back through the array.
			    remoteNames[0]="http://127.0.0.1:"+server.getPort();
			    return 0;
			}
			else if(command.equalsIgnoreCase("stopserver")) {
    	    	if(server!=null) {
    	    		try {
    	    			server.stop();
        	    	} catch(Exception e) {
        	    		return 1;        	    		
        	    	}
    		    	server=null;
    		    }
			    return 0;
			}
			else if(command.compareTo("properties")==0 && dialogCallback!=null) {
				// Placeholder or nested paths give -1; only the root opens settings, and other
				// top-level accounts fall through to 0.
				if(path.compareTo(newItemName)==0 || path.indexOf('/')>=0) 
					return -1;
				if(path.length()==0)
					openSettings();
			}
			return 0;
		}
		catch(Exception e) {
		}
		return 1;
	}

	@Override
	public String resolveLink(String path, String actualFileName) {
		return null;
	}

	@Override
	public List<PluginItem> listItems(String path) {
		try {
			if(atRoot==false && !(path.length()<=1))
				return null;
			// Paths of the form "<page>/<path>" ask for another page: for "2/acc/dir" the page is
			// 2 and the path "/acc/dir"; with pageSize 300 the progress text shows item 600, with
			// pageSize 0 it shows 3. Normal paths start with "/", so nIndex is 0 and skip this
			// block. A non-numeric prefix throws and yields null.
			int nIndex=path.indexOf('/');
			if(nIndex>0) { //Here comes a request for a different page
			    int nPage=Integer.parseInt(path.substring(0, nIndex));
			    if(nPage>=0) {
                    path=path.substring(nIndex);
			        int nItem=(pageSize==0?nPage+1:pageSize*nPage);
			        progressCallback.updateProgressMessage(3, "LIST "+path+" ("+nItem+")");
        			String account = MultiServer.firstPathSegment(path);
        			TotalDripConnection connection=findConnection(account);
        			if(connection==null) return null;
        			// The path given here still includes the account segment.
        			return connection.listFolder(path,true);        			
			    }
			}
			progressCallback.updateProgressMessage(3, "LIST "+path);
			// The root lists configured accounts, with the first entry's name replaced by the
			// placeholder label.
			if(path.equals("/")) { //show icons for all configured accounts
				List<PluginItem> connections=MultiServer.listConnections(pluginService);
				if(connections!=null)
				    if(connections.size()>0)
				        connections.get(0).name=newItemName;
				return connections;
			}
			else {
    			String account = MultiServer.firstPathSegment(path);
    			TotalDripConnection connection=findConnection(account);
    			loadPreferences();
    			// With no stored connection a new one is made and marked pending while it
    			// connects; the user is offered to turn networking on, and the connection is
    			// stored only if it ends up connected.
    			if(connection==null) {
    				connection=new TotalDripConnection(pluginService,this,account);
    				pendingConnection=connection;
					if(!connection.isNetworkAvailable()) {
						if(dialogCallback.requestInput(9, "TotalDrip", pluginService.getString(R.string.noInternet)+"\n"+pluginService.getString(R.string.turnOnNow))!=null)
							connection.enableWifi();
					}
    				pendingConnection=null;
    				if(!connection.isConnected())
    					return null;
    				putConnection(account,connection);
    				progressCallback.updateProgressMessage(1, "CONNECT "+account);
    			} else if(!connection.isConnected())
        			connection.isNetworkAvailable();
    			List<PluginItem> contents=connection.listFolder(MultiServer.remainingPath(path),false);
    			if(contents!=null) {
    			    // Integer division truncates first: 250 items give 2, then 200; 99 items give
    			    // 0.
    			    pageSize=(int)(Math.floor(contents.size()/100)*100.0);
    			}
    			return contents;
			}
		} catch(Exception e) {
		}
		return null;
	}

	@Override
	public void setCallbacks(IRemoteProgressCallback progressCallback,
			IRemoteDialogCallback dialogCallback) {
		// Must run before transfers, listings and commands, which call both callbacks.
		this.progressCallback = progressCallback;
		this.dialogCallback = dialogCallback;
	}

	@Override
	public void setOption(String path, int value, int option) {
	    // Option 8 updates atRoot only for root paths. "///acc" finds no slash after index 3,
	    // leaves "" and counts as root; "///acc/x" leaves "/x" and does not.
	    if(option==8) {
	        if (path.startsWith("///")) {
	            int nSlash=path.indexOf("/",3);
	            path=nSlash>0?path.substring(nSlash):"";
	        }
	        if(path.length()<=1)
	            atRoot=value!=0;
	    }
        else if(option==4096) {
            try {
                String languageCode=path;
    	        PluginService ps=pluginService;
    	        // Option 4096 carries a language code; nothing changes when it matches the current
    	        // language, ignoring case, and an empty code goes back to the default locale.
    	        if(!(languageCode.equalsIgnoreCase(ps!=null && ps.locale!=null?ps.locale.getLanguage():""))) {
    	            if(languageCode.length()>0 || ps.locale!=null) {
        	            if(languageCode.length()>0)
        	                ps.locale=new Locale(languageCode);
        	            else
        	                ps.locale=ps.defaultLocale;
        
        	            Locale.setDefault(ps.locale);
        	            
        	            Configuration config=new Configuration(pluginService.getBaseContext().getResources().getConfiguration());
        	            config.locale=ps.locale;
        	            pluginService.getBaseContext().getResources().updateConfiguration(config, pluginService.getBaseContext().getResources().getDisplayMetrics());      	           
        				// Reloaded so that later listings and placeholder comparisons use the new
        				// language.
        				newItemName=pluginService.getString(R.string.newItem);
    	            }
    	        }
            }
            catch(Exception e) {    	            
            }
        }
        else if(option==4097) {
            // Option 4097: "LIGHT" selects 1, any other value 0.
            PluginService.getInstance().themeType=path.equals("LIGHT")?1:0;
        }
	}

	@Override
	public void setStopped(String path, boolean stopped) {
		try {
		// The flag is shared by every transfer; the path's account connection and any pending
		// connection also get the same cancel state.
		this.stopped=stopped;
		String account = MultiServer.firstPathSegment(path);
		TotalDripConnection connection=findConnection(account);
		if(connection!=null)
			connection.setCancelled(stopped);
		if(pendingConnection!=null)
			pendingConnection.setCancelled(stopped);
	} catch (Exception e) {
	}
 
	}

    void backupSettings() {
        String externalPath=Utilities.addTrailingSlash(Environment.getExternalStorageDirectory().getAbsolutePath());
        String externalDirPath=externalPath+".TotalCommander/backup";
        File externalDir=new File(externalDirPath);
        if(!externalDir.isDirectory())
            return;
        String extTarget=externalDirPath+"/TotalDrip";
        File extTargetFile=new File(extTarget);
        if(extTargetFile.isDirectory()==false)
            extTargetFile.mkdir();
        if(extTargetFile.isDirectory()==false) return;
        String filesPath=null;
        try {
            filesPath=pluginService.getApplicationContext().getFilesDir().getAbsolutePath();
        } catch (Exception ignored) {
        }
        if(filesPath==null) return;
        filesPath=Utilities.removeTrailingSlash(filesPath);
        String intTargetPath=null;
        int nSlash=filesPath.lastIndexOf('/');
        if(nSlash<=0) return;
        // Preferences sit beside the files folder: "/data/x/files" gives "/data/x/shared_prefs".
        intTargetPath=filesPath.substring(0,nSlash+1)+"shared_prefs";
        // back up the settings; restore them from the backup when there are none
        if(copyDirectoryFiles(intTargetPath,extTarget))
            return;
        File intTargetDir=new File(intTargetPath);
        try {
            if (intTargetDir.exists() == false)
                intTargetDir.mkdirs();
        } catch (Exception ignored) {
        }
        copyDirectoryFiles(extTarget,intTargetPath);
    }

	@Override
	public boolean deleteFile(String path) {
		try {
			if(path.length()<2) return false;
			progressCallback.updateProgressMessage(3, "DELETE "+path);
			String account = MultiServer.firstPathSegment(path);
			String remotePath=MultiServer.remainingPath(path);
			// An account path with no remote part deletes the whole account's settings after
			// showing a dialog, whose answer is not used.
			if(remotePath.length()==0 || remotePath.equals("/")) {
				dialogCallback.requestInput(106, account, "");
				return MultiServer.deleteConnection(pluginService, account);
			}
			else {
				// Other paths need an open connection; without one the result is false.
				TotalDripConnection connection=findConnection(account);
				if(connection!=null)
					return connection.deleteFile(remotePath);
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	void openSettings() {
		Intent intent = new Intent(pluginService,MainPreferenceActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
        try {
        	pluginService.startActivity(intent);
		} catch (Exception e) {
		}
		// Clears the server value after starting the settings screen.
		winsServer=null;		
	}

	@Override
	public boolean removeDir(String path) {
		// The trailing slash marks the path as a folder before the shared delete logic runs.
		return deleteFile(Utilities.addTrailingSlash(path));
	}

	@Override
	public boolean makeDir(String path) {
		try {
			if(path.length()<3) return false;
			progressCallback.updateProgressMessage(3, "MKDIR "+path);
			String account = MultiServer.firstPathSegment(path);
			TotalDripConnection connection=findConnection(account);
			// Folders are created only on accounts that already have an open connection.
			if(connection!=null)
				return connection.createFolder(MultiServer.remainingPath(path));
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public Bitmap getThumbnail(String path) {
		try {
		    int nSlash=path.lastIndexOf('/');
		    // Paths whose last slash is leading, like "/acc", or trailing, like "/acc/", get the
		    // shared connection icon; all others return null.
		    if(nSlash==0 || nSlash==path.length()-1) { //get thumbnail for connections				
    			String account = MultiServer.firstPathSegment(path);
    			if(account!=null && account.length()>0) {
    				Bitmap b=((BitmapDrawable)pluginService.getResources().getDrawable(R.drawable.connection)).getBitmap();
    				if(b!=null)
    				    return b;
    			}
		    }
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String getMimeType(String remoteName) {
		return null;
	}

	@Override
	public String disconnect(String remoteName) {
		try {
			String account = MultiServer.firstPathSegment(remoteName);
			TotalDripConnection connection=findConnection(account);
			if(connection!=null) {
				// Resets the connection before dropping it, so the next listing of the account
				// opens a new one; "/" is always returned.
				connection.reset();
				putConnection(account,null);
			}
			progressCallback.updateProgressMessage(2, "DISCONNECT "+account);
		} catch(Exception e) {			
		}
		return "/";
	}

	@Override
	public IRemoteCopyCallback openCallback(String remotePath) {
		try {
			// Any failure while building the callback returns null to the host.
			return new CopyCallback(remotePath);
		}
		catch(Throwable t) {
		}
		return null;
	}
}
