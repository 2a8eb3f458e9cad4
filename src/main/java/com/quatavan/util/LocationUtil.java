package com.quatavan.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device position from Android's LocationManager (last known fix of any provider).
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    /**
     * Latitude of the newest last-known fix, or "" when there is none.
     */
    public static String getLatitude(Context context) {
        Location location = getLastLocation(context);
        return location == null ? "" : String.valueOf(location.getLatitude());
    }

    /**
     * Longitude of the newest last-known fix, or "" when there is none.
     */
    public static String getLongitude(Context context) {
        Location location = getLastLocation(context);
        return location == null ? "" : String.valueOf(location.getLongitude());
    }

    private static Location getLastLocation(Context context) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            // No location permission: the position stays unknown.
            LogUtil.w(TAG, e.getMessage());
        }
        return best;
    }
}
