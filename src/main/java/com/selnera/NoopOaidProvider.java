package com.selnera;

/**
 * For devices without a known OAID source.
 */
public class NoopOaidProvider implements OaidProvider {
    @Override
    public void fetchOaid(OaidCallback callback) {
        BoundOaidProvider.deliver(callback, null);
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
