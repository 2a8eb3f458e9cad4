/*
 * Intent service for Szsb commands. onHandleIntent drops intents without an action and logs the
 * rest, and onDestroy disposes any live read subscription before handing teardown to BaseService.
 */
package com.quatavan.szsb;

import android.content.Intent;
import android.os.Handler;

import com.quatavan.util.LogUtil;

import com.quatavan.base.serial.SzsbReader;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.TimeUtil;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SzsbService extends BaseService {
    public static final String LOG_TAG = "SzsbService";

    public static final long ReadTimeThreadInterval = 60 * 1000;

    private ExecutorService pool = Executors.newSingleThreadExecutor();
    private static SzsbReader szsbReader;

    private long lastReadTime = TimeUtil.currentTimeMillis();

    private Disposable readTemperatureDisposable;

    private Handler handler = new Handler();

    public SzsbService() {
        super(SzsbService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        LogUtil.i(LOG_TAG, "数智哨兵服务初始化成功");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Disposes only a live subscription and then nulls the field, so a later pass finds
        // nothing to dispose.
        if (readTemperatureDisposable != null && !readTemperatureDisposable.isDisposed()) {
            readTemperatureDisposable.dispose();
            readTemperatureDisposable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here also keeps the switch below away from a null string, which would throw.
        if (intent.getAction() == null) {
            return;
        }

        LogUtil.i(LOG_TAG, "数智哨兵服务接收到指令：" + intent.getAction());

        // no commands are handled yet
        switch (intent.getAction()) {
        }
    }

}
