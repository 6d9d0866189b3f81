/*
 * Reads the OAID from a vendor open-device-id service: BoundOaidProvider gets the action intent,
 * and readOaid queries the bound binder through the inherited call with code 1.
 */
package com.selnera;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Huawei and Honor: the HMS open device id service.
 */
public class HuaweiOaidProvider extends BoundOaidProvider {
    public HuaweiOaidProvider(Context context) {
        // setPackage restricts the implicit action intent to services of that one package.
        super(context, new Intent("com.uodis.opendevice.OPENIDS_SERVICE")
                .setPackage("com.huawei.hwid"));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        return call(binder, "com.uodis.opendevice.aidl.OpenDeviceIdentifierService", 1);
    }
}
