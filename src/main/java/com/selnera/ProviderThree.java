package com.selnera;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Meizu: the Flyme open id content provider.
 */
public class ProviderThree implements OaidProvider {
    private Context context;

    public ProviderThree(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        String oaidValue = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.meizu.flyme.openidsdk/"), null, null, new String[]{"oaid"}, null);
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
        return context.getPackageManager().resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null;
    }
}
