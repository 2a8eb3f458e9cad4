package com.quatavan.network;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.access.PasswordService;
import com.quatavan.community.model.Floor;
import com.quatavan.elevator.ElevatorService;
import com.quatavan.lockSwitch.SwitchService;
import com.quatavan.offline.DownloadOfflineDataIntentServiceV2;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import java.io.Serializable;

/**
 * Runs the server's commands that WsService receives as text frames. A frame has the shape of
 * the Message that WsService sends, {"type": ..., "data": {...}}, and each type goes to the
 * service that waits for it:
 * - "Password", data {password}: PasswordService verifies the password and opens.
 * - "ValidPassword", data {password, accountId, message, state}: the server has verified it;
 *   PasswordService opens for state 1 and logs a failure otherwise.
 * - "Open", "Close", "OpenWithAudio": the SwitchService actions of the same names.
 * - "unlockCall", data {floors: ["3", ...]}: ElevatorService calls the lift for the floors.
 * - "OfflineUpdate": the offline data download runs at once.
 * Other types and frames that are not JSON objects are logged and dropped.
 */
public class WsMessageService extends BaseService {
    private static final String TAG = "WsMessageService";

    public WsMessageService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listenLocalBroadcast(new IntentFilter("QUATAVAN_WS_MESSAGE_RECEIVE_ACTION"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"QUATAVAN_WS_MESSAGE_RECEIVE_ACTION".equals(intent.getAction())) {
            return;
        }
        String text = intent.getStringExtra("EXTRA_MESSAGE_KEY");
        try {
            JsonObject message = GsonUtil.toJsonObject(text);
            String type = GsonUtil.getString(message, "type", "");
            JsonObject data = GsonUtil.getJsonObject(message, "data", new JsonObject());
            LogUtil.i(TAG, "ws message type: " + type);
            switch (type) {
                case "Password": {
                    Intent password = new Intent("QUATAVAN_RECEIVE_PASSWORD_ACTION");
                    password.putExtra(PasswordService.PASSWORD_KEY, GsonUtil.getString(data, "password", ""));
                    sendLocalBroadcast(password);
                    break;
                }
                case "ValidPassword": {
                    Intent password = new Intent("QUATAVAN_RECEIVE_VALID_PASSWORD_ACTION");
                    password.putExtra(PasswordService.PASSWORD_KEY, GsonUtil.getString(data, "password", ""));
                    password.putExtra(PasswordService.ACCOUNT_ID, GsonUtil.getString(data, "accountId", ""));
                    password.putExtra(PasswordService.MESSAGE, GsonUtil.getString(data, "message", ""));
                    password.putExtra(PasswordService.STATE, GsonUtil.getInt(data, "state", 0).intValue());
                    sendLocalBroadcast(password);
                    break;
                }
                case SwitchService.OPEN_ACTION:
                case SwitchService.CLOSE_ACTION:
                case SwitchService.OPEN_WITH_AUDIO_ACTION:
                    sendActionToService(SwitchService.class, type);
                    break;
                case ElevatorService.UNLOCK_CALL_ACTION: {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(ElevatorService.FLOORS, (Serializable) Floor.createFloorsByJsonArray(GsonUtil.getJsonArray(data, "floors", new JsonArray())));
                    sendActionToService(ElevatorService.class, type, bundle);
                    break;
                }
                case "OfflineUpdate":
                    sendLocalBroadcastWithAction(DownloadOfflineDataIntentServiceV2.OFFLINE_SERVICE_START_RUNNING_ACTION);
                    break;
                default:
                    LogUtil.i(TAG, "ws message dropped: " + text);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }
}
