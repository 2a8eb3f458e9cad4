/*
 * Drives a Jinbo elevator controller through the EleJinBoJni native binding, with settings read
 * from the "elevator_config" preferences. The singleton runs init() when it is first built. init()
 * configures the native side, stores the default floor in extRoom, and sets inited only when the
 * native init reports 1 or more. call() refuses while inited is false; otherwise it runs unlock()
 * on an RxJava io thread and logs the result on the main thread. Failed unlock attempts re-run
 * init(), so a failing controller can turn inited off for later calls.
 */
package com.quatavan.base.elevator;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import android_jinbo_api.EleJinBoJni;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

public class EleJinBoApi {

    static public final String LOG_TAG = "elevator_api";
    private static EleJinBoApi instance;

    /**
     * Sent as the first argument of every unlockCall. init() sets it to the configured default
     * floor.
     */
    private String extRoom = "";

    private boolean inited = false;


    public static EleJinBoApi getInstance(){
        if(instance == null) {
            instance = new EleJinBoApi();
        }
        return instance;
    }

    private EleJinBoApi(){
        init();
    }

    /**
     * Returns init()'s result. A disabled config gives true while leaving inited false, so call()
     * still refuses afterwards.
     */
    public boolean reset() {
        return init();
    }

    private boolean isInited() {
        return this.inited;
    }

    /**
     * Returns true once the unlock is scheduled, not when the elevator answers, and the unlock
     * result is only logged. False means the last init() did not succeed.
     */
    public boolean call(final String floor, final String room) {
        if (!isInited()) {
            return false;
        }

        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                emitter.onNext(unlock(floor, room));
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())               // I/O 线程中执行
                .observeOn(AndroidSchedulers.mainThread())  // 主 线程中执行
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer res) throws Exception {
                        Log.i(LOG_TAG, "梯控： " + res);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.i(LOG_TAG, throwable.getMessage());
                    }
                });

        return true;
    }

    /**
     * Makes up to five native attempts with a one-second sleep after each failure, and the first
     * positive return stops the loop. Attempts 0, 2 and 4 re-run init() before sleeping, so five
     * failures cost three re-inits and about five seconds. Returns the last code received, or -4
     * if the first native call throws.
     */
    private Integer unlock(String floor, String room) {
        int ret = -4;
        try {
            for (int i = 0; i < 5; i++) {
                // floor and room are concatenated, so floor "12" and room "03" send "1203".
                ret = EleJinBoJni.unlockCall(extRoom, floor + room);
                LogUtil.d(LOG_TAG, "unlock call ret: " + ret);
                if (ret > 0) {
                    break;
                }
                // 失败时每隔一次重新初始化
                if (ret <= 0 && (i & 0x01) == 0) {
                    init();
                }

                Thread.sleep(1000);
            }

            if (ret >= 1) {
                LogUtil.i(LOG_TAG, "jinbo unlockCall succeed: " + ret);
            } else {
                LogUtil.e(LOG_TAG, "jinbo unlockCall failed: " + ret);
            }
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * Clears inited first, so a disabled config or a failed native init leaves call() refusing. A
     * disabled config (elevator_enabled is 0) returns true without touching the native layer.
     * Otherwise the result is true only when EleJinBoJni.init returns 1 or more.
     */
    private boolean init() {
        this.inited = false;

        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("elevator_config", Context.MODE_PRIVATE);
        Integer enabled = sharedPreferences.getInt("elevator_enabled", 0);
        if (enabled == 0) {
            return true;
        }

        String defaultFloor = sharedPreferences.getString("elevator_default_floor", "");
        Integer elevatorBaudrate = sharedPreferences.getInt("elevator_baudrate", 0);
        String elevatorPort = sharedPreferences.getString("elevator_port", "");
        String elevator485port = sharedPreferences.getString("elevator_485_port", "");

        // This JSON object only feeds the debug log. The native init receives port, baud rate and
        // 485 port as separate arguments.
        JSONObject jsonConfObj = new JSONObject();
        try {
            jsonConfObj.put("enabled", enabled);
            jsonConfObj.put("port", elevatorPort);
            jsonConfObj.put("485port", elevator485port);
            jsonConfObj.put("baudrate", elevatorBaudrate);
            jsonConfObj.put("defaultFloor", defaultFloor);
            LogUtil.d(LOG_TAG, "jinbo init: " + jsonConfObj.toString());
        } catch (JSONException e) {
            LogUtil.e(LOG_TAG, e.getStackTrace());
        }

        extRoom = defaultFloor;
        int ret = EleJinBoJni.init(elevatorPort, elevatorBaudrate, elevator485port);

        if (ret >= 1) {
            this.inited = true;
            LogUtil.i(LOG_TAG, "jinbo init succeed: " + ret);
        } else {
            LogUtil.e(LOG_TAG, "jinbo init failed: " + ret);
        }

        return ret >= 1;

    }

}
