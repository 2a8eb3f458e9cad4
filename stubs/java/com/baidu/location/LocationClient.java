package com.baidu.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient). There is no
 * positioning: the fix is read from the SharedPreferences file "baidu_location" (latitude and
 * longitude as decimal strings, radius as a float in metres, coor_type, loc_type) and reported
 * to the registered listeners on the main looper: once on start and again every scan span while
 * started, and once on each requestLocation. Without a latitude and longitude there is no fix and
 * nothing is reported.
 */
public class LocationClient {

    private static final String TAG = "LocationClient";
    private static final String SETTINGS = "baidu_location";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started = false;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            report();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    private final Runnable request = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(scan);
    }

    public void requestLocation() {
        if (started) {
            handler.post(request);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
        handler.removeCallbacks(request);
    }

    private void report() {
        if (!started) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        String latitude = settings.getString("latitude", "");
        String longitude = settings.getString("longitude", "");
        if (latitude.isEmpty() || longitude.isEmpty()) {
            Log.i(TAG, "no fix: latitude and longitude are not set in " + SETTINGS);
            return;
        }
        BDLocation location = new BDLocation(Double.parseDouble(latitude), Double.parseDouble(longitude),
                settings.getFloat("radius", 0f), settings.getString("coor_type", "wgs84"),
                settings.getInt("loc_type", 0));
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }
}
