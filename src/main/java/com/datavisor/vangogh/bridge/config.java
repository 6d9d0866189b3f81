package com.datavisor.vangogh.bridge;

/**
 * Test switches of the token SDK. No test line is configured in this build.
 */
public class config {
    public static String testVangogh(String id) {
        return null;
    }
}
