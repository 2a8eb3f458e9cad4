/*
 * Turns a card number broadcast by the NFC reader into an open-door authorization. onCreate stores
 * the service as the static instance and listens for the reader's action. onHandleIntent passes
 * the card number to processCard, which looks up the MD5 of the number in the OfflineManager cache
 * and then in the offline keys. A granted card is cached with its house floors and goes to
 * openSuccess; any other card goes to openFail. Each of those sends an OpenLog in an auth success
 * or failure broadcast.
 */
package com.quatavan.card;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.quatavan.community.model.Floor;
import com.quatavan.community.model.Key;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.OfflineManager;
import com.quatavan.nfc.NFCService;
import com.quatavan.service.support.BaseService;
import com.quatavan.support.OpenAuthResultMethod;
import com.quatavan.support.OpenResult;
import com.quatavan.support.OpenType;
import com.quatavan.util.LogUtil;

import java.io.Serializable;
import java.util.Set;

import cn.quatavan.utils.CryptoUtil;

/**
 * 刷卡开门服务: 读卡器读到的卡号按离线钥匙验证, 管理卡交给设置服务
 */
public class EntranceService extends BaseService implements OpenAuthResultMethod {

    public static final String TAG = "EntranceService";

    /** 最近一次获取离线数据的时间(毫秒), 由离线数据节点写入 */
    public static long lastedGetOfflineTime = 0L;

    /**
     * Null before onCreate and after onDestroy, so callers of getInstance must handle null.
     */
    private static EntranceService instance;

    public EntranceService() {
        super(TAG);
    }

    public static EntranceService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        listenLocalBroadcast(new IntentFilter("QUATAVAN_NFC_LISTENER_ACTION"));
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public OpenType getOpenType() {
        return OpenType.Card;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with no action are dropped; any action other than the NFC one falls through the
        // switch.
        if (intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "QUATAVAN_NFC_LISTENER_ACTION":
                processCard(intent.getStringExtra(NFCService.NFCModule_DATA));
                break;
        }
    }

    private void processCard(String cardNumber) {
        LogUtil.i(TAG, "刷卡: " + cardNumber);
        // 管理卡由设置服务进入设置页面
        if (cardNumber == null || Key.verifyAdminCard(this, cardNumber)) {
            // A null card number, like an admin card, ends with neither a success nor a failure
            // broadcast.
            return;
        }
        String keyMd5 = CryptoUtil.md5Code(cardNumber);
        OfflineManager offlineManager = OfflineManager.getInstance();
        // The offline key lookup only runs when the cache check fails.
        if (offlineManager.hasPermissionKeyByCache(keyMd5) || offlineManager.hasPermissionByOfflineKey(keyMd5)) {
            Set<Floor> floors = offlineManager.getHouseFloorsByOfflineKey(keyMd5);
            offlineManager.addKeyCache(keyMd5, offlineManager.findKeyByKeyMd5(keyMd5), floors);
            Bundle bundle = new Bundle();
            // openSuccess adds openLog to this same bundle, so the success broadcast carries both
            // floors and openLog.
            bundle.putSerializable("floors", (Serializable) floors);
            openSuccess(cardNumber, new JsonObject(), bundle);
        } else {
            openFail(cardNumber, new JsonObject());
        }
    }

    @Override
    public void openSuccess(String cardNumber, JsonObject openParam, Bundle extra) {
        openParam.addProperty("card", cardNumber);
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Success,
                "刷卡开门: 卡号 " + cardNumber + " 开门", openParam.toString()));
        sendOpenAuthSuccessBroadCast(extra);
    }

    @Override
    public void openFail(String cardNumber, JsonObject openParam) {
        openParam.addProperty("card", cardNumber);
        // A failure broadcast carries only openLog, with no floors.
        Bundle extra = new Bundle();
        extra.putSerializable("openLog", new OpenLog(getOpenType(), OpenResult.Fail,
                "刷卡开门: 卡号 " + cardNumber + " 无权限", openParam.toString()));
        sendOpenAuthFailureBroadCast(extra);
    }
}
