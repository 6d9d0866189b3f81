package com.selnera;

/**
 * One way of reading the device's OAID. fetchOaid answers the callback once, with "empty" when there is none.
 */
public interface OaidProvider {
    void fetchOaid(OaidCallback callback);

    boolean isSupported();
}
