package com.selnera;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Vivo: the system id content provider.
 */
public class ProviderTwo implements OaidProvider {
    private Context context;

    public ProviderTwo(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        String oaidValue = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), null, null, null, null);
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
        BoundOaidProvider.deliver(callback, oaidValue);
    }

    @Override
    public boolean isSupported() {
        return "1".equals(ShellUtil.getProperty("persist.sys.identifierid.supported"));
    }
}
