/*
 * Classifies the device by vendor: each isX method compares one lowercase family name, ignoring
 * case, with both Build.MANUFACTURER and Build.BRAND, so a device matches when either field names
 * the family.
 */
package com.selnera;

import android.os.Build;

/**
 * Vendor families, from the manufacturer or brand Build reports.
 */
public class DeviceVariant {

    private static boolean is(String family) {
        // Calling equalsIgnoreCase on the constant keeps a null Build field from throwing; it just
        // doesn't match. Because brand counts too, one device can pass two checks, for example a
        // manufacturer of one family selling under another family's brand.
        return family.equalsIgnoreCase(Build.MANUFACTURER) || family.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuawei() {
        return is("huawei");
    }

    public static boolean isHonor() {
        return is("honor");
    }

    public static boolean isXiaomi() {
        return is("xiaomi");
    }

    public static boolean isBlackShark() {
        return is("blackshark");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isSamsung() {
        return is("samsung");
    }

    public static boolean isOppo() {
        return is("oppo");
    }

    public static boolean isOnePlus() {
        return is("oneplus");
    }

    public static boolean isRealme() {
        return is("realme");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }

    public static boolean isNubia() {
        return is("nubia");
    }

    public static boolean isLenovo() {
        return is("lenovo");
    }

    public static boolean isMotorola() {
        return is("motorola");
    }

    public static boolean isAsus() {
        return is("asus");
    }
}
