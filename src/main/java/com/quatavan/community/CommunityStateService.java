/*
 * Fetches the community's enabled state from the control API when it receives
 * COMMUNITY_STATE_ACTION. It stores the "state" and "communityKeyState" flags in the
 * "community_state" preferences. It then broadcasts QUATAVAN_COMMUNITY_STATE_ACTION carrying the
 * state flag. onBind returns null, so the service works only through started intents.
 */
package com.quatavan.community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.control.JlbControlApiService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

public class CommunityStateService extends BaseService {

    private static final String TAG = "CommunityStateService";

    /**
     * The only action onHandleIntent acts on. Any other action is logged and ignored.
     */
    public static final String COMMUNITY_STATE_ACTION = "communityStateAction";

    public CommunityStateService() {
        super("CommunityStateService");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "小区启禁用服务初始化成功");
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getAction() == null) {
            return;
        }

        Log.i(TAG, "小区状态指令接受到指令:" + intent.getAction());

        String action = intent.getAction();
        switch (action) {
            case COMMUNITY_STATE_ACTION:
                getAppState();
                break;
        }

    }

    private void getAppState() {
        JlbControlApiService.getInstance().getCommunityStateV2(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {

            @Override
            public void onSuccess(JsonObject jres) {
                try {
                    LogUtil.d(TAG, "onSuccess");

                    String result = jres.get("result").getAsString();
                    String msg = jres.get("msg").getAsString();

                    if (result != null && result.equals("SUCCESS")) {
                        // If no usable community object comes back, the method returns early.
                        // Nothing is written and no broadcast is sent.
                        JsonObject community = GsonUtil.getJsonObject(jres, "community", new JsonObject());

                        if (community == null || community.isJsonNull()) {
                            return;
                        }

                        // Both flags default to false, so an object lacking them stores false for
                        // each.
                        Boolean state = GsonUtil.getBoolean(community, "state", false);
                        Boolean communityKeyState = GsonUtil.getBoolean(community, "communityKeyState", false);

                        SharedPreferences setting = getSharedPreferences("community_state", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = setting.edit();
                        editor.putBoolean("state", state);
                        editor.putBoolean("communityKeyState", communityKeyState);
                        LogUtil.i(TAG, "state: " + state);
                        LogUtil.i(TAG, "communityKeyState: " + communityKeyState);
                        // commit() writes synchronously before the broadcast below. Receivers that
                        // read "community_state" on arrival therefore see the new values.
                        editor.commit();

                        sendCommunityStateAction(state);
                    }
                } catch (Exception e) {
                    // Parse errors are only logged. The stored flags keep their previous values.
                    LogUtil.d(TAG, "处理返回数据出错:" + e.toString());
                }
            }

            // Request failures are ignored. The preferences stay as they were and no broadcast is
            // sent.
            @Override
            public void onFailure(String url, String error_code, String error_msg) {

            }
        });
    }

    private void sendCommunityStateAction(Boolean state) {
        LogUtil.d(TAG, "sendCommunityStateAction");

        Intent intent = new Intent();
        intent.putExtra("communityState", state);
        intent.setAction("QUATAVAN_COMMUNITY_STATE_ACTION");

        // Uses the context's sendBroadcast, unlike the local broadcast in
        // CommunityManager.sendOfflineUpdateAction.
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }
}
