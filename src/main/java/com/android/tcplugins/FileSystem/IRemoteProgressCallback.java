/*
 * Lets one process report the progress of a file operation to another over Binder with three
 * calls: a numeric progress value, the names of the current input and output files, and a typed
 * message. Stub.asInterface returns the object itself in the same process and a proxy otherwise.
 * Each proxy method writes the interface token and its arguments, then sends them with FLAG_ONEWAY
 * and no reply Parcel. The sender therefore does not wait and learns nothing of errors on the
 * receiving side. Stub.onTransact reads the arguments in the same order and calls the
 * implementation without writing a reply.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface that allows the remote side to report progress.
 */
public interface IRemoteProgressCallback extends IInterface {
	
	/** Local de-facto name of this interface */
    public static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteProgressCallback";

    /**
     * Receiving side; the constructor registers this object under DESCRIPTOR so that callers in
     * the same process skip the proxy.
     */
    public static abstract class Stub extends Binder implements IRemoteProgressCallback
    {
    	/**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.tcplugins.FileSystem.IRemoteProgressCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteProgressCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A local binder yields the implementation directly, so its methods run on the calling
            // thread without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteProgressCallback))) {
                return ((IRemoteProgressCallback)iin);
            }
            return new RemoteProgressCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateProgress:
                {
                    // One-way calls carry no reply, so none is written here; only the argument is
                    // read, after the token check.
                    data.enforceInterface(DESCRIPTOR);
                    int value = data.readInt();
                    this.updateProgress(value);
                    return true;
                }
                case TRANSACTION_updateCurrentFile:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The input name is read before the output name, matching the order in which
                    // the proxy writes them.
                    String inputName = data.readString();
                    String outputName = data.readString();
                    this.updateCurrentFile(inputName, outputName);
                    return true;
                }
                case TRANSACTION_updateProgressMessage:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // The message type int comes before the text, as written by
                    // updateProgressMessage in the proxy.
                    int value = data.readInt();
                    String message = data.readString();
                    this.updateProgressMessage(value, message);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes must match between proxy and stub; renumbering one side would send calls to the
         * wrong method.
         */
        static final int TRANSACTION_updateProgress = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_updateCurrentFile = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_updateProgressMessage = (FIRST_CALL_TRANSACTION + 2);

        private static class RemoteProgressCallbackProxy implements IRemoteProgressCallback
        {
       	 
       	 	private IBinder mRemote;
       	 
       	 	RemoteProgressCallbackProxy(IBinder remote)
       	 	{
       	 		mRemote = remote;
       	 	}
       	 	
       	 	@Override
       	 	public IBinder asBinder()
            {
       	 		return mRemote;
            }

       	 	@Override
       	 	public void updateProgress(int value) throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			data.writeInt(value);
       	 			// With FLAG_ONEWAY, transact returns without waiting for the receiver, which
       	 			// is why no reply Parcel is obtained.
       	 			mRemote.transact(Stub.TRANSACTION_updateProgress, data, null, Binder.FLAG_ONEWAY);
       	 		} finally {
       	 			data.recycle();
       	 		}
            }
       	 	
       	 	@Override
       	 	public void updateProgressMessage(int value, String message) throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			data.writeInt(value);
       	 			data.writeString(message);
       	 			// Follows the same one-way pattern as updateProgress: the int goes first, then
       	 			// the string.
       	 			mRemote.transact(Stub.TRANSACTION_updateProgressMessage, data, null, Binder.FLAG_ONEWAY);
       	 		} finally {
       	 			data.recycle();
       	 		}
            }
       	 	
       	 	@Override
       	 	public void updateCurrentFile(String inputFileName,
       	 			String outputFileName) throws RemoteException
       	 	{
       	 		Parcel data = Parcel.obtain();
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			data.writeString(inputFileName);
       	 			data.writeString(outputFileName);
       	 			mRemote.transact(Stub.TRANSACTION_updateCurrentFile, data, null, Binder.FLAG_ONEWAY);
       	 		} finally {
       	 			// Recycled in finally so the pooled Parcel is returned even if transact
       	 			// throws.
       	 			data.recycle();
       	 		}
       	 	}
       	 
        }
    }
    
    /**
     * Reports the given progress value.
     * 
     * @param progress The progress value of the given operation
     */
    public void updateProgress(int progress) throws RemoteException;
    
    /**
     * Reports the current input file and output file names.
     * 
     * @param inputFileName The name of the current input file
     * @param outputFileName The name of the current output file
     */
    public void updateCurrentFile(String inputFileName, String outputFileName) throws RemoteException;

    /**
     * Reports a progress text.
     * 
     * @param messageType The kind of message (1 connect, 2 disconnect, 3 status, 4 copied)
     * @param message The progress message of the given operation 
     */
    public void updateProgressMessage(int messageType, String message) throws RemoteException;
}
