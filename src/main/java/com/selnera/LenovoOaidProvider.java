/*
 * Reads the OAID from a vendor device-id service: the constructor gives BoundOaidProvider an
 * intent naming the exact service component, and readOaid queries the bound binder through the
 * inherited call with code 1.
 */
package com.selnera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Lenovo and Motorola: the ZUI device id service.
 */
public class LenovoOaidProvider extends BoundOaidProvider {
    public LenovoOaidProvider(Context context) {
        super(context, new Intent().setComponent(new ComponentName("com.zui.deviceidservice",
                "com.zui.deviceidservice.DeviceidService")));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        return call(binder, "com.zui.deviceidservice.IDeviceidInterface", 1);
    }
}
