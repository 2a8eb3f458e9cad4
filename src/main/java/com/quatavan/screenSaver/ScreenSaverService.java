/*
 * Records ad-tracking events that arrive as intents in a local database and uploads them to the ad
 * API in batches, while a timer broadcasts a screen-saver self-check every 10 seconds.
 * onHandleIntent stores one row per event that carries both an aid and a sid. trackEsellTracks
 * runs as a self-rescheduling loop on esellHandler: each pass either waits or uploads the listed
 * rows and then posts itself again. The static esellTracking flag keeps passes from overlapping
 * while an upload callback is pending, and onDestroy clears the handler so pending callbacks stop
 * the loop.
 */
package com.quatavan.screenSaver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quatavan.ad.AdDbManager;
import com.quatavan.ad.Entity.EsellTrack;
import com.quatavan.ad.JlbAdsApiService;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenSaverService extends BaseService {
    /**
     * Extra keys read in onHandleIntent; a missing order or media id becomes "0", and a missing
     * aid or sid becomes "" so no row is saved.
     */
    public static final String ESELL_AID = "esellAid";
    public static final String ESELL_SID = "esellSid";
    public static final String AD_ORDER_ID = "adOrderId";
    public static final String AD_MEDIA_ID = "adMediaId";
    /**
     * Added to the creation time in epoch seconds to give a row's expiredTime.
     */
    public static final int ESELL_EXPIRED_SECONDS = 1800;//回传过期时间

    private static final String TAG = "ScreenSaverService";
    /**
     * Created on the thread that constructs the service, so every pass of the upload loop runs on
     * that thread's looper.
     */
    private Handler esellHandler = new Handler();
    private Timer checkTimer = new Timer();

    /**
     * Static, so it is shared by every instance; true from the start of an upload until its
     * callback runs.
     */
    private static boolean esellTracking = false;

    public ScreenSaverService() {
        super("ScreenSaverService");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "屏保服务初始化成功");
        super.onCreate();
        // First broadcast after 5 s, then every 10 s on the Timer's own thread.
        checkTimer.schedule(checkTimerTask, 5000, 10000);// 10秒

        // Same action string that onHandleIntent handles; the first upload pass is posted 10 s
        // after creation.
        IntentFilter esellTrackIntentFilter = new IntentFilter("QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION");
        listenLocalBroadcast(esellTrackIntentFilter);
        esellHandler.postDelayed(esellTrackTask, 10000);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        checkTimer.cancel();
        if (esellHandler != null) {
            // 移除待执行的追踪任务，避免销毁后访问空的 handler
            esellHandler.removeCallbacks(esellTrackTask);
            // The upload callbacks check for null before reposting, so a reply arriving after
            // destruction ends the loop.
            esellHandler = null;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 计时器用于发送屏保自检广播消息
     */
    private TimerTask checkTimerTask = new TimerTask() {
        @Override
        public void run() {
            LogUtil.d(TAG, "发送屏保自检广播");
            Intent intent = new Intent();
            intent.setAction(com.quatavan.common.BroadcastFilterAction.QUATAVAN_SCREEN_SAVER_CHECK_ACTION);
            sendBroadcast(intent);
        }
    };

    /**
     * 易销追踪任务
     */
    private Runnable esellTrackTask = new Runnable() {
        @Override
        public void run() {
            trackEsellTracks();
        }
    };

    /**
     * Chooses the next delay by state: 15 s while an upload is pending, 2 min without network, 1
     * min when no rows are listed, and 20 s after an upload finishes either way.
     */
    public void trackEsellTracks() {
        if (esellTracking) {
            esellHandler.postDelayed(esellTrackTask, 15000);
            return;
        }
        if (!NetWorkUtils.isNetworkConnected(this.getApplicationContext())) {
            Log.d(TAG, "esell network not connected...");
            esellHandler.postDelayed(esellTrackTask, 120000);//两分钟
            return;
        }
        JsonArray list = AdDbManager.getInstance().listEsellTrack(20L);
        if (list.size() == 0) {
            esellHandler.postDelayed(esellTrackTask, 60000);//一分钟
            return;
        }
        // Set before the request so any pass that runs before the callback only reschedules
        // itself.
        esellTracking = true;
        final AdDbManager adDbMgr = AdDbManager.getInstance();
        // Runs after the list is read, so expired rows already in this batch are still sent.
        adDbMgr.deleteExpiredEsellTrack();
        JlbAdsApiService.getInstance().trackUpload(list, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // Each uploaded element is removed by its "id"; an element without one stays in
                // the database.
                for (JsonElement element : list) {
                    JsonObject obj = element.getAsJsonObject();
                    if (obj != null) {
                        if (obj.has("id")) adDbMgr.deleteEsellTrack(obj.get("id").getAsInt());
                    }
                }
                Log.d(TAG, "Esell track success and remove local," + list.size());
                esellTracking = false;
                if (esellHandler != null) esellHandler.postDelayed(esellTrackTask, 20000);//20秒
            }

            @Override
            public void onFailure(String errorCode, String errorObj, String msg) {
                Log.d(TAG, "EsellTrack Error,list.size:" + list.size()
                        + ",msg:" + msg);
                // The failure path removes the same rows, so a batch is sent once and is not
                // retried.
                for (JsonElement element : list) {
                    JsonObject obj = element.getAsJsonObject();
                    if (obj != null) {
                        if (obj.has("id")) adDbMgr.deleteEsellTrack(obj.get("id").getAsInt());
                    }
                }
                esellTracking = false;
                if (esellHandler != null) esellHandler.postDelayed(esellTrackTask, 20000);//20秒
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored before the switch, because switching on a null
        // String would throw.
        if (intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        switch (action) {
            case "QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION": {
                String orderId = "0";
                if (intent.hasExtra(AD_ORDER_ID)) {
                    orderId = intent.getStringExtra(AD_ORDER_ID);
                }
                String mediaId = "0";
                if (intent.hasExtra(AD_MEDIA_ID)) {
                    mediaId = intent.getStringExtra(AD_MEDIA_ID);
                }
                String aid = "";
                if (intent.hasExtra(ESELL_AID)) {
                    aid = intent.getStringExtra(ESELL_AID);
                }
                String sid = "";
                if (intent.hasExtra(ESELL_SID)) {
                    sid = intent.getStringExtra(ESELL_SID);
                }
                // A row is written only when both aid and sid are non-empty; for example, a time
                // of 1000 s gives createTime 1000 and expiredTime 2800.
                if (!"".equals(aid) && !"".equals(sid)) {
                    // Current epoch time in whole seconds, narrowed to int.
                    int timestamp = (int) Math.floor(TimeUtil.currentTimeMillis() / 1000L);
                    Log.d(TAG, "save esell track," + aid);
                    EsellTrack esellTrack = new EsellTrack();
                    // The id is that same seconds value, so two events saved in the same second
                    // get the same id.
                    esellTrack.setId(timestamp);
                    esellTrack.setMediaId(mediaId);
                    esellTrack.setOrderId(orderId);
                    esellTrack.setAid(aid);
                    esellTrack.setSid(sid);
                    esellTrack.setCreateTime(timestamp);
                    esellTrack.setExpiredTime(timestamp + ESELL_EXPIRED_SECONDS);//1800
                    esellTrack.setLastUploadTime(0);
                    AdDbManager.getInstance().createEsellTrack(esellTrack);
                }
                break;
            }
        }
    }
}
