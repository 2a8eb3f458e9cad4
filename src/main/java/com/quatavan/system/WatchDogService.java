/*
 * Keeps the board's hardware watchdog fed. On start it reads the stored enabled state from
 * watch_dog_config, which defaults to disabled, and applies it to the board. A timer task then
 * feeds the dog every 5 s while enabled. Enable and disable broadcasts set a static override that,
 * once set, replaces the stored value. On the next tick the board is switched on or off if the
 * state differs, and the in-memory state is updated. The override is not written back to
 * preferences.
 */
package com.quatavan.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.board.BoardService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class WatchDogService extends BaseService {
	public static final String LOG_TAG = "WatchDogService";
	private Timer watchDogTimer;
	private TimerTask watchDogTimerTask;
	// 1--看门狗启动；2--看门狗关闭；
	private static volatile int broadCast_Watch_Dog_Enable_State = 0;
	// 1--看门狗启动；2--看门狗关闭；
	private int settingFileWatchDogEnabledState;

	/**
	 * These match the stored preference codes. A broadcast state of 0 means no command has
	 * arrived.
	 */
	public final static int WATCH_DOG_ENABLE = 1;
	public final static int WATCH_DOG_DISABLE = 2;

	public WatchDogService() {
		super(LOG_TAG);
	}

	@Override
	protected void onHandleIntent(Intent broadcastIntent) {
		if (broadcastIntent.getAction() == null)
			return;
		Log.i(LOG_TAG, "看门狗接收到指令："
				+ broadcastIntent.getAction());
		switch (broadcastIntent.getAction()) {
		case "QUATAVAN_WATCH_DOG_ENABLE_ACTION":
			// Written here and read by the timer task on its own thread. volatile makes the write
			// visible there.
			broadCast_Watch_Dog_Enable_State = WATCH_DOG_ENABLE;
			break;
		case "QUATAVAN_WATCH_DOG_DISABLE_ACTION":
			broadCast_Watch_Dog_Enable_State = WATCH_DOG_DISABLE;
			break;
		default:
			break;
		}

	}

	private BoardInterface boardInterface;

	@Override
	public void onCreate() {
		Log.i(LOG_TAG, "看门狗服务初始化成功");
		super.onCreate();
		// The board API is fetched once and shared with the timer task.
		boardInterface = BoardService.getBoardApi();
		watchDogTimerTask = new WatchDogTimerTask();
		watchDogTimer = new Timer();
		listenLocalBroadcast(new IntentFilter(
				"QUATAVAN_WATCH_DOG_ENABLE_ACTION"));
		listenLocalBroadcast(new IntentFilter(
				"QUATAVAN_WATCH_DOG_DISABLE_ACTION"));
		// This must run before the enable call below and before the timer starts, since both read
		// the stored state.
		bringWatchDogEnabledState();
		if (settingFileWatchDogEnabledState == WATCH_DOG_ENABLE) {
			boardInterface.setWatchDogEnabled(true);
		} else {
			boardInterface.setWatchDogEnabled(false);
		}

		startWatchDogTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		watchDogTimer.cancel();
	}

	/**
	 * 开启喂狗定时器
	 */
	private void startWatchDogTimer() {
		LogUtil.i(LOG_TAG, "startWatchDogTimer");
		// Both the first delay and the period are 5000 ms.
		watchDogTimer.schedule(watchDogTimerTask, 5000, 5000);
	}

	private void bringWatchDogEnabledState() {
		SharedPreferences setting = this.getSharedPreferences(
				"watch_dog_config", Context.MODE_PRIVATE);
		// A missing key reads as WATCH_DOG_DISABLE, so on a first run the dog stays off and unfed.
		settingFileWatchDogEnabledState = setting.getInt("watch_dog_enabled",
				WATCH_DOG_DISABLE);
	}

	private class WatchDogTimerTask extends TimerTask {

		@Override
		public void run() {
			// With no broadcast yet, the stored value alone decides whether to feed.
			if (broadCast_Watch_Dog_Enable_State == 0) {
				if (settingFileWatchDogEnabledState == WATCH_DOG_ENABLE) {
					Log.i(LOG_TAG, "feedWatchDog");
					boardInterface.feedWatchDog();
				} else {
					Log.i(LOG_TAG, "don't feedWatchDog");
				}
			} else if (broadCast_Watch_Dog_Enable_State == 1) {
				// The board is switched on only when the state changes. Later ticks just feed.
				if (settingFileWatchDogEnabledState != WATCH_DOG_ENABLE) {
					Log.i(LOG_TAG, "系统启用看门狗");
					boardInterface.setWatchDogEnabled(true);
				}
				settingFileWatchDogEnabledState = WATCH_DOG_ENABLE;
				Log.i(LOG_TAG, "feedWatchDog");
				boardInterface.feedWatchDog();
			} else if (broadCast_Watch_Dog_Enable_State == 2) {
				if (settingFileWatchDogEnabledState != WATCH_DOG_DISABLE) {
					Log.i(LOG_TAG, "系统停用看门狗");
					boardInterface.setWatchDogEnabled(false);
				}
				Log.i(LOG_TAG, "don't feedWatchDog");
				// Recording the disabled state makes later ticks skip the board call and only log.
				// This branch never feeds.
				settingFileWatchDogEnabledState = WATCH_DOG_DISABLE;
			}
		}
	}

}
