/*
 * Base for id providers that bind to another app's service. fetchOaid binds with the subclass's
 * intent; when the connection arrives it calls the subclass's readOaid, unbinds and hands the
 * result to deliver. call performs the raw binder transaction that readOaid implementations use,
 * and query reads a content provider. Both a failed bind and a completed connection end in
 * deliver, which substitutes "empty" for an id StringUtils.isEmpty rejects and keeps callback
 * exceptions from escaping.
 */
package com.selnera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * An OAID read from a vendor service that the app binds to.
 */
abstract class BoundOaidProvider implements OaidProvider {
    protected final Context context;
    private final Intent intent;

    BoundOaidProvider(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    abstract String readOaid(IBinder binder) throws RemoteException;

    @Override
    public void fetchOaid(final OaidCallback callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                String oaid = null;
                try {
                    oaid = readOaid(binder);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
                try {
                    // Unbinding right after the single read closes the connection; failures here
                    // are logged, so the callback still fires.
                    context.unbindService(this);
                } catch (Throwable e) {
                    ErrorLogger.log(e);
                }
                deliver(callback, oaid);
            }

            // Nothing to do: the connection is released after the first read.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        // bindService returns false or throws when the service can't be bound, and then no
        // connection callback follows, so the callback is answered here instead.
        if (!bound) {
            deliver(callback, null);
        }
    }

    /** Supported when the vendor's service package is installed. */
    @Override
    public boolean isSupported() {
        // An intent with a package, such as the advertising id one, uses it; a component intent
        // takes the package from its component.
        String pkg = intent.getPackage() != null ? intent.getPackage() : intent.getComponent().getPackageName();
        try {
            // getPackageInfo throws when the package is not installed, which the catch maps to
            // false.
            return context.getPackageManager().getPackageInfo(pkg, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    static String call(IBinder binder, String descriptor, int code, String... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // Parcel layout: interface token first, then each string argument in order;
            // readException rethrows an exception the remote side reported before the string is
            // read.
            data.writeInterfaceToken(descriptor);
            for (String arg : args) {
                data.writeString(arg);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Reads the "value" column of the first row that a vendor's id content provider answers, or null. */
    static String query(Context context, Uri uri, String[] selectionArgs) {
        String oaidValue = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                oaidValue = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return oaidValue;
    }

    static void deliver(OaidCallback callback, String oaid) {
        if (callback == null) {
            return;
        }
        try {
            // For example, a null or empty id reaches the callback as the literal "empty".
            callback.onOaidResult(StringUtils.isEmpty(oaid) ? "empty" : oaid);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }
}
