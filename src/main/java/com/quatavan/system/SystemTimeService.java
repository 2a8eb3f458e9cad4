/*
 * Every 12 hours, starting 3 s after creation, asks the control API for the server time and turns
 * the returned millisecond value into a date command string, then logs it. The command's syntax
 * and date format depend on the SDK level. Intents sent to the service are only logged.
 */
package com.quatavan.system;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SystemTimeService extends BaseService {
	private static final String TAG = "SystemTimeService";
	
	
	Timer synServerTimer;
	TimerTask synServerTimeTask;

	public SystemTimeService() {
		super(TAG);
	}
	/**
	 * sdf6 gives month, day, hour, minute, year, then seconds after a dot, for API 23 and later.
	 * sdf5 gives year, month, day, a dot, then hour, minute and seconds, for older levels. Both
	 * use the default time zone.
	 */
	SimpleDateFormat sdf6 = new SimpleDateFormat("MMddHHmmyyyy.ss");
	SimpleDateFormat sdf5 = new SimpleDateFormat("yyyyMMdd.HHmmss");
	@Override
	public void onCreate() {
		Log.i(TAG, "同步服务器系统时间初始化成功");
		super.onCreate();
		synServerTimer = new Timer();
		synServerTimeTask = new TimerTask() {
			@Override
			public void run() {
				synSystemTime();
			}
		};
		// 12 × 60 × 60 × 1000 = 43,200,000 ms, that is 12 hours between runs.
		synServerTimer.schedule(synServerTimeTask, 3000, 12 * 60 * 60 * 1000);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		synServerTimer.cancel();
		super.onDestroy();
	}

	public void synSystemTime() {
		Log.i(TAG, Thread.currentThread().getName());
		JlbControlApiService.getInstance().syncServerTime(
				new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

					@Override
					public void onFailure(String s, String status2, String msg) {
						LogUtil.d(TAG, s + " " + status2 + msg);
					}

					@Override
					public void onSuccess(JsonObject result) {
						LogUtil.d(TAG, result);
						// String.valueOf gives the element's JSON text. A bare number yields
						// digits that Long.valueOf parses, while a quoted string or a missing
						// member (text "null") throws NumberFormatException.
						String serverTime = String.valueOf(result.get("serverTime"));
						StringBuffer buffer = new StringBuffer();
						if(Build.VERSION.SDK_INT >= 23){
							buffer.append("date ");
							buffer.append(sdf6.format(new Date(Long.valueOf(serverTime))));
						}else{
							buffer.append("date -s ");
							buffer.append(sdf5.format(new Date(Long.valueOf(serverTime))));
						}
						LogUtil.d(TAG, buffer.toString());
					}
				});
	}
}
