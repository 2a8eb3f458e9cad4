/*
 * Turns a scanned health code, delivered by local broadcast, into a door-open decision. onCreate
 * registers for the broadcast, and onHandleIntent passes the code to processJkmQrCode. That method
 * asks the community API to check the code, then plays a sound, sends an open success or failure
 * broadcast carrying an OpenLog, and reports the outcome to JkmQrCodeStore. The store singleton is
 * the shared state that turns away new scans while a check is in flight or too recent.
 */
package com.quatavan.access;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.community.model.OpenLog;
import com.quatavan.lockSwitch.SwitchService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.util.LogUtil;

import cn.quatavan.utils.GsonUtil;

/**
 * 健康码扫码服务: 扫码枪读到的健康码交给社区服务器核验, 核验通过开门
 */
public class JkmQrCodeService extends BaseService implements OpenAuthResultMethod {

    public static final String TAG = JkmQrCodeService.class.getSimpleName();
    /**
     * Key of the string extra that holds the scanned code in the incoming intent.
     */
    public static final String JKM_CODE = "JKM_CODE";

    private QuatavanApiService quatavanApiService;

    public JkmQrCodeService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        quatavanApiService = QuatavanApiService.getInstance();
        // The store is initialised before the broadcast listener is registered, so its state
        // exists before the first code arrives.
        JkmQrCodeStore.getInstance().init();
        listenLocalBroadcast(new IntentFilter(BroadcastFilterAction.QUATAVAN_RECEIVE_JKM_QRCODE_ACTION));
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.QrCode;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (BroadcastFilterAction.QUATAVAN_RECEIVE_JKM_QRCODE_ACTION.equals(intent.getAction())) {
            processJkmQrCode(intent.getStringExtra(JKM_CODE));
        }
    }

    private void processJkmQrCode(final String code) {
        final JkmQrCodeStore store = JkmQrCodeStore.getInstance();
        // 上一个健康码核验完成前或间隔过短时不处理
        if (!store.getProcessState().isIdle() || !store.isProcessTimeInterval()) {
            LogUtil.i(TAG, "健康码核验间隔过短: " + code);
            return;
        }
        // The code is handed to the store before the request starts. The result callbacks then
        // close it with onSuccess, onFailed or onError, one call per outcome.
        store.processMessage(new JkmQrCodeMessage(code, null));
        quatavanApiService.checkJkmQrCode(code, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // Only a result member equal to "OK" opens the door. A missing or JSON-null member
                // reads as "" and takes the failure branch.
                if ("OK".equals(GsonUtil.getString(result, "result", ""))) {
                    playAudio(SwitchService.AUDIO_JKM_OK);
                    openSuccess(code, result, new Bundle());
                    store.onSuccess();
                } else {
                    playAudio(SwitchService.AUDIO_JKM_ERROR);
                    openFail(code, result);
                    store.onFailed();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg, String errorDetail) {
                LogUtil.i(TAG, "健康码核验失败: " + errorMsg);
                playAudio(SwitchService.AUDIO_JKM_ERROR);
                // No reply body exists on this path, so the OpenLog detail is the text of an empty
                // object, "{}".
                openFail(code, new JsonObject());
                store.onError();
            }
        });
    }

    private void playAudio(String audioType) {
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
        intent.putExtra(SwitchService.AUDIO_TYPE, audioType);
        sendLocalBroadcast(intent);
    }

    @Override
    public void openSuccess(String code, JsonObject result, Bundle extra) {
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success,
                "健康码开门: " + code, result.toString()));
        sendOpenAuthSuccessBroadCast(extra);
    }

    @Override
    public void openFail(String code, JsonObject result) {
        // A fresh Bundle is built here, while openSuccess adds the log to the bundle its caller
        // passes in.
        Bundle extra = new Bundle();
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail,
                "健康码开门: " + code, result.toString()));
        sendOpenAuthFailureBroadCast(extra);
    }
}
