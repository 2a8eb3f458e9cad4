/*
 * Each handled intent starts the once-only daily logcat capture job in LogCat; destroying the
 * service stops the logcat process and cancels the alarm.
 */
package com.quatavan.log;

import android.content.Intent;
import android.util.Log;

import com.quatavan.service.support.BaseService;

public class LogcatService extends BaseService {
    private final static String LOG = "LogcatService";

    public LogcatService() {
        super(LOG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG, "LogcatService 初始化成功!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogCat.getInstance().destroySaveLogProcess();
        LogCat.getInstance().cancelAlarm();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogCat.getInstance().initLogCatCronJob();
    }
}
