/*
 * Reads the OAID from a vendor device-id service: the constructor passes BoundOaidProvider an
 * explicit component intent, and readOaid calls that service's interface through the inherited
 * call with code 1.
 */
package com.selnera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Samsung: the device id service.
 */
public class SamsungOaidProvider extends BoundOaidProvider {
    public SamsungOaidProvider(Context context) {
        super(context, new Intent().setComponent(new ComponentName("com.samsung.android.deviceidservice",
                "com.samsung.android.deviceidservice.DeviceIdService")));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        return call(binder, "com.samsung.android.deviceidservice.IDeviceIdService", 1);
    }
}
