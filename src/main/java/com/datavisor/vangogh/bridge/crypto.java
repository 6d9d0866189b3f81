package com.datavisor.vangogh.bridge;

/**
 * The SDK's string and payload protection. Protected names are kept hidden: convert returns its
 * argument unchanged and decryptV passes the payload through.
 */
public class crypto {
    public static String convert(String value) {
        return value;
    }

    public static byte[] decryptV(byte[] data) {
        return data;
    }
}
