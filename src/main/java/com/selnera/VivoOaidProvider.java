/*
 * Reads the OAID by querying a vendor content provider URI with no projection and passing the
 * result to BoundOaidProvider.deliver; isSupported checks that a system property equals "1".
 */
package com.selnera;

import android.content.Context;
import android.net.Uri;

/**
 * Vivo: the system id content provider.
 */
public class VivoOaidProvider implements OaidProvider {
    private Context context;

    public VivoOaidProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        BoundOaidProvider.deliver(callback, BoundOaidProvider.query(context, Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID"), null));
    }

    @Override
    public boolean isSupported() {
        return "1".equals(ShellUtil.getProperty("persist.sys.identifierid.supported"));
    }
}
