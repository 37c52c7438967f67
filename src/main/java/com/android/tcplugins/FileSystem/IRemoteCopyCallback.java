package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used by the remote side while copying file data.
 */
public interface IRemoteCopyCallback extends IInterface {
	/** Local de-facto name of this interface */
    public static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteCopyCallback";

    /**
     * Asks the local side to transfer data through the given buffer.
     * 
     * @param buffer The buffer exchanged with the local side
     * @param countToWrite The number of bytes to transfer
     * @return The result of the transfer
     */
    public int transferBytes(byte[] buffer, int countToWrite) throws RemoteException;
    
    /**
     * Asks the local side whether the copy operation should continue.
     * 
     * @param readPosition The current position in the file
     * @return true if the operation should continue
     */
    public boolean shouldContinue(long readPosition) throws RemoteException;
    
    /**
     * Asks the local side to finish the copy operation.
     */
    public void finish() throws RemoteException;

    /**
     * Local stub implementation
     */
    public static abstract class Stub extends Binder implements IRemoteCopyCallback
    {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can return it directly when caller and callee share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.tcplugins.FileSystem.IRemoteCopyCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteCopyCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process yields the local object itself, so calls skip
            // parceling. Any other binder gets wrapped in a proxy.
            if (((iin!=null)&&(iin instanceof IRemoteCopyCallback))) {
                return ((IRemoteCopyCallback)iin);
            }
            return new RemoteCopyCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Argument and reply order in each case must match what RemoteCopyCallbackProxy writes and
         * reads, field for field.
         */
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
                case TRANSACTION_transferBytes:
                {
                    // Rejects a parcel whose interface token, written by writeInterfaceToken, is
                    // not this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int bufferLength = data.readInt();
                    // Only the buffer length crosses the binder, not its contents. The callee
                    // fills a fresh array of that length, and -1 stands for a null buffer.
                    byte[] buffer = bufferLength < 0 ? null : new byte[bufferLength];
                    int retVal = transferBytes(buffer, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(retVal);
                    // The array goes after the int result because the proxy reads readInt first
                    // and readByteArray second.
                    reply.writeByteArray(buffer);
                    return true;
                }
                case TRANSACTION_finish:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.finish();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shouldContinue:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long position = data.readLong();
                    boolean retVal = this.shouldContinue(position);
                    reply.writeNoException();
                    // The boolean travels as 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt((retVal?1:0));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Both sides must use the same codes. Renumbering breaks any peer built with the old
         * values.
         */
        static final int TRANSACTION_shouldContinue = (FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_transferBytes = (FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_finish = (FIRST_CALL_TRANSACTION + 2);

        /**
         * Proxy implementation for a remote binder
         */
        private static class RemoteCopyCallbackProxy implements IRemoteCopyCallback
        {
       	 
       	 	private IBinder mRemote;
       	 
       	 	RemoteCopyCallbackProxy(IBinder remote)
       	 	{
       	 		mRemote = remote;
       	 	}
       	 	
       	 	@Override
       	 	public IBinder asBinder()
            {
       	 		return mRemote;
            }

       	 	@Override
       	 	public int transferBytes(byte[] buffer, int countToWrite) throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		Parcel reply = Parcel.obtain();
       	 		int retVal;
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			if(buffer == null) {
       	 				data.writeInt(-1);
       	 			} else {
       	 				data.writeInt(buffer.length);
       	 			}
       	 			data.writeInt(countToWrite);
       	 			// Flags 0 make this a synchronous call, so the caller blocks until the remote
       	 			// transferBytes returns.
       	 			mRemote.transact(Stub.TRANSACTION_transferBytes, data, reply, 0);
       	 			// Rethrows an exception reported by the remote side. It must come before
       	 			// reading any result.
       	 			reply.readException();
       	 			retVal = reply.readInt();
       	 			// Copies the returned bytes back into the caller's own array. This relies on
       	 			// the stub sending an array of the length sent here.
       	 			reply.readByteArray(buffer);
       	 		} finally {
       	 			// Recycling in finally returns both parcels to the pool even when transact or
       	 			// readException throws.
       	 			reply.recycle();
       	 			data.recycle();
       	 		}
       	 		return retVal;
            }
       	 	
       	 	@Override
       	 	public void finish() throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		Parcel reply = Parcel.obtain();
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			mRemote.transact(Stub.TRANSACTION_finish, data, reply, 0);
       	 			reply.readException();
       	 		} finally {
       	 			reply.recycle();
       	 			data.recycle();
       	 		}
            }
       	 	
       	 	@Override
       	 	public boolean shouldContinue(long position) throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		Parcel reply = Parcel.obtain();
       	 		boolean retVal;
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			data.writeLong(position);
       	 			mRemote.transact(Stub.TRANSACTION_shouldContinue, data, reply, 0);
       	 			reply.readException();
       	 			retVal = (0!=reply.readInt());
       	 		} finally {
       	 			reply.recycle();
       	 			data.recycle();
       	 		}
       	 		return retVal;
            }
        }
    }
}
