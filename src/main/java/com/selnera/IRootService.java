/*
 * Defines a binder interface with one call, detect, plus the Stub and Proxy pair that carries it
 * across processes. A client wraps the service's IBinder with Stub.asInterface and calls detect on
 * the result. Proxy writes the interface token and both strings into a parcel, transacts and reads
 * back an int. On the service side Stub.onTransact checks the token, reads the strings in the same
 * order and passes them to the concrete detect.
 */
package com.selnera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The root-check service's interface. detect answers bit 1 when one of binaryNamesJson is mapped into the
 * service's process, bit 2 when one of rootPathsJson exists.
 */
public interface IRootService extends IInterface {

    int detect(String rootPathsJson, String binaryNamesJson) throws RemoteException;

    abstract class Stub extends Binder implements IRootService {
        private static final String DESCRIPTOR = "com.selnera.IRootService";
        /**
         * The only transaction code; Proxy and onTransact must agree on it and on the order of the
         * two strings.
         */
        static final int TRANSACTION_detect = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this object back to callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRootService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In-process callers get the Stub itself, so no parcel is used; any other binder is
            // wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRootService) {
                return (IRootService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_detect) {
                // Throws SecurityException when the caller wrote a different interface token, so
                // parcels meant for another interface are rejected before any read.
                data.enforceInterface(DESCRIPTOR);
                int result = detect(data.readString(), data.readString());
                // Writes the header that Proxy's readException consumes before readInt; without it
                // the reply would be read out of step.
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRootService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int detect(String rootPathsJson, String binaryNamesJson) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(rootPathsJson);
                    data.writeString(binaryNamesJson);
                    remote.transact(TRANSACTION_detect, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply in place of a result.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
