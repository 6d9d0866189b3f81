package com.selnera;

/**
 * Constants shared by the device-token SDK.
 */
public class Constants {
    public static final String TAG = "DVToken";
}
