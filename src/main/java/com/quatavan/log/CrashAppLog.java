package com.quatavan.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps a file per uncaught exception. init(Context) installs this as the default handler and asks
 * the subclass for the folder and the number of files to keep (initParams). Each crash writes
 * device info and the stack trace to crash-yyyyMMdd-HHmmss-SSS.log in that folder, deletes the
 * oldest files past the limit, hands the new file to sendCrashLogToServer and then passes the
 * exception on to the handler that was installed before.
 */
public abstract class CrashAppLog implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashAppLog";

    private String CAHCE_CRASH_LOG;

    private int LIMIT_LOG_COUNT;

    private Context mContext;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public abstract void initParams(CrashAppLog crashAppLog);

    public abstract void sendCrashLogToServer(File crashLogCacheDir, File crashLog);

    public void setCAHCE_CRASH_LOG(String cahceCrashLog) {
        CAHCE_CRASH_LOG = cahceCrashLog;
    }

    public void setLIMIT_LOG_COUNT(int limitLogCount) {
        LIMIT_LOG_COUNT = limitLogCount;
    }

    public void init(Context context) {
        mContext = context;
        // A second init keeps the first previous handler, so the chain never points at itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        initParams(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LogUtil.e(TAG, throwable);
        try {
            File folder = new File(CAHCE_CRASH_LOG);
            File crashLog = writeCrashLog(folder, thread, throwable);
            limitLogCount(folder);
            sendCrashLogToServer(folder, crashLog);
        } catch (Throwable t) {
            LogUtil.e(TAG, "saving crash log failed: " + t);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }

    private File writeCrashLog(File folder, Thread thread, Throwable throwable) throws Exception {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        long now = TimeUtil.currentTimeMillis();
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now);
        File crashLog = new File(folder, "crash-" + time + ".log");

        StringBuilder sb = new StringBuilder();
        sb.append("time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).append('\n');
        if (mContext != null) {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            sb.append("package=").append(pi.packageName).append('\n');
            sb.append("versionName=").append(pi.versionName).append('\n');
            sb.append("versionCode=").append(pi.versionCode).append('\n');
        }
        sb.append("manufacturer=").append(Build.MANUFACTURER).append('\n');
        sb.append("brand=").append(Build.BRAND).append('\n');
        sb.append("model=").append(Build.MODEL).append('\n');
        sb.append("device=").append(Build.DEVICE).append('\n');
        sb.append("display=").append(Build.DISPLAY).append('\n');
        sb.append("release=").append(Build.VERSION.RELEASE).append('\n');
        sb.append("sdk=").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("abis=").append(Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("thread=").append(thread.getName()).append("\n\n");
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        sb.append(trace);

        FileWriter writer = new FileWriter(crashLog);
        try {
            writer.write(sb.toString());
        } finally {
            writer.close();
        }
        LogUtil.e(TAG, "crash log saved: " + crashLog.getAbsolutePath());
        return crashLog;
    }

    /**
     * Deletes the oldest files until at most LIMIT_LOG_COUNT remain.
     */
    private void limitLogCount(File folder) {
        File[] files = folder.listFiles();
        if (files == null || files.length <= LIMIT_LOG_COUNT) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                return Long.compare(l.lastModified(), r.lastModified());
            }
        });
        for (int i = 0; i < files.length - LIMIT_LOG_COUNT; i++) {
            files[i].delete();
        }
    }
}
