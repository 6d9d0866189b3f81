package com.selnera;

import android.os.Build;

/**
 * Vendor families, from the manufacturer or brand Build reports.
 */
public class DeviceVariant {

    private static boolean is(String family) {
        return family.equalsIgnoreCase(Build.MANUFACTURER) || family.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isVariant1() {
        return is("huawei");
    }

    public static boolean isVariant2() {
        return is("honor");
    }

    public static boolean isVariant3() {
        return is("xiaomi");
    }

    public static boolean isVariant4() {
        return is("blackshark");
    }

    public static boolean isVariant5() {
        return is("vivo");
    }

    public static boolean isVariant6() {
        return is("samsung");
    }

    public static boolean isVariant7() {
        return is("oppo");
    }

    public static boolean isVariant8() {
        return is("oneplus");
    }

    public static boolean isVariant9() {
        return is("realme");
    }

    public static boolean isVariant10() {
        return is("meizu");
    }

    public static boolean isVariant11() {
        return is("nubia");
    }

    public static boolean isVariant12() {
        return is("lenovo");
    }

    public static boolean isVariant13() {
        return is("motorola");
    }

    public static boolean isVariant14() {
        return is("asus");
    }
}
