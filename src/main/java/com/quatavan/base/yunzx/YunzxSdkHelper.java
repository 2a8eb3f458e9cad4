/*
 * Keeps the client's voice SDK (UCSService) connection in line with an account token fetched from
 * the server. startGetClientTimer, also reached through checkConnection, starts a timer whose task
 * asks JlbControlApiService for the client record. The task stores the token and an enabled flag
 * in the "yunzx_config" preferences, then connects or disconnects to match. The timer fields are
 * shared by the start and stop methods and by the task itself, which stops polling once onSuccess
 * is reached. enabled() reads the stored flag back, while call and handUp pass dialing and hang-up
 * on to a broadcast and the SDK.
 */
package com.quatavan.base.yunzx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.util.LogUtil;
import com.quatavan.yunzx.YzxConnectionService;
import com.yzx.api.UCSCall;
import com.yzx.api.UCSService;
import com.yzxtcp.UCSManager;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class YunzxSdkHelper {
    public final static String LOG_TAG = YzxConnectionService.LOG_TAG;
    /**
     * Single eagerly built instance, so every caller shares the same timer fields below.
     */
    private final static YunzxSdkHelper instance = new YunzxSdkHelper();

    public static YunzxSdkHelper getInstance() {
        return instance;
    }

    /**
     * 定时取客户端账号信息
     */
    private Timer updateTimer = new Timer();// 获取信息定时器
    /**
     * Both fields are created at construction but not scheduled until startGetClientTimer; start
     * and stop then replace or null them as a pair.
     */
    private TimerTask updateTask = new UpdateTimerTask();// 获取信息计时器

    /**
     * 检查云之讯连接状态，并重新启动定时获取客户端账号信息
     */
    public void checkConnection() {
        // The connection state is only logged, and polling restarts whether or not the SDK reports
        // a connection.
        boolean isConnected = UCSService.isConnected();
        LogUtil.i(LOG_TAG, "检查云之讯连接状态: isConnected:" + isConnected);
        LogUtil.i(LOG_TAG, "重新连接云之讯");
        // 定时获取信息
        startGetClientTimer();
    }

    /**
     * 定时取服务端已建的云之讯账号
     */
    public void startGetClientTimer() {

        // Cancelling the old timer and task first keeps repeated starts from leaving more than one
        // polling thread running; a cancelled Timer or TimerTask cannot be scheduled again, hence
        // the fresh instances.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        // The first run comes 500 ms after scheduling and then every 30 s, for example at 0.5 s,
        // 30.5 s and 60.5 s, until stopped.
        updateTimer = new Timer();
        updateTask = new UpdateTimerTask();
        // 延迟500毫秒执行，间隔30秒
        updateTimer.schedule(updateTask, 500, 30 * 1000);
    }

    /**
     * Runs on the Timer's background thread, where each run issues one request and leaves the
     * outcome to the callback.
     */
    private class UpdateTimerTask extends TimerTask {
        @Override
        public void run() {
            JlbControlApiService.getInstance().getClient(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        LogUtil.d(LOG_TAG, response.toString());
                        LogUtil.i(LOG_TAG, "获取客户端账号信息");
                        LogUtil.i(LOG_TAG, "is connected: " + UCSService.isConnected());
                        // A missing result or client falls back to an empty string or null, which
                        // sends the response to the stored-token branch below.
                        String result = response.has("result") ? response.get("result").getAsString() : "";
                        JsonObject clientObject = response.has("client") ? response.getAsJsonObject("client") : null;
                        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("yunzx_config", Context.MODE_PRIVATE);
                        String token = sharedPreferences.getString("yunzx_token", "");
                        // Only a SUCCESS result, in any letter case, together with a client object
                        // replaces the stored token.
                        if ("SUCCESS".equalsIgnoreCase(result) && clientObject != null) {// 成功
                            LogUtil.i(LOG_TAG, "更新客户端账号");
                            // A missing or JSON-null token becomes empty, which is treated as the
                            // server disabling the feature.
                            token = clientObject.has("token") && !clientObject.get("token").isJsonNull() ? clientObject.get("token").getAsString() : "";

                            // Token and flag are committed before connecting, so enabled() and
                            // later runs see the new state.
                            if (StringUtils.isNotEmpty(token)) {// 连接云之讯
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("yunzx_token", token);
                                editor.putBoolean("yunzx_enabled", true);
                                editor.commit();

                                LogUtil.i(LOG_TAG, "连接云之讯");
                                connect(token);
                            } else {// 关闭云之讯功能
                                LogUtil.i(LOG_TAG, "禁用云之讯功能");
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("yunzx_enabled", false);
                                editor.putString("yunzx_token", "");
                                editor.commit();

                                disconnect();
                            }

                        } else if (StringUtils.isNotEmpty(token) && !UCSService.isConnected()) {
                            LogUtil.i(LOG_TAG, "load token by config");
                            connect(token);
                            stopGetClientTimer();
                        }
                    } catch (Exception e) {
                        LogUtil.e(LOG_TAG, e);
                    } finally {
                        // Runs after every call to onSuccess, so polling ends at the first such
                        // response, even one that threw; only failures leave the 30-second
                        // schedule running.
                        stopGetClientTimer();
                    }
                }

                @Override
                public void onFailure(String state, String errorCode, String errorMsg) {
                    // Polling is not stopped here, so the next scheduled run retries the request.
                    LogUtil.e(LOG_TAG, errorMsg == null ? "" : errorMsg);
                }
            });

        }

    }

    /**
     * 停止定时任务
     */
    public void stopGetClientTimer() {
        // Calling this when already stopped does nothing, since both fields are checked for null.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }

        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

    }

    /**
     * Defaults to false until a successful response with a token has written the flag.
     */
    public boolean enabled() {
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("yunzx_config", Context.MODE_PRIVATE);
        boolean enabled = sharedPreferences.getBoolean("yunzx_enabled", false);
        LogUtil.i(LOG_TAG, "云之讯启用配置: " + enabled);
        return enabled;
    }


    public void init() {
        if (!enabled()) {
            return;
        }
    }

    public void connect(String token) {
        UCSService.connect(token);
    }

    public void disconnect() {
        UCSManager.disconnect();
    }

    /**
     * The number travels in the broadcast under "call_phone" with type 2, for a receiver
     * registered for this action.
     */
    public void call(String phone) {
        Intent intent = new Intent(UIDfineAction.ACTION_DIAL);
        QuatavanApplication.getInstance().sendBroadcast(intent.putExtra("call_phone", phone).putExtra("type", 2));
    }

    public void handUp() {
        UCSCall.hangUp("");
    }

}
