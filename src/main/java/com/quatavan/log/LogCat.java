/*
 * Keeps a background logcat process writing info-level and higher lines into one file per day
 * under a catLog folder on external storage, and rotates those files. A daily inexact wakeup alarm
 * broadcasts the "LogCat" action, and its receiver restarts capture. When that day's file does not
 * exist yet, every existing .log file is zipped and deleted, the new file is created, and zip
 * archives beyond the newest ten are removed. The process handle, alarm manager and pending intent
 * are shared state. initLogCatCronJob treats a non-null alarm manager as its run-once guard.
 */
package com.quatavan.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import cn.quatavan.utils.FileUtil;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

public class LogCat {
    private static final String TAG = "LogCat";
    /**
     * Singleton that getInstance creates on its first call, without locking.
     */
    private static LogCat instance = null;
        /**
         * Created on first use by bringFileName; its day-only pattern makes every capture on one
         * calendar day target the same file name.
         */
        private SimpleDateFormat dataFormat;	

	private LogCat(){}
	
	public static LogCat getInstance(){
		if(instance==null)instance = new LogCat();
		return instance;
	}
	/**
	 * Absolute path of the log folder, resolved once when the singleton is built.
	 */
	private String LogCat_Log =  Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator
            + "catLog"
            + File.separator;
	
    /**
     * Current logcat child process; each restart destroys the previous one first, so this instance
     * keeps at most one capture running.
     */
    java.lang.Process saveLogProcess;
    AlarmManager alarmService;
    PendingIntent alarmBroadcast;
	
	/**
	 * Number of zip archives that limitAppLogCount keeps.
	 */
	private int LIMIT_LOG_COUNT = 10;

    /**
     * Starts or restarts capture into today's file; "-v time" prefixes each line with a timestamp
     * and "*:I" keeps priority Info and above for all tags. Exceptions from exec or file creation
     * are only logged, leaving capture stopped.
     */
    void beginSaveLogCatFile() {
        try {
            String filename = bringFileName();
            File saveFile = new File(bringFolder().getAbsolutePath() + File.separator + filename);

            String cmdLine = " logcat -v time -f " + saveFile.getAbsolutePath() + " *:I";
            Log.i(TAG,"command: " + cmdLine);
            // The file exists when capture already ran today, so only the process is restarted and
            // no rotation happens.
            if(saveFile.exists()) {// 文件已存在
                // 销毁中断前一个流程
                if (saveLogProcess != null) {
                    saveLogProcess.destroy();
                    saveLogProcess = null;
                }
                // 启动当前流程
                saveLogProcess = java.lang.Runtime.getRuntime().exec(cmdLine);
            } else {// 文件不存在
                // 销毁中断前一个流程
                if (saveLogProcess != null) {
                    saveLogProcess.destroy();
                    saveLogProcess = null;
                }
                // Must run before createNewFile: CatLogFilter matches any .log name, so zipping
                // afterwards would archive and delete today's new empty file.
                zipAppLogCount();
                saveFile.createNewFile();
                limitAppLogCount();
                saveLogProcess = java.lang.Runtime.getRuntime().exec(cmdLine);
            }
        } catch (Exception e) {
           LogUtil.e(TAG, e);
        }
    }
	
	
	/**
	 * The name depends only on the day, "logcat-" + the yyyy-MM-dd form of TimeUtil.newDate() +
	 * ".log", formatted in the formatter's default time zone.
	 */
	private String bringFileName() {
	    if (dataFormat == null)
	        dataFormat = new SimpleDateFormat("yyyy-MM-dd");
	  
	    return "logcat" + "-"+ dataFormat.format(TimeUtil.newDate()) + ".log";
	}

    /**
     * Creates the whole folder chain when it is missing; the mkdirs result is not checked, so a
     * failure surfaces later as an exception from createNewFile.
     */
    private File bringFolder() {
        File log_folder = new File(LogCat_Log);
        if (!log_folder.exists()) {
            log_folder.mkdirs();
        }
        return log_folder;
    }

