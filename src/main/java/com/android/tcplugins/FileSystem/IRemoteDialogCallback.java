/*
 * Carries one call, a request for text input, across a Binder link between processes. A caller
 * turns an IBinder into this interface with Stub.asInterface, which returns the object itself when
 * it lives in the same process and a proxy otherwise. The proxy packs the interface token, input
 * type, message and current input into a Parcel and sends them under the requestInput code.
 * Stub.onTransact unpacks them in the same order, runs the implementation and writes the answer
 * string back. Both sides must write and read the fields in that order.
 */
package com.android.tcplugins.FileSystem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface that allows the remote side to ask for a text input.
 */
public interface IRemoteDialogCallback extends IInterface {
	/** Local de-facto name of this interface */
    public static final String DESCRIPTOR = "com.android.tcplugins.FileSystem.IRemoteDialogCallback";

    /**
     * Receiving side: concrete subclasses implement requestInput, and the constructor registers
     * the object under DESCRIPTOR so that queryLocalInterface can find it.
     */
    public static abstract class Stub extends Binder implements IRemoteDialogCallback
    {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.android.tcplugins.FileSystem.IRemoteDialogCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteDialogCallback asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A non-null result means the binder is local, so calls go straight to the object
            // without any parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IRemoteDialogCallback))) {
                return ((IRemoteDialogCallback)iin);
            }
            return new RemoteDialogCallbackProxy(obj);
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
                case TRANSACTION_requestInput:
                {
                    // Rejects a Parcel whose interface token is not DESCRIPTOR before any field is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    int inputType = data.readInt();
                    String message = data.readString();
                    String currentInput = data.readString();
                    String retVal = this.requestInput(inputType, message, currentInput);
                    reply.writeNoException();
                    reply.writeString(retVal);
                    return true;
                }
            }
            // Codes not handled above fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The proxy and the stub both use this code, so the two sides must agree on its number.
         */
        static final int TRANSACTION_requestInput = (FIRST_CALL_TRANSACTION + 0);

        private static class RemoteDialogCallbackProxy implements IRemoteDialogCallback
        {
       	 
       	 	private IBinder mRemote;
       	 
       	 	RemoteDialogCallbackProxy(IBinder remote)
       	 	{
       	 		mRemote = remote;
       	 	}
       	 	
       	 	@Override
       	 	public IBinder asBinder()
       	 	{
       	 		return mRemote;
       	 	}

       	 	@Override
       	 	public String requestInput(int inputType, String message, String currentInput) throws RemoteException
            {
       	 		Parcel data = Parcel.obtain();
       	 		Parcel reply = Parcel.obtain();
       	 		String retVal;
       	 		try {
       	 			data.writeInterfaceToken(DESCRIPTOR);
       	 			data.writeInt(inputType);
       	 			data.writeString(message);
       	 			data.writeString(currentInput);
       	 			mRemote.transact(Stub.TRANSACTION_requestInput, data, reply, 0);
       	 			// Throws if the reply carries an exception from the remote side; otherwise the
       	 			// answer string follows.
       	 			reply.readException();
       	 			retVal = reply.readString();
       	 		} finally {
       	 			// Both parcels go back to the pool even when transact throws, so neither may
       	 			// be used afterwards.
       	 			reply.recycle();
       	 			data.recycle();
       	 		}
       	 		return retVal;
            }
        }
    }
    
    /**
     * Asks for a text input
     * 
     * @param inputType The type of input
     * @param message Message to display
     * @param currentInput Current associated value
     * @return The value given by the user.
     */
    public String requestInput(int inputType, String message, String currentInput) throws RemoteException;
}
