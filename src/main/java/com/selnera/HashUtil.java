package com.selnera;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtil {
    /** The MD5 digest of the text in lower-case hex, or "" when it can't be computed. */
    public static String hash(String text) {
        if (text == null) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Throwable e) {
            ErrorLogger.log(e);
            return "";
        }
    }
}
