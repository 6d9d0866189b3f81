/*
 * Reads the OAID by reflection on a system implementation class: it creates the class with its
 * no-argument constructor and invokes getOAID with the context.
 */
package com.selnera;

import android.content.Context;

/**
 * Xiaomi: the system's id provider class, called through reflection.
 */
public class XiaomiOaidProvider implements OaidProvider {
    private static final String PROVIDER_CLASS = "com.android.id.impl.IdProviderImpl";
    private Context context;

    public XiaomiOaidProvider(Context context) {
        this.context = context;
    }

    @Override
    public void fetchOaid(OaidCallback callback) {
        String oaidValue = null;
        try {
            Class<?> clazz = Class.forName(PROVIDER_CLASS);
            oaidValue = (String) clazz.getMethod("getOAID", Context.class)
                    .invoke(clazz.getDeclaredConstructor().newInstance(), context);
        } catch (Throwable e) {
            // Any failure, a missing class included, leaves the value null, and the callback is
            // still answered once.
            ErrorLogger.log(e);
        }
        BoundOaidProvider.deliver(callback, oaidValue);
    }

    @Override
    public boolean isSupported() {
        try {
            // Only checks that the class loads, not that getOAID exists.
            Class.forName(PROVIDER_CLASS);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
