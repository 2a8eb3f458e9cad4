/*
 * Keeps a companion guard app installed and running: two RxJava timers started in onCreate call
 * checkGuardApp and checkGuardRunning, but only while openGuard is true. A missing app leads to
 * downloadGuardApp, which asks the control API for version data and hands the URL to
 * DownLoadAppAsyncTask. That task downloads the APK and checks its MD5 when one is given, then
 * calls install, which opens the system installer and kills this process. A stopped app is
 * restarted through QuatavanApplication. DownloadGuardAppTask is a shared guard that stops a
 * second download from starting while one is marked active.
 */
package com.quatavan.app;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonObject;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.quatavan.base.common.OkHttpClientUtil;
import com.quatavan.base.common.OnDownloadListener;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.common.PreferenceSettings;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.ServiceUtils;
import com.quatavan.util.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 守护进程APP服务
 */
public class GuardService extends BaseService {
    public static final String TAG = "GuardService";
    /**
     * Package name used both for the installed-app check and for matching process names in
     * guardApplicationIsRunning.
     */
    public static final String GUARD_APP_PACKAGE_NAME = "cn.quatavan.guard";
    private JlbControlApiService jlbControlApiService;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no action are ignored; the switch below has no cases, so any other action
        // is only logged.
        if (intent.getAction() == null) {
            return;
        }
        Log.i(TAG, "GuardService服务接受到指令:" + intent.getAction());
        switch (intent.getAction()) {

        }
    }

    private static GuardService instance;

    /**
     * Returns the instance stored by onCreate if one exists; otherwise it creates an object with
     * the plain constructor, which onCreate has not run on.
     */
    public static GuardService getInstance() {
        if (instance == null) {
            instance = new GuardService();
        }
        return instance;
    }

    public GuardService() {
        super("GuardService");
    }


    private Disposable guardAppInstallCheckDisposable;
    private boolean openGuard = false;
    /**
     * Runs on the io scheduler every three minutes; an installed app only produces a log line, and
     * a missing one triggers downloadGuardApp, which applies its own in-progress guard.
     */
    private void checkGuardApp() {
        LogUtil.i(TAG, "checkGuardApp: check guard app");
        if (ServiceUtils.isAppInstalled(this.getApplicationContext(), GUARD_APP_PACKAGE_NAME)) {
            LogUtil.i(TAG, "checkGuardApp: guard app installed");
        }else {
            LogUtil.i(TAG, "checkGuardApp: guard app not installed");
            this.downloadGuardApp();
        }
    }

    private DownloadGuardAppTask downloadGuardAppTask;

    /**
     * Time-limited busy flag: a download counts as active only while downloading is true and less
     * than MAX_DOWNLOAD_TIME has passed since the flag was last set.
     */
    private class DownloadGuardAppTask{
        /**
         * Set at construction and refreshed by every setDownloading call, including the reset done
         * on timeout.
         */
        private long lastedDownloadTime = TimeUtil.currentTimeMillis();
        private long MAX_DOWNLOAD_TIME = 10 * 60 * 1000;//10分钟
        private boolean downloading = false;

        public long getLastedDownloadTime() {
            return lastedDownloadTime;
        }

        public void setLastedDownloadTime(long lastedDownloadTime) {
            this.lastedDownloadTime = lastedDownloadTime;
        }

        public boolean isDownloading() {
            return downloading;
        }

        public void setDownloading(boolean downloading) {
            this.downloading = downloading;
            // Refreshing the timestamp here means the ten-minute window is counted from the last
            // time the flag changed.
            this.setLastedDownloadTime(TimeUtil.currentTimeMillis());
        }

        public boolean isRunning(){
            // Example: setDownloading(true) at 0 ms; at 300000 ms the gap is within 600000, so the
            // flag is returned; at 660000 ms the gap is larger, so reset clears the flag and
            // restamps the time to 660000.
            if (MAX_DOWNLOAD_TIME < TimeUtil.currentTimeMillis() - this.getLastedDownloadTime()) {
                LogUtil.i(TAG, "MAX_DOWNLOAD_TIME > TimeUtil.currentTimeMillis() - this.getLastedDownloadTime()");
                this.reset();
                return false;
            }
            return this.isDownloading();
        }

        public void reset(){
            this.setDownloading(false);
        }
    }

    /**
     * The task object is created lazily and kept, so the busy flag lasts across calls; in the
     * shown code only the timeout in isRunning clears it, so once a download starts, further calls
     * return early for ten minutes.
     */
    public void downloadGuardApp(){
        if (downloadGuardAppTask == null) {
            downloadGuardAppTask = new DownloadGuardAppTask();
        }
        if (downloadGuardAppTask.isRunning()) {
            LogUtil.i(TAG, "downloadGuardAppTask is running");
            return;
        }
        jlbControlApiService.getGuardAppVersion(new QuatavanApiRequest.ApiCallbackListener<JsonObject>(){
            @Override
            public void onSuccess(JsonObject data) {
                LogUtil.i(TAG,"get guard version: " + data.toString());
                String result = "";
                // A missing or JSON-null result becomes an empty string, which fails the OK check
                // and leads to the directory cleanup below.
                if (data.has("result") && !data.get("result").isJsonNull()) {
                    result = data.get("result").getAsString();
                }
                if ("OK".equals(result)) {
                    try{
                        String fileName = "";
                        if (data.has("fileName")) {
                            fileName =  data.get("fileName").getAsString();
                        }

                        // The current millisecond time is prefixed so each download gets its own
                        // name, e.g. fileName guard.apk at 123 ms gives 123-guard.apk.
                        String downloadFileName = TimeUtil.currentTimeMillis() + "-" + fileName;

                        String url = "";
                        if (data.has("url")) {
                            url = data.get("url").getAsString();
                        }
                        // An empty md5 makes the async task install without checking the hash.
                        String md5 = "";
                        if (data.has("md5")) {
                            md5 = data.get("md5").getAsString();
                        }
                        // The flag is set before the task starts, so a timer tick during the
                        // download sees a running task; a blank URL starts nothing and leaves the
                        // flag untouched.
                        if (StringUtils.isNotEmpty(url) && StringUtils.isNotBlank(url)) {
                            downloadGuardAppTask.setDownloading(true);
                            // Arguments are read in doInBackground as strings[0] URL, strings[1]
                            // target directory and strings[2] file name; no progress dialog is
                            // passed.
                            new DownLoadAppAsyncTask(null, md5).execute(url, PreferenceSettings.DOWN_LOAD_GUARD_PATH, downloadFileName);
                        }
                    }catch (Exception e){
                        LogUtil.e(TAG, e);
                    }
                }else{
                    LogUtil.e(TAG,"检测守护APP版本错误");
                    cleanDirectory();
                }
            }

            @Override
            public void onFailure(String state, String errorCode, String errorMsg) {
                // A failed version request is only logged; the next three-minute tick tries again.
                LogUtil.e(TAG,"检测守护APP版本信息错误,state：" + state + ", errorCode:" + errorCode + ",errorMsg:" + errorMsg);
            }
        });

    }
    /**
     * FileUtils.cleanDirectory deletes the directory's contents but keeps the directory; a missing
     * directory is skipped and an IOException is logged, not thrown.
     */
    private void cleanDirectory(){
        try {
            LogUtil.i(TAG, "清理: " + PreferenceSettings.DOWN_LOAD_GUARD_PATH);
            if (new File(PreferenceSettings.DOWN_LOAD_GUARD_PATH).exists()) {
                FileUtils.cleanDirectory(new File(PreferenceSettings.DOWN_LOAD_GUARD_PATH));
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e);
        }
    }

    private Disposable guardAppRunCheckDisposable;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "AppUpdate服务初始化成功");

        // The static instance is replaced with this framework-created service, so later
        // getInstance calls return the one that has jlbControlApiService set.
        this.instance = GuardService.this;
        this.jlbControlApiService = JlbControlApiService.getInstance();
        // Observable.interval emits its first tick only after one full period, so the first
        // install check comes three minutes after creation and the first run check after eleven
        // seconds.
        guardAppInstallCheckDisposable = Observable.interval(3, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (openGuard) {
                            checkGuardApp();
                        }
                    }
                });

        guardAppRunCheckDisposable = Observable.interval(11, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (openGuard) {
                            checkGuardRunning();
                        }
                    }
                });
    }

    /**
     * A missing app is left to checkGuardApp; this method only restarts an installed app that
     * guardApplicationIsRunning reports as not running.
     */
    private void checkGuardRunning(){
        if (!ServiceUtils.isAppInstalled(this.getApplicationContext(), GUARD_APP_PACKAGE_NAME)) {
            LogUtil.i(TAG, "checkGuardRunning: guard app is not install");
            return;
        }
        if (guardApplicationIsRunning(this.getApplicationContext())) {
            LogUtil.i(TAG, "checkGuardRunning: guard app is running");
        }else{
            LogUtil.i(TAG,"checkGuardRunning: guard app not running, do restart");
            QuatavanApplication.getInstance().restartGuardApplication();
        }

    }


    @Override
    public void onDestroy() {
        Log.i("AppUpdateService", "onDestroy");
        try {
            // Disposing both interval subscriptions stops the checks after the service is
            // destroyed; any exception here is printed so super.onDestroy still runs.
            if (guardAppInstallCheckDisposable != null) {
                guardAppInstallCheckDisposable.dispose();
            }

            if (guardAppRunCheckDisposable != null) {
                guardAppRunCheckDisposable.dispose();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Returns true only when PackageManager finds the package; NameNotFoundException leaves
     * packageInfo null, which gives false.
     */
    private boolean checkPackInfo(String packname) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packname, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public static void installByIntent(File file) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        QuatavanApplication.getInstance().startActivity(intent);
        /*杀死当前app，启动系统安装器*/
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * A null or missing file is silently ignored, so no installer is opened and the process is not
     * killed.
     */
    public static void install(File result) {
        if (result != null && result.exists()) {
            installByIntent(result);
        }
    }

    public static boolean guardApplicationIsRunning(final Context context) {
        try {
            // From Android 6.0, process entries come from the AndroidProcesses library, and the
            // first name that matches ignoring case decides the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<AndroidAppProcess> appProcesses = AndroidProcesses.getRunningAppProcesses();
                for (AndroidAppProcess app : appProcesses) {
                    final String processName = app.name;
                    if (GuardService.GUARD_APP_PACKAGE_NAME.equalsIgnoreCase(processName)) {
                        final char state = app.stat().state();
                        Log.i(GuardService.TAG, "6.0 app.processName:" + processName + "app.state: " + state);
                        // Only Linux process states S (sleeping) and R (running) count as alive;
                        // any other state, such as a zombie or stopped process, returns false
                        // right away.
                        if(state == 'S' || state == 'R'){
                            return true;
                        }else{
                            return false;
                        }
                    }
                }
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Android 5.x, ActivityManager is used and only foreground or background
                // importance counts as running; a matching process with other importance returns
                // false.
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
                if (procInfos != null && !procInfos.isEmpty()) {
                    //遍历所有应用
                    for (ActivityManager.RunningAppProcessInfo app : procInfos) {
                        if (app.processName.equals(GuardService.GUARD_APP_PACKAGE_NAME)) {
                            Log.i(GuardService.TAG, "app.processName:" + app.processName + ",app.processState:" + app.importance);
                            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                                    app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                }
                return false;
            }
        }catch (Exception e){
            LogUtil.e(TAG, e);
        }
        // Below Android 5.0, when no matching process is found on 6.0 and later, or when an
        // exception is logged, the result is false.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class DownLoadAppAsyncTask extends AsyncTask<String, Void, File> {
        private ProgressDialog dialog;
        private String md5;
        /**
         * Holds the last progress value that was logged, so repeated callbacks such as 5, 5, 6 log
         * only 5 and 6.
         */
        private int lastProgress;

        public DownLoadAppAsyncTask(ProgressDialog dialog, String md5) {
            this.dialog = dialog;
            this.md5 = md5;
        }

        private void cleanDirectory(){
            try {
                LogUtil.i(TAG, "清理: " + PreferenceSettings.DOWN_LOAD_GUARD_PATH);
                if (new File(PreferenceSettings.DOWN_LOAD_GUARD_PATH).exists()) {
                    FileUtils.cleanDirectory(new File(PreferenceSettings.DOWN_LOAD_GUARD_PATH));
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e);
            }
        }

        @Override
        protected File doInBackground(String... strings) {
            LogUtil.i(TAG, "开始下载App安装包。。。");
            // Earlier downloads in the guard directory are removed before the new file is written.
            cleanDirectory();
            try {
                if(this.dialog != null){
                    dialog.setMax(100);
                }
                // On success the listener calls onPostExecute itself with the file; doInBackground
                // then returns null, so the framework's own onPostExecute call gets null and
                // returns at its first check.
                OkHttpClientUtil.create().download(strings[0], strings[1], strings[2], new OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File result) {
                        onPostExecute(result);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        if(lastProgress != progress){
                            lastProgress = progress;
                            LogUtil.i(TAG, "download progress: " + progress + "%");
                        }
                        if(dialog != null) {
                            dialog.setProgress(progress);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        // A failed download is only logged; the busy flag in the service stays set
                        // until its ten-minute timeout.
                        LogUtil.e(TAG, e);
                    }
                });
            }catch (Exception e){
                LogUtil.e(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            // Null results, including the one from doInBackground, stop here before the dialog is
            // dismissed or anything is installed.
            if(result == null){return;}
            if(dialog != null){
                dialog.dismiss();
            }
            if (result != null) {
                if (StringUtils.isNotBlank(md5) && StringUtils.isNotEmpty(md5)) {
                    LogUtil.i(TAG, "下载完成，开始校验。。。");
                    try {
                        // The expected hash is uppercased before comparing it with
                        // CryptoUtil.md5File; on a mismatch the file is kept but not installed.
                        if (md5.toUpperCase().equals(CryptoUtil.md5File(result))) {
                            LogUtil.i(TAG, "校验成功，开始安装。。。");
                            LogUtil.i(TAG, "安装包路径为：" + result.getAbsolutePath());
                            install(result);
                        }else {
                            LogUtil.i(TAG, "校验失败");
                        }
                    } catch (FileNotFoundException e) {
                        LogUtil.e(e.getMessage());
                    }
                }else {
                    LogUtil.i(TAG, "下载成功，开始安装。。。");
                    LogUtil.i(TAG, "安装包路径为：" + result.getAbsolutePath());
                    install(result);
                }
            }
            super.onPostExecute(result);
        }
    }
}
