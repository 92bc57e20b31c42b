/*
 * Shares device values through static fields, one copy per process.
 */
package com.belratix;

/**
 * Device values read by the engine. InstallReceiver sets the Play install referrer here.
 */
public class S8DeviceUtils {
    public static String installReferrer;
}
