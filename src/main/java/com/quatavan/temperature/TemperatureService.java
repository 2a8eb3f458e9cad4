/*
 * Service that drives the serial temperature reader. onCreate registers the five action filters
 * that TemperatureManager broadcasts and schedules a delayed start. onHandleIntent maps each
 * action to start, stop, a single read or a repeating read. start opens a reader on the
 * single-thread pool with CheckTemperatureListener, and repeating reads call sendData every 520
 * ms. Data the listener receives is parsed to a float and pushed into TemperatureManager's sample
 * queue. start, onRead and onStartReadInterval each recheck the enabled switch first.
 */
package com.quatavan.temperature;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import com.quatavan.util.LogUtil;

import com.quatavan.base.serial.TemeratureListener;
import com.quatavan.base.serial.TemperatureReader;
import com.quatavan.base.serial.TemperatureReaderProxy;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TemperatureService extends BaseService {
    public static final String LOG_TAG = "TemperatureService";

    public static final long ReadTimeThreadInterval = 60 * 1000;

    private ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Static, so the reader outlives a single service instance and start() on a new instance finds
     * the one already there.
     */
    private static TemperatureReader temperatureReader;
    private CheckTemperatureListener listener = new CheckTemperatureListener();

    /**
     * Set at construction; onStartReadInterval compares against it and restarts the reader when
     * more than 60 s have passed since the last read session began.
     */
    private long lastReadTime = TimeUtil.currentTimeMillis();

    private Disposable readTemperatureDisposable;

    private Handler handler = new Handler();

    public TemperatureService() {
        super(TemperatureService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        LogUtil.i(LOG_TAG, "温控服务初始化成功");
        super.onCreate();
        listenLocalBroadcast(new IntentFilter("QUATAVAN_START_TEMPERATURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_STOP_TEMPERATURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_READ_TEMPERATURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_START_READ_TEMPERATURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_STOP_READ_TEMPERATURE_ACTION"));
        initStart();
    }

    @Override
    public void onDestroy() {
        // stop is handed the pool, so it runs before pool.shutdown.
        stop();
        if (readTemperatureDisposable != null && !readTemperatureDisposable.isDisposed()) {
            readTemperatureDisposable.dispose();
            readTemperatureDisposable = null;
        }
        pool.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        LogUtil.i(LOG_TAG, "温控服务接收到指令：" + intent.getAction());

        switch (intent.getAction()) {
            case "QUATAVAN_START_TEMPERATURE_ACTION":
                start();
                break;
            case "QUATAVAN_STOP_TEMPERATURE_ACTION":
                stop();
                break;
            case "QUATAVAN_READ_TEMPERATURE_ACTION":
                onRead();
                break;
            case "QUATAVAN_START_READ_TEMPERATURE_ACTION":
                // The running interval is disposed first, so repeated start-read commands never
                // leave two subscriptions calling onRead.
                onStopReadInterval();
                onStartReadInterval();
                break;
            case "QUATAVAN_STOP_READ_TEMPERATURE_ACTION":
                onStopReadInterval();
                break;
        }
    }

    private void initStart() {
        // Five seconds after creation this goes through TemperatureManager's start broadcast
        // instead of calling start directly, so it follows the same path as any other start
        // command.
        handler.postDelayed(() -> {
            LogUtil.i(LOG_TAG, "delay start temperature service");
            TemperatureManager.getInstance().startService();
        }, 5000);
    }

    private void start() {
        try {
            if (!TemperatureManager.getInstance().isTemperatureEnabled()) {
                return;
            }

            if (temperatureReader != null && temperatureReader.isRunning()) {
                LogUtil.i(LOG_TAG, "temperature reader is running");
                return;
            }

            // A reader that exists but is not running is stopped before it is replaced.
            if (temperatureReader != null && !temperatureReader.isRunning()) {
                LogUtil.i(LOG_TAG, "stop temperature reader");
                temperatureReader.stop(pool);
            }

            // The port is read straight from preferences rather than from the cached Config, so a
            // port saved moments ago is used even within the cache minute.
            final SharedPreferences preferences = QuatavanApplication.getInstance().getSharedPreferences("temperature_config", Context.MODE_PRIVATE);
            LogUtil.i(LOG_TAG, "start temperature reader");
            temperatureReader = null;
            temperatureReader = TemperatureReaderProxy.create(preferences.getString("port", ""));
            temperatureReader.start(pool, listener);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    private void stop() {
        try {
            if (temperatureReader == null) {
                return;
            }
            temperatureReader.stop(pool);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    private void onStartReadInterval() {
        LogUtil.i(LOG_TAG, "onStartReadInterval");
        if (!TemperatureManager.getInstance().isTemperatureEnabled()) {
            return;
        }

        // With no reader, nothing is subscribed; an earlier start command has to have created one.
        if (temperatureReader == null) {
            return;
        }

        // More than ReadTimeThreadInterval (60,000 ms) since the last session started: the reader
        // is stopped, given 100 ms, and started again.
        if (TimeUtil.currentTimeMillis() - lastReadTime > ReadTimeThreadInterval) {
            LogUtil.i(LOG_TAG, "temperature reader interval, restart now");
            stop();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtil.e(LOG_TAG, e);
            }
            start();
        }

        // A reader that has stopped on its own is restarted even inside the 60 s window.
        if (temperatureReader != null && !temperatureReader.isRunning()) {
            LogUtil.i(LOG_TAG, "temperature reader is not running, restart now");
            start();
        }

        lastReadTime = TimeUtil.currentTimeMillis();

        // Ticks at 0 ms and then every 520 ms on the io scheduler, calling onRead until
        // onStopReadInterval or onDestroy disposes it; onRead's checks turn ticks into no-ops if
        // monitoring is switched off meanwhile.
        readTemperatureDisposable = Observable.interval(0, 520, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        onRead();
                    }
                });
    }

    private void onStopReadInterval() {
        if (readTemperatureDisposable == null || readTemperatureDisposable.isDisposed()) {
            return;
        }
        LogUtil.i(LOG_TAG, "onStopReadInterval");
        readTemperatureDisposable.dispose();
        readTemperatureDisposable = null;
    }

    private void onRead() {
        try {
            if (!TemperatureManager.getInstance().isTemperatureEnabled()) {
                return;
            }
            if (temperatureReader == null) {
                return;
            }
            LogUtil.d(LOG_TAG, "temperature reader is running: " + temperatureReader.isRunning());
            // No value comes back here; readings reach TemperatureManager through
            // CheckTemperatureListener.
            temperatureReader.sendData();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

    private class CheckTemperatureListener implements TemeratureListener {
        @Override
        public void onReceivedData(String data) {
            LogUtil.d(LOG_TAG, "receive temperature data: " + data);
            float receviedTemperature;
            try {
                // Unparseable data is recorded as 0, which getCurrentTemperature, taking the
                // minimum of the last five, reports as 32.0 while it is the lowest.
                receviedTemperature = Float.valueOf(data);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
                receviedTemperature = 0;
            }
            TemperatureManager.getInstance().updateCurrentTemperature(receviedTemperature);
        }
    }
}
