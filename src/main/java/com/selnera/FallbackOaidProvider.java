/*
 * Binds to Google Play services by package and reads the advertising id with one binder
 * transaction.
 */
package com.selnera;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Any vendor: the Google Play services advertising id.
 */
public class FallbackOaidProvider extends BoundOaidProvider {
    public FallbackOaidProvider(Context context) {
        super(context, new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms"));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        // Transaction code 1 with no arguments returns the id string.
        return call(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService", 1);
    }
}
