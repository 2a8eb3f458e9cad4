/*
 * Background service that watches the door sensor. On creation it makes one DoorWarning and starts
 * its open time at now. Every ten seconds it checks the config: when enabled it starts a
 * one-second timer that calls DoorWarning.process, and otherwise it stops that timer. A local
 * open-auth-success broadcast resets the open time so an authorised opening starts a new
 * countdown. onDestroy disposes both timers.
 */
package com.quatavan.door;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;

import com.quatavan.util.LogUtil;

import com.google.gson.Gson;
import com.quatavan.service.support.BaseService;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

@SuppressLint("CheckResult")
public class DoorService extends BaseService {
    public static final String TAG = "DoorService";
    private Gson gson = new Gson();
    private DoorWarning doorWarning = null;

    private Disposable checkStateRunner;
    private Disposable checkTimeRunner;

    public DoorService() {
        super("门控服务");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        doorWarning = DoorManager.getInstance().createWarning();

        // Starts the countdown when the service starts, so a timeout can be reached before any
        // open broadcast arrives.
        doorWarning.resetOpen();
        // 每10秒检查一次门控配置是否启用
        checkStateRunner = Observable.interval(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(tick -> {
                    LogUtil.d(TAG, "check door config: " + gson.toJson(DoorManager.getInstance().getConfig()));
                    // getConfig is served from the one-minute cache, so a settings change reaches
                    // this check within a minute unless updateConfig already cleared the cache.
                    // The first tick comes ten seconds after start.
                    if (DoorManager.getInstance().getConfig().isEnabled()) {
                        createCheckTimer();
                    } else {
                        destroyCheckTimer();
                    }
                });

        // Registers for the one action onHandleIntent acts on; intents with any other action, or
        // none, are only logged or skipped there.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH_SUCCESS_CONTROL_ACTION"));
    }

    @Override
    public void onDestroy() {
        if (checkStateRunner!= null && !checkStateRunner.isDisposed()) {
            checkStateRunner.dispose();
        }
        if (checkTimeRunner!=null && !checkTimeRunner.isDisposed()) {
            checkTimeRunner.dispose();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (intent != null && intent.getAction() != null){
            LogUtil.i(TAG, "门控服务接受指令:" + intent.getAction());
            switch (intent.getAction()) {
                case "QUATAVAN_OPEN_AUTH_SUCCESS_CONTROL_ACTION":
                    LogUtil.i(TAG, "收到门磁预警开门广播");
                    listenWarning();
                    break;
            }
        }
    }
    
    private void listenWarning() {
        // While the door feature is disabled, an open broadcast leaves the countdown as it is.
        if (!DoorManager.getInstance().getConfig().isEnabled()) {
            return;
        }

        // 开门放行在开门时重置计时
        doorWarning.resetOpen();
    }

    private void createCheckTimer() {
        // Returns while a live timer exists, so the ten-second check can call this repeatedly
        // without stacking timers; after destroyCheckTimer the disposed handle lets a new timer
        // start.
        if (checkTimeRunner != null && !checkTimeRunner.isDisposed()) {
            return;
        }
        checkTimeRunner = null;
        this.checkTimeRunner = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(tick->{
                    // Errors are caught inside the tick, so one failing GPIO read or broadcast
                    // does not end the interval.
                    try {
                        if (doorWarning.isStateCounting()) {
                            doorWarning.process(DoorManager.getInstance().getConfig());
                        }
                    } catch (Exception exception) {
                        LogUtil.e(TAG, exception);
                    }
                });
    }
    private void destroyCheckTimer() {
        if (checkTimeRunner != null && !checkTimeRunner.isDisposed()) {
            checkTimeRunner.dispose();
        }
    }
}
