/*
 * Binds to the vendor's supplementary device id service by explicit component and reads the id
 * with one binder transaction.
 */
package com.selnera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Asus: the supplementary device id service.
 */
public class AsusOaidProvider extends BoundOaidProvider {
    public AsusOaidProvider(Context context) {
        super(context, new Intent("com.asus.msa.action.ACCESS_DID").setComponent(new ComponentName(
                "com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService")));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        // Transaction code 3 with no arguments; the reply string is the id.
        return call(binder, "com.asus.msa.SupplementaryDID.IDidAidlInterface", 3);
    }
}
