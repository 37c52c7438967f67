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
		private static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IPluginFunctions";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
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
					String s = data.readString();
					boolean result = isDirectory2(s);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 4: {
					data.enforceInterface(DESCRIPTOR);
					String s = data.readString();
					boolean result = isReadable(s);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 5: {
					data.enforceInterface(DESCRIPTOR);
					String s = data.readString();
					boolean result = isWritable(s);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
			case 6: {
					data.enforceInterface(DESCRIPTOR);
					String remoteDir = data.readString();
					String[] remoteFileNames = data.createStringArray();
					int localDir = data.readInt();
					long iflags = data.readLong();
					long ilimit = data.readLong();
					int result = downloadFiles(remoteDir, remoteFileNames, localDir, iflags, ilimit);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeStringArray(remoteFileNames);
					return true;
				}
			case 7: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					String localName = data.readString();
					int iattr = data.readInt();
					int result = setAttributes(path, localName, iattr);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			case 8: {
					data.enforceInterface(DESCRIPTOR);
					String localSource = data.readString();
					String remoteTarget = data.readString();
					boolean flag = data.readInt() != 0;
					boolean flag2 = data.readInt() != 0;
					long offset = data.readLong();
					long contentLength = data.readLong();
					int result = copyFile(localSource, remoteTarget, flag, flag2, offset, contentLength);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			case 9: {
					data.enforceInterface(DESCRIPTOR);
					String[] remoteFileNames = data.createStringArray();
					String remoteDir = data.readString();
					int result = deleteFiles(remoteFileNames, remoteDir);
					reply.writeNoException();
					reply.writeInt(result);
					reply.writeStringArray(remoteFileNames);
					return true;
				}
			case 10: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					Bitmap result = getThumbnail(path);
					reply.writeNoException();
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
					String filename = data.readString();
					String result = getMimeType(filename);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			case 12: {
					data.enforceInterface(DESCRIPTOR);
					String localFilename = data.readString();
					boolean iHide = data.readInt() != 0;
					setHidden(localFilename, iHide);
					reply.writeNoException();
					return true;
				}
			case 13: {
					data.enforceInterface(DESCRIPTOR);
					IRemoteProgressCallback pcb = IRemoteProgressCallback.Stub.asInterface(data.readStrongBinder());
					IRemoteDialogCallback pdcb = IRemoteDialogCallback.Stub.asInterface(data.readStrongBinder());
					setCallbacks(pcb, pdcb);
					reply.writeNoException();
					return true;
				}
			case 14: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					String result = getParentPath(path);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
			case 15: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					int iwriteSpeed = data.readInt();
					int ireadSpeed = data.readInt();
					setLimits(path, iwriteSpeed, ireadSpeed);
					reply.writeNoException();
					return true;
				}
			case 16: {
					data.enforceInterface(DESCRIPTOR);
					String path = data.readString();
					IRemoteCopyCallback iRC = openCallback(path);
					reply.writeNoException();;
					reply.writeStrongBinder(iRC != null ? iRC.asBinder() : null);
					return true;
				}
			case 17: {
					data.enforceInterface(DESCRIPTOR);
					IRemoteCopyCallback pcb = IRemoteCopyCallback.Stub.asInterface(data.readStrongBinder());
					String remoteName = data.readString();
					int iflags = data.readInt();
					long writeSpeed = data.readLong();
					long readSpeed = data.readLong();
					int result = copyItems(pcb, remoteName, iflags, writeSpeed, readSpeed);
					reply.writeNoException();;
					reply.writeInt(result);
					return true;
				}
			case 18: 
				{
					data.enforceInterface(DESCRIPTOR);
					String remoteFileName = data.readString();
					String remotepath = data.readString();
					String result = resolveLink(remoteFileName, remotepath);
					reply.writeNoException();;
					reply.writeString(result);
					return true;
				}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	int copyItems(IRemoteCopyCallback pcb, String remoteName, int iflags, long writeSpeed, long readSpeed);

	int setAttributes(String path, String localName, int iattr);

	int copyFile(String localSource, String remoteTarget, boolean append, boolean resumeOnly, long offset, long contentLength);
	
	void setCallbacks(IRemoteProgressCallback pcb, IRemoteDialogCallback pdcb);
		
	int downloadFiles(String remoteDir, String[] remoteFileNames, int localDir, long iflags, long ilimit);
	
	int deleteFiles(String[] remoteFileNames, String remoteDir);
	
	boolean isDirectory2(String s);
	
	boolean isReadable(String fn);

	boolean isWritable(String fn);
	
	int getStatus();

	void setHidden(String localFilename, boolean iHide);
	
	Bitmap getThumbnail(String path);

	String getMimeType(String path);
	
	String getParentPath(String s);

	List<PluginItem> listItems(String path);

	void setLimits(String path, int iwriteSpeed, int ireadSpeed);

	IRemoteCopyCallback openCallback(String path);
	
	String resolveLink(String remotefileName, String remotepath);
	
}
