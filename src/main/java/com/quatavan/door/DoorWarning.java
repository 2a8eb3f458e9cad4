/*
 * Tracks how long the door has been open and turns that into local broadcasts. openTime marks the
 * start of the current countdown, and warningTime marks the last warning sent. process, called by
 * DoorService each second, waits until at least three seconds have passed and then reads the GPIO
 * level on the configured port. A low level after the timeout sends a close-door audio broadcast
 * plus an open-state warning, at most once per ten seconds. A high level sends a warning-cleared
 * broadcast and restarts the countdown.
 */
package com.quatavan.door;

import android.content.Intent;

import com.quatavan.util.LogUtil;

import com.quatavan.base.common.ElectricalLevel;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.TimeUtil;

public class DoorWarning {
    /**
     * Extra keys of the QUATAVAN_OPEN_WARNING_ACTION intents built in clearWaring and sendWaring.
     */
    public static final String WarningDoorState = "state";
    public static final String WarningOpenTime = "openTime";
    public static final String WarningCloseTime = "closeTime";
    /**
     * Minimum number of seconds between two warnings, as measured in isWarningInterval.
     */
    public static final int WarningInterval = 10;

    public static final int StateIdle = 0;
    public static final int StateCounting = 1;

    /**
     * 关门
     */
    public static final int DoorStateClose = 1;

    /**
     * 开门
     */
    public static final int DoorStateOpen = 0;

    private long openTime;
    private int state;
    /**
     * 预警时间
     */
    private long warningTime;


    public long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(long warningTime) {
        this.warningTime = warningTime;
    }

    /**
     * An openTime of 0 makes preCheck return false, which pauses process until resetOpen runs.
     */
    public void clear() {
        setOpenTime(0);
    }

    public void setStateIdle() {
    }
    public void setStateCounting() {
        setState(StateCounting);
    }

    public boolean isStateIdle() {
        return getState() == StateIdle;
    }
    public boolean isStateCounting() {
        return getState() == StateCounting;
    }

    /**
     * A new tracker starts in the counting state, which DoorService's one-second timer requires
     * before it calls process.
     */
    public DoorWarning() {
        setStateCounting();
    }

    public void resetOpen() {
        setOpenTime(TimeUtil.currentTimeMillis());
    }
    public void clearWaring() {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_OPEN_WARNING_ACTION");
        intent.putExtra(WarningDoorState, DoorStateClose);
        intent.putExtra(WarningOpenTime, getOpenTime());
        intent.putExtra(WarningCloseTime, TimeUtil.currentTimeMillis());
        LogUtil.i(DoorService.TAG, "发送门控解除预警广播");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);

        // Restarting the countdown here means that while the level stays high, this broadcast is
        // sent again each time three more seconds have passed.
        resetOpen();
    }

    public void sendWaring() {
        LogUtil.i(DoorService.TAG, "prev send warning");
        // 间隔一定时间发送一次：10 秒内只发一次
        if (isWarningInterval()) {
            LogUtil.i(DoorService.TAG, "is warning interval");
            return;
        }

        // 开门门磁预警时，使用语音提示音对外广播
        setWarningTime(TimeUtil.currentTimeMillis());
        LogUtil.i(DoorService.TAG, "send warning");
        Intent intent1 = new Intent();
        intent1.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
        intent1.putExtra("AudioType", "CloseWarning");
        LogUtil.i(DoorService.TAG, "发送播放关门声音广播");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent1);

        Intent intent = new Intent();
        intent.setAction("QUATAVAN_OPEN_WARNING_ACTION");
        intent.putExtra(WarningDoorState, DoorStateOpen);
        intent.putExtra(WarningOpenTime, getOpenTime());
        LogUtil.i(DoorService.TAG, "发送门控预警广播");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public boolean isWarningInterval() {
        // Counts whole seconds since the last warning; warningTime starts at 0, so the first call
        // is far past the interval. Example: stamped at t, a call at t+9.9 s gives 9 and is
        // suppressed, while one at t+10 s gives 10 and sends.
        return (TimeUtil.currentTimeMillis() - getWarningTime()) / 1000 < WarningInterval;
    }

    public boolean preCheck(DoorConfig config) {
        if (config == null || !config.isEnabled()) {
            return false;
        }
        if (getOpenTime() == 0) {
            return false;
        }

        // Integer seconds since openTime; requiring at least 3 keeps process idle for the first
        // seconds after each reset.
        Integer openSeconds = Long.valueOf((TimeUtil.currentTimeMillis() - getOpenTime()) / 1000).intValue();
        return openSeconds >= 3;
    }

    public boolean isTimeout(DoorConfig config) {

        if (!preCheck(config)) {
            return false;
        }

        Integer openSeconds = Long.valueOf((TimeUtil.currentTimeMillis() - getOpenTime()) / 1000).intValue();
        LogUtil.d(DoorService.TAG, "openSeconds: " + openSeconds + " timeout: " + config.getTimeout());
        // The comparison is strictly greater: with a timeout of 30, 30 999 ms open gives 30 and is
        // not a timeout, while 31 000 ms gives 31 and is.
        return openSeconds > config.getTimeout();
    }
    public boolean process(DoorConfig config) {
        if (!preCheck(config)) {
            return false;
        }

        boolean isTimeout = isTimeout(config);

        // The port is read from DoorManager's current config, not from the config argument.
        int gpioValue = BoardService.getBoardApi().getGpioValue(DoorManager.getInstance().getConfig().getPort());
        LogUtil.d(DoorService.TAG, "gpio value: " + gpioValue);
        // 低电平且超时：发送预警
        if (gpioValue == ElectricalLevel.LOW.getValue() && isTimeout) {
            sendWaring();
            return false;
        }
        // 高电平：门已关闭
        else if (gpioValue == ElectricalLevel.HIGH.getValue()) {
            // 解除预警
            clearWaring();
            return true;
        }
        // Any other reading, including a low level before the timeout, sends nothing and leaves
        // the countdown running.
        return false;
    }

}
