package com.quatavan.util;

import android.os.SystemClock;

import java.util.Date;

/**
 * The app's clock. Every wall-clock read goes through here, so all code shares one millisecond
 * clock.
 */
public class TimeUtil {

    /**
     * Wall-clock time in milliseconds since the epoch.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since boot, including deep sleep.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The current time as a Date, read from currentTimeMillis.
     */
    public static Date newDate() {
        return new Date(currentTimeMillis());
    }
}