    /**
     * Sorts oldest first by modification time, so index 0 is the oldest file.
     */
    private Comparator<File> comparator = new Comparator<File>() {

        @Override
        public int compare(File l, File r) {
            if (l.lastModified() > r.lastModified()) {
                return 1;
            } else if (l.lastModified() < r.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Deletes the oldest zips until ten remain; for example, 13 archives sorted oldest first give
     * a loop over i = 0..2, which deletes three. Delete results are ignored.
     */
    private void limitAppLogCount() {
        try {
            File file = new File(LogCat_Log);
            if (file.isDirectory()) {
                File[] fs = file.listFiles(new CatLogZipFilter());
                if (fs != null && fs.length > 0) {
                    Arrays.sort(fs, comparator);
                    if (fs.length > LIMIT_LOG_COUNT) {
                        for (int i = 0; i < fs.length - LIMIT_LOG_COUNT; i++) {
                            fs[i].delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "limitAppLogCount - " + e.getMessage());
        }
    }

    /**
     * Passes each .log path to FileUtil.zip and then deletes the original; errors are logged and
     * end the pass.
     */
    private void zipAppLogCount() {
        try {
            File file = new File(LogCat_Log);
            if (file.isDirectory()) {
                File[] fs = file.listFiles(new CatLogFilter());
                if (fs != null && fs.length > 0) {
                    Arrays.sort(fs, comparator);
                    for (int i = 0; i < fs.length; i++) {
                        FileUtil.zip(fs[i].getAbsolutePath());
                        fs[i].delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "zipAppLogCount - " + e.getMessage());
        }
    }

    public void initLogCatCronJob() {
        Log.i(TAG,"initLogCatCronJob");
        // alarmService is set only inside registerAlarm, so any call after the first returns here.
        if (alarmService != null)
            return;// 已经执行

        registerAlarm();
        // 开始当前流程
        beginSaveLogCatFile();
    }

    public Process getSaveLogProcess() {
        return saveLogProcess;
    }

    /**
     * Called from LogcatService.onDestroy to end capture.
     */
    public void destroySaveLogProcess() {
        if (saveLogProcess != null) {
            saveLogProcess.destroy();
            saveLogProcess = null;
        }
    }

    /**
     * Leaves the receiver registered and alarmService set, so a later initLogCatCronJob still
     * returns early.
     */
    public void cancelAlarm() {
        if (alarmService != null && alarmBroadcast != null) {
            alarmService.cancel(alarmBroadcast);
        }
    }

    /**
     * Registers the receiver for "LogCat" and schedules a 24-hour repeating alarm on the
     * elapsed-realtime clock, with the first trigger at the next 00:03 in GMT+8. Example: at 23:00
     * GMT+8 the delay is 63 minutes, so the first trigger is elapsedRealtime + 3,780,000 ms.
     */
    public void registerAlarm() {
        // 到设置的时间后触发时钟到广播
        QuatavanApplication.getInstance().registerReceiver(alarmClockReceiver , new IntentFilter("LogCat"));
        // 设置服务启动时间
        alarmService = (AlarmManager) QuatavanApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        long when = SystemClock.elapsedRealtime();

        long startTime = TimeUtil.currentTimeMillis();

        long restartTime = 0;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(TimeUtil.currentTimeMillis());
        // setTimeZone after setTimeInMillis keeps the instant and recomputes the fields, so the
        // hour and minute set below are read on the GMT+8 clock.
        now.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 3);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        restartTime = now.getTimeInMillis();
        // Past 00:03 today moves the target to tomorrow; exactly 00:03 keeps today with zero
        // delay.
        if (startTime > restartTime) {
            now.add(Calendar.DAY_OF_MONTH, 1);
            restartTime = now.getTimeInMillis();
        }
        // Adds the wall-clock delay to the elapsed-realtime base that ELAPSED_REALTIME_WAKEUP
        // expects.
        long totalRestartTime = restartTime - startTime + when;

        Intent i = new Intent();
        i.setAction("LogCat");

        // Built once with request code 0 and no flags, then reused by cancelAlarm.
        if (alarmBroadcast == null) {
            alarmBroadcast = PendingIntent.getBroadcast(QuatavanApplication.getInstance(), 0, i, 0);
        }

        alarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,// 按开机时长计时
                        totalRestartTime,// 首次触发时间
                        AlarmManager.INTERVAL_HOUR * 24,// 重复时间间隔(毫秒)
                        alarmBroadcast);

    }

    /**
     * Each alarm restarts capture; on the first run after midnight, the missing file triggers
     * rotation.
     */
    private BroadcastReceiver alarmClockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            Log.i(TAG,"alarmClockReceiver: 日志保存");
            beginSaveLogCatFile();
        }
    };

    /**
     * Matches by the case-sensitive ".zip" suffix only.
     */
    public class CatLogZipFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            if (file.getName().endsWith(".zip")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Matches by the case-sensitive ".log" suffix only.
     */
    public class CatLogFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            if (file.getName().endsWith(".log")) {
                return true;
            }
            return false;
        }
    }
}
