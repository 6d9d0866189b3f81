/*
 * Reads the OAID from a vendor open-id service that wants the caller to identify itself. readOaid
 * passes the package name, the hex SHA-1 of the signing certificate and a fixed id-type string to
 * the inherited call with code 1.
 */
package com.selnera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;

import java.security.MessageDigest;

/**
 * Oppo, OnePlus and Realme: the HeyTap open id service, asked with the app's package and signing-certificate SHA-1.
 */
public class OppoOaidProvider extends BoundOaidProvider {
    public OppoOaidProvider(Context context) {
        super(context, new Intent("action.com.heytap.openid.OPEN_ID_SERVICE").setComponent(new ComponentName(
                "com.heytap.openid", "com.heytap.openid.IdentifyService")));
    }

    @Override
    String readOaid(IBinder binder) throws RemoteException {
        String pkg = context.getPackageName();
        String sign = "";
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            // Only the first signature is hashed; if the package lookup or hashing fails, sign
            // stays empty and the call still goes out.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 0x0a becomes "0a" and a 20-byte digest gives 40
                // characters.
                sb.append(String.format("%02x", b));
            }
            sign = sb.toString();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return call(binder, "com.heytap.openid.IOpenID", 1, pkg, sign, "OUID");
    }
}
