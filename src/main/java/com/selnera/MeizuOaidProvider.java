/*
 * Reads the OAID from a vendor content provider: fetchOaid queries its URI for the oaid column
 * through BoundOaidProvider.query and hands the result to deliver, while isSupported only checks
 * that the provider's authority resolves.
 */
package com.selnera;

import android.content.Context;
import android.net.Uri;

/**
 * Meizu: the Flyme open id content provider.
 */
public class MeizuOaidProvider implements OaidProvider {
    private Context context;

    public MeizuOaidProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        BoundOaidProvider.deliver(callback, BoundOaidProvider.query(context, Uri.parse("content://com.meizu.flyme.openidsdk/"), new String[]{"oaid"}));
    }

    @Override
    public boolean isSupported() {
        return context.getPackageManager().resolveContentProvider("com.meizu.flyme.openidsdk", 0) != null;
    }
}
