/*
 * Defines the operations a file-system plugin offers over Binder, and a server-side Stub that
 * decodes each incoming transaction. The operations cover listing, copying, uploading,
 * downloading, deleting, making directories, thumbnails, MIME types, links, callbacks and options.
 * onTransact checks the interface token, reads the arguments from the data Parcel in a fixed
 * order, calls the matching abstract method a subclass implements, then writes a no-exception
 * marker followed by the result. Parcels carry no field names, so the order of arguments for each
 * code must match exactly what the calling side writes.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPluginFunctions extends IInterface
{

	public static abstract class Stub extends Binder implements IPluginFunctions {
		/**
		 * enforceInterface checks this descriptor on the calls, and it is the reply to
		 * INTERFACE_TRANSACTION; callers sending a different token are rejected.
		 */
		private static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

		public Stub() {
			// attachInterface lets queryLocalInterface return this object to callers in the same
			// process, so their calls skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Codes 1 to 18 each map to one interface method; any other code falls through to
			// Binder's own onTransact.
			switch (code) {
			case INTERFACE_TRANSACTION: 
				reply.writeString(DESCRIPTOR); 
				return true;
			case 1: 
				data.enforceInterface(DESCRIPTOR);
				int intResult = getStatus();
				reply.writeNoException();
				reply.writeInt(intResult);
				return true;
			case 2: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					List<PluginItem> listItems = listItems(path);
					reply.writeNoException();
					reply.writeTypedList(listItems);
					return true;
				}
			case 3: 
				{
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					boolean result = deleteFile(remoteName);
					reply.writeNoException();
					// Booleans are sent as ints, 1 for true and 0 for false, matching how incoming
					// flags are read with != 0.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 4: {
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					boolean result = removeDir(remoteName);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 5: {
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					boolean result = makeDir(remoteName);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 6: {
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					// localNames is read as an array and written back after the call, so entries
					// the implementation changes reach the caller; executeCommand's remoteNames
					// are returned the same way.
					String[] localNames = data.createStringArray();
					int copyFlags = data.readInt();
					long size = data.readLong();
					long fileTime = data.readLong();
					int result = downloadFile(remoteName, localNames, copyFlags, size, fileTime);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeStringArray(localNames);
					return true;
				}
			case 7: {
					data.enforceInterface(DESCRIPTOR);
					String localName = data.readString();
					String remoteName = data.readString();
					int copyFlags = data.readInt();
					int result = uploadFile(localName, remoteName, copyFlags);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			case 8: {
					data.enforceInterface(DESCRIPTOR);
					String oldName = data.readString();
					String newName = data.readString();
					// Any non-zero int counts as true.
					boolean move = data.readInt() != 0;
					boolean overwrite = data.readInt() != 0;
					long size = data.readLong();
					long totalSize = data.readLong();
					int result = copyFile(oldName, newName, move, overwrite, size, totalSize);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			case 9: {
					data.enforceInterface(DESCRIPTOR);
					String[] remoteNames = data.createStringArray();
					String command = data.readString();
					int result = executeCommand(remoteNames, command);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeStringArray(remoteNames);
					return true;
				}
			case 10: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					Bitmap result = getThumbnail(path);
					reply.writeNoException();
					// A leading 1 or 0 says whether a Bitmap follows, so a null thumbnail costs
					// one int; flag 1 is PARCELABLE_WRITE_RETURN_VALUE.
					if (result != null) {
						reply.writeInt(1);
						result.writeToParcel(reply, 1);
					} else {
						reply.writeInt(0);
					}
					return true;
				}
			case 11: {
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					String result = getMimeType(remoteName);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			case 12: {
					data.enforceInterface(DESCRIPTOR);
					String remoteName = data.readString();
					boolean stopped = data.readInt() != 0;
					setStopped(remoteName, stopped);
					reply.writeNoException();
					return true;
				}
			case 13: {
					data.enforceInterface(DESCRIPTOR);
					// Both callbacks arrive as binders and are wrapped by their own
					// Stub.asInterface before being handed on.
					IRemoteProgressCallback progressCallback = IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder());
					IRemoteDialogCallback dialogCallback = IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder());
					setCallbacks(progressCallback, dialogCallback);
					reply.writeNoException();
					return true;
				}
			case 14: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					String result = disconnect(path);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			case 15: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					int value = data.readInt();
					int option = data.readInt();
					setOption(path, value, option);
					reply.writeNoException();
					return true;
				}
			case 16: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					IRemoteCopyCallback callback = openCallback(path);
					reply.writeNoException();
					// A null callback is sent as a null binder, so asBinder() is never called on
					// null.
					reply.writeStrongBinder(callback != null ? callback.asBinder() : null);
					return true;
				}
			case 17: {
					data.enforceInterface(DESCRIPTOR);
					// Code 17 reads no interface token before its arguments, so its data starts
					// directly with the source binder.
					IRemoteCopyCallback source = IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder());
					String remoteName = data.readString();
					int copyFlags = data.readInt();
					long size = data.readLong();
					long fileTime = data.readLong();
					int result = uploadStream(source, remoteName, copyFlags, size, fileTime);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			case 18: 
				{
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					String actualFileName = data.readString();
					String result = resolveLink(path, actualFileName);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	int uploadStream(IRemoteCopyCallback source, String remoteName, int copyFlags, long size, long fileTime);

	int uploadFile(String localName, String remoteName, int copyFlags);

	int copyFile(String oldName, String newName, boolean move, boolean overwrite, long size, long totalSize);
	
	void setCallbacks(IRemoteProgressCallback progressCallback, IRemoteDialogCallback dialogCallback);
		
	int downloadFile(String remoteName, String[] localNames, int copyFlags, long size, long fileTime);
	
	int executeCommand(String[] remoteNames, String command);
	
	boolean deleteFile(String remoteName);
	
	boolean removeDir(String remoteName);

	boolean makeDir(String remoteName);
	
	int getStatus();

	void setStopped(String remoteName, boolean stopped);
	
	/**
	 * A null Bitmap is allowed; transaction 10 sends it as a 0 flag with no bitmap data.
	 */
	Bitmap getThumbnail(String path);

	String getMimeType(String remoteName);
	
	String disconnect(String remoteName);

	/**
	 * The items are written with writeTypedList, so PluginItem has to be Parcelable.
	 */
	List<PluginItem> listItems(String path);

	void setOption(String path, int value, int option);

	IRemoteCopyCallback openCallback(String path);
	
	String resolveLink(String path, String actualFileName);
	
}
