/*
 * Receives the value an OaidProvider's fetchOaid delivers.
 */
package com.selnera;

public interface OaidCallback {
    void onOaidResult(String oaid);
}
