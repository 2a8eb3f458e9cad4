/*
 * Runs as a watchdog service. Every five seconds it makes sure the wave detection service is
 * running and restarts the application when it has left the foreground. A broadcast receiver
 * records when an admin-triggered move to the background happened, and the timer task reads that
 * record through doesAdminOperation, so such moves are tolerated for five minutes. onCreate starts
 * both the timer and the receiver, and onDestroy tears them down.
 */
package com.quatavan.app;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.ServiceUtils;
import com.quatavan.util.TimeUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppService extends Service {
	public static final String TAG = "AppService";
	
	private static AppService instance;

	private long backToGroundTime = 0;
	/**
	 * 检测到守护验证，退出到后台
	 */
	private boolean adminBackToGround = false;

	private BroadcastReceiver backToGroundReceiver = null;

	private Timer checkAppTimer = new Timer();
	private TimerTask checkAppTask = new TimerTask() {
		@Override
		public void run() {
			boolean isRun = ServiceUtils.isServiceRunning(getApplicationContext(), "com.quatavan.wave.WaveDetectService");
			if(!isRun){
				QuatavanApplication.getInstance().startWaveDetectService();
			}
			if(applicationIsBackground(getApplicationContext()) && !doesAdminOperation()){
				Log.e(TAG, "检测到app不在前台运行");
				QuatavanApplication.getInstance().restartApplication();
			}
		}
	};
	/**
	 * Returns the running service once onCreate has stored it; before that it creates a plain
	 * instance that was not started by the system.
	 */
	public static AppService getInstance() {
		if (instance == null) {
			instance = new AppService();
		}
		return instance;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "App服务初始化成功");
		instance = this;

		// The first check runs about five seconds after creation, then every 5000 ms on the
		// timer's own thread.
		checkAppTimer.schedule(checkAppTask, 5068, 5000);

		backToGroundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i("backToGroundReceiver", "接收到退出到后台广播:" + intent.getBooleanExtra("admin_back_to_ground", false));
				// A broadcast without the extra clears the flag, and every broadcast resets the
				// timestamp.
				adminBackToGround = intent.getBooleanExtra("admin_back_to_ground", false);
				backToGroundTime = TimeUtil.currentTimeMillis();
			}
		};
		registerReceiver(backToGroundReceiver,
				new IntentFilter(BroadcastFilterAction.QUATAVAN_ADMIN_BACK_TO_GROUND));
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * 最后一次退出到后台是否为进行管理操作引起的
	 * @return
	 */
	public boolean doesAdminOperation(){
		// The window is 300000 ms: after a flagged broadcast at t=0, this returns true until
		// t=299999.
		if(adminBackToGround && TimeUtil.currentTimeMillis() - backToGroundTime < 5*60*1000){
			return true;
		}
		return false;
	}

	/**
	 * 判断当前应用程序处于前台还是后台
	 *
	 * @param context
	 * @return
	 */
	public static boolean applicationIsBackground(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			// An absent or empty process list counts as background.
			if (appProcesses == null || appProcesses.isEmpty()) {
				return true;
			}
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(context.getPackageName())) {
					// Only IMPORTANCE_FOREGROUND counts as foreground; a visible or service
					// importance reports background.
					return !(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
				}
			}
		} else {
			final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// On older releases only the top task is inspected, and the app is in the foreground
			// only if it owns that task's top activity.
			final List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
			if (taskInfos != null && !taskInfos.isEmpty()) {
				final ComponentName componentName = taskInfos.get(0).topActivity;
				return !(componentName != null && componentName.getPackageName().equals(context.getPackageName()));
			}
		}
		return true;
	}


	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		try{
			// The receiver is unregistered before the timer is cancelled; if any step throws, the
			// stack trace is printed and the remaining steps are skipped.
			unregisterReceiver(backToGroundReceiver);
			if (null != checkAppTimer) {
				checkAppTimer.cancel();
				checkAppTimer = null;
			}

			if (null != checkAppTask) {
				checkAppTask.cancel();
				checkAppTask = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
}
