/*
 * Runs as a background service that reacts to door-open broadcasts. Each successful or failed open
 * is counted, and a draw request lets DrawOpenReward decide whether a red-packet overlay pops up,
 * after which a welcome or reward sound is requested. A Timer uploads stored open counts every ten
 * minutes and refreshes the per-community reward options. A Handler-posted task uploads pending
 * reward records and marks them uploaded. Only one overlay exists at a time: showPacket removes
 * the previous one first, and removePacket is the teardown shared by the close button, the
 * 15-second countdown, failed or different successful opens, and onDestroy.
 */
package com.quatavan.openReward;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatavan.R;
import com.quatavan.ad.AdDbManager;
import com.quatavan.ad.Entity.OpenRewardOption;
import com.quatavan.ad.JlbAdsApiService;
import com.quatavan.base.quatavan.QuatavanApiRequest;
import com.quatavan.base.quatavan.JlbAdsApi;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.db.DBService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class OpenRewardService extends BaseService {

    public static final String TAG = "OpenRewardService";

    /**
     * Rebuilt on every showPacket call; it holds the overlay's window type, size and offset from
     * the centre.
     */
    private WindowManager.LayoutParams params;
    /**
     * Fetched on the first showPacket and kept until onDestroy; removePacket can only detach the
     * overlay while this is non-null.
     */
    private WindowManager windowManager;

    /**
     * Runs uploadCountTimerTask on the Timer's own thread, so the synchronous upload in
     * uploadOpenCount does not run on the service's Handler.
     */
    private Timer uploadCountTimer = new Timer();
    private JlbAdsApi jlbAdsApi;
    private AdDbManager adDbManager;
    /**
     * Random id of the open log whose packet was last shown; a success broadcast with the same id
     * leaves the packet in place. removePacket does not clear it.
     */
    private String currentPacketOpenLog;
    /**
     * Gate for showPacket. It stays false until a QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET broadcast
     * sets it, so a draw can win without any overlay appearing.
     */
    private boolean isShow = false;
    /**
     * True while an uploadOpenRewardRecord call is pending; uploadTask checks it so the same
     * pending records are not sent twice at once.
     */
    private boolean openRewardRecordUploading = false;
    /**
     * Created with the constructing thread's looper; uploadTask is posted and re-posted on it.
     */
    private Handler uploadHandler = new Handler();

    public static final String SHOW_PACKET = "SHOW_PACKET";
    //门禁红包保留15s
    public static final int PACKET_KEEP_SECONDS = 15;

    /**
     * Drives the 15-second auto-dismiss; null whenever no countdown is running.
     */
    CountDownTimer countDownTimer = null;

    /**
     * Inflated overlay root, non-null from inflation until removePacket detaches it.
     */
    private LinearLayout packetContainerLayout;
    private Button packetTimerButton;

    /**
     * Skips the round while offline, leaving counts in the database for a later tick.
     */
    private TimerTask uploadCountTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (!NetWorkUtils.isNetworkConnected(OpenRewardService.this)) {
                return;
            }
            uploadOpenCount();
        }
    };

    public OpenRewardService() {
        super(TAG);
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            // An upload is still pending, so this run retries in 2 s instead of overlapping with
            // it.
            if (openRewardRecordUploading) {
                uploadHandler.postDelayed(this, 2000);
                return;
            }
            openRewardRecordUploading = true;
            final AdDbManager adDbMgr = AdDbManager.getInstance();
            final JsonArray list = adDbMgr.listOpenRewardRecords();

            // Nothing to send: the flag is cleared and any queued copies of this task are dropped,
            // so retries stop.
            if (list.size() == 0) {
                uploadHandler.removeCallbacks(this);
                openRewardRecordUploading = false;
                return;
            }
            Log.d(TAG, "待上报红包开门记录" + list.size());
            final Runnable task = this;
            JlbAdsApiService.getInstance().uploadOpenRewardRecord(list, new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                @Override
                public void onSuccess(JsonObject result) {
                    // Marks each record of the sent batch by its id; entries without an id stay
                    // pending and are sent again next time.
                    for (JsonElement js : list) {
                        JsonObject jb = js.getAsJsonObject();
                        if (jb == null || !jb.has("id")) continue;
                        String id = jb.get("id").getAsString();
                        adDbMgr.markOpenRewardRecordUploaded(id);
                    }

                    //成功时检查最新活动规则
                    Log.d(TAG, "openReward upload success and mark to uploaded," + list.size());
                    // A successful response can also carry fresh options, which go through the
                    // same community and md5 checks as the timer path.
                    if (result.has("openRewardOptions")
                            && !result.get("openRewardOptions").isJsonNull()
                            && result.get("openRewardOptions") != null) {
                        JsonObject optionJson = result.get("openRewardOptions").getAsJsonObject();
                        updateOpenRewardOption(optionJson);
                    }

                    // Cleared only after marking, so a retry posted meanwhile cannot resend these
                    // records.
                    openRewardRecordUploading = false;
                }

                @Override
                public void onFailure(String state, String errorCode, String errorMsg) {
                    Log.d(TAG, "openReward upload Error,list.size:" + list.size() + ",msg:" + errorMsg);
                    openRewardRecordUploading = false;
                }
            });
            // Runs once the upload call returns, not inside its callbacks, so expired records are
            // pruned whether the upload succeeds or fails.
            adDbMgr.clearExpiredOpenRecordReward();
        }
    };


    @Override
    public void onCreate() {
        Log.i(TAG, "开门红服务初始化成功");
        super.onCreate();
        jlbAdsApi = JlbAdsApi.getInstance();
        adDbManager = AdDbManager.getInstance();
        // First count upload after 500 ms, then every 600000 ms.
        uploadCountTimer.schedule(uploadCountTimerTask, 500, 10 * 60 * 1000);
        //监听开门结果及红包相关广播
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__FAILURE_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_REWARD_DRAW"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_REWARD_PACKET_REMOVE"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Broadcasts without an action are ignored.
        if (intent.getAction() == null) {
            return;
        }

        // Read once for all branches; only the SHOW_SET and PACKET_REMOVE actions work without it.
        OpenLog openLog = (OpenLog) intent.getSerializableExtra("openLog");

        switch (intent.getAction()) {
            case "QUATAVAN_OPEN_REWARD_DRAW":
                Log.d(TAG, "Draw openLog is null?" + (openLog == null));
                if (openLog == null) {
                    return;
                }

                // The welcome sound is the default; it switches to the reward sound only when
                // drawOpenReward reports a win.
                String audioType = "WelComeHome";
                if (drawOpenReward(openLog)) {
                    audioType = "OpenReward";
                }
                Intent intent2 = new Intent();
                intent2.setAction("QUATAVAN_PlAY_OPEN_AUDIO");
                intent2.putExtra("AudioType", audioType);
                Log.d(TAG, "发送播放开门声音广播");
                sendLocalBroadcast(intent2);

                // Record upload waits 5 s after each draw; repeated draws can queue several posts,
                // which the uploading flag and the empty-list check keep from overlapping.
                uploadHandler.postDelayed(uploadTask, 5000);
                break;
            case "QUATAVAN_OPEN_REWARD_PACKET_SHOW_SET":
                // A missing extra counts as false, which hides later packets.
                setShow(intent.getBooleanExtra(SHOW_PACKET, false));
                break;
            case "QUATAVAN_OPEN_REWARD_PACKET_REMOVE":
                removePacket();
                break;
            case "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION":
                if (openLog == null) {
                    return;
                }
                Log.i(TAG, "开门计数,success++");
                // Counts are keyed by access type and result value and later flushed by
                // uploadOpenCount.
                DBService.getInstance().saveOpenCount(
                        openLog.getType().getValue(), openLog.getResult().getValue());

                //另一次开门成功，撤掉上一次的红包
                if (!Objects.equals(openLog.getRandomId(), currentPacketOpenLog)) {
                    Log.d(TAG, "开门成功，清除上一次红包");
                    removePacket();
                }
                break;
            case "QUATAVAN_OPEN_AUTH__FAILURE_ACTION":
                if (openLog == null) {
                    return;
                }
                Log.i(TAG, "开门计数,fail++");
                DBService.getInstance().saveOpenCount(
                        openLog.getType().getValue(), openLog.getResult().getValue());

                // A failed open always clears the current packet, whichever open it belonged to.
                removePacket();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true once DrawOpenReward.draw approves and showPacket has been called. showPacket
     * may still show nothing when isShow is false, yet the caller then plays the reward sound.
     */
    public boolean drawOpenReward(OpenLog openLog) {
        boolean show = false;

        Log.d(TAG, "进入抽奖环节");

        //只在非断网情况下抽奖
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Log.d(TAG, "断网状态，不参与抽取红包");
            return show;
        }

        String openRewardJson = openLog.getExtra();
        Log.d(TAG, "openLog.getExtra() " + openRewardJson);
        int accessType = openLog.getType().getValue();

        try {

            // The extra must parse as a JSON object; a parse or cast failure is caught below and
            // counts as no win.
            JsonObject openExtra = new JsonParser().parse(openRewardJson).getAsJsonObject();
            Log.d(TAG, "EXTRA:" + openExtra.toString());
            // accountId is optional; without it, null is passed as the tenant id.
            String tenantId = openExtra.has("accountId") ? openExtra.get("accountId").getAsString() : null;
            boolean draw = DrawOpenReward.draw(tenantId, accessType);
            if (draw) {
                Log.d(TAG, "门禁红包，抽到啦！ 红包闪一闪...");
                showPacket(openLog.getRandomId());
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "门禁红包抽奖Exception");
            e.printStackTrace();
        }
        return show;
    }

    public void removePacket() {
        // Both must be set for a packet to be attached. A removeView failure is only logged, so
        // the reference is still cleared and the timer still cancelled.
        if (windowManager != null && packetContainerLayout != null) {
            try {
                windowManager.removeView(packetContainerLayout);
            } catch (Exception e) {
                Log.e(TAG, "not attached to window manager");
            }
            packetContainerLayout = null;
        }
        // Cancelling stops a stale countdown from later firing onFinish and removing a newer
        // packet.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * Fades the view in linearly over one animation, then wobbles it by plus or minus 2 degrees.
     */
    private void shakeAnimate(View view) {

        PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(View.ALPHA,
                Keyframe.ofFloat(0f, 0.0f),
                Keyframe.ofFloat(0.1f, 0.1f),
                Keyframe.ofFloat(0.3f, 0.3f),
                Keyframe.ofFloat(0.5f, 0.5f),
                Keyframe.ofFloat(0.7f, 0.7f),
                Keyframe.ofFloat(0.9f, 0.9f),
                Keyframe.ofFloat(1f, 1f)
        );

        PropertyValuesHolder shake = PropertyValuesHolder.ofKeyframe(View.ROTATION,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(.05f, -2),
                Keyframe.ofFloat(.1f, 2),
                Keyframe.ofFloat(.15f, -2),
                Keyframe.ofFloat(.2f, 2),
                Keyframe.ofFloat(.25f, -2),
                Keyframe.ofFloat(.3f, 2),
                Keyframe.ofFloat(.35f, -2),
                Keyframe.ofFloat(.4f, 2),
                Keyframe.ofFloat(.45f, -2),
                Keyframe.ofFloat(.5f, 0f),
                Keyframe.ofFloat(1f, 0f));

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofPropertyValuesHolder(view, alpha);
        ObjectAnimator moveAnimator = ObjectAnimator.ofPropertyValuesHolder(view, shake);
        // A repeat count of 2 gives three passes of the wobble.
        moveAnimator.setRepeatCount(2);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(fadeInAnimator).before(moveAnimator);
        // AnimatorSet.setDuration applies to each child, so the fade takes 1 s and each wobble
        // pass 1 s. Rotation flips every 50 ms up to 450 ms, returns to 0 at 500 ms and rests
        // until 1 s, about 4 s in all.
        animationSet.setDuration(1000);
        animationSet.start();
    }

    public void resetCountDownTimer() {
        // There is no button to bind before a packet is inflated.
        if (packetContainerLayout == null) return;


        packetTimerButton = packetContainerLayout.findViewById(R.id.red_packet_button);
        // Tapping the button dismisses the packet at once, which also cancels this countdown.
        packetTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePacket();
            }
        });

        // 15 * 1000 gives 15000 ms with 1 s ticks. The label shows whole seconds left by integer
        // division, so 9400 ms shows (9s).
        countDownTimer = new CountDownTimer(PACKET_KEEP_SECONDS * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                packetTimerButton.setText("我知道了(" + (millisUntilFinished / 1000) + "s)");
            }

            public void onFinish() {
                packetTimerButton.setText("我知道了");
                // Expiry dismisses the packet through the same path as a tap.
                removePacket();
            }
        }.start();
    }

    public void showPacket(String openLogRandomId) {
        try {
            // Any earlier packet and countdown are cleared first, even when isShow then blocks the
            // new one.
            removePacket();
            if (!isShow()) {
                return;
            }
            params = new WindowManager.LayoutParams();

            if (windowManager == null) {
                windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
            }
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            params.format = PixelFormat.RGBA_8888;
            // Not focusable, so the overlay does not take key input focus from other windows.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // With CENTER gravity, x and y act as pixel offsets from the screen centre: -100
            // horizontally and 80 vertically.
            params.gravity = Gravity.CENTER;
            //使用坐标系重新定位view
            params.x = -100;
            params.y = 80;

            // The real display size is only logged; the packet size comes from dimension
            // resources.
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(dm);
            Log.i(TAG, "window.width: " + dm.widthPixels);
            Log.i(TAG, "window.height: " + dm.heightPixels);
            params.width = (int) getResources().getDimension(R.dimen.open_reward_packet_width);
            params.height = (int) getResources().getDimension(R.dimen.open_reward_packet_height);


            packetContainerLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.layout_reward_packet, null);
            // The countdown and animation are set up before addView. The id is recorded last, only
            // once the overlay is attached.
            resetCountDownTimer();
            shakeAnimate(packetContainerLayout);
            windowManager.addView(packetContainerLayout, params);
            currentPacketOpenLog = openLogRandomId;
        } catch (Exception e) {
            Log.e(TAG, "显示红包Exception...");
            e.printStackTrace();
        }
    }

    private void uploadOpenCount() {
        // Runs on the Timer thread, so the upload below is a blocking call.
        List counts = DBService.getInstance().getOpenCounts();
        if (counts.size() > 0) {
            JsonObject result = jlbAdsApi.uploadOpenCount(counts);
            // Counts are cleared only on an OK result; otherwise they stay and go out again on the
            // next 10-minute tick.
            if (result.has("result") &&
                    result.get("result").getAsString().equals("OK")) {
                DBService.getInstance().clearOpenCount();
                Log.d(TAG, "开门计数上报成功：" + counts.size() + "笔类型记录");
            } else {
                Log.d(TAG, "开门计数上报失败，下次再试");
            }

            //检查是否有开门红参数更新
            if (!result.has("openRewardOptions") ||
                    result.get("openRewardOptions").isJsonNull() ||
                    result.get("openRewardOptions") == null) {
                Log.d(TAG, "未提供开门红参数");
                return;
            }
            JsonObject optionJson = result.get("openRewardOptions").getAsJsonObject();
            updateOpenRewardOption(optionJson);
        } else {
            // With no counts to send, options are requested directly, and only when the stored
            // copy is missing or expires at or before AdDbManager.getTodayStartTime().
            OpenRewardOption dbOpts = adDbManager.getOpenRewardOption();
            //今天未拉取过规则才进行网络请求
            if (dbOpts == null || dbOpts.getExpiredTime() <= AdDbManager.getTodayStartTime()) {
                Log.d(TAG, "开门红参数直接请求");
                JlbAdsApiService.getInstance().getOpenRewardOptions(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        if (result != null && result.has("openRewardOptions") &&
                                result.get("openRewardOptions") != null &&
                                !result.get("openRewardOptions").isJsonNull()) {
                            JsonObject optionJson = result.get("openRewardOptions").getAsJsonObject();
                            updateOpenRewardOption(optionJson);
                        }
                    }

                    @Override
                    public void onFailure(String state, String errorCode, String errorMsg) {
                        Log.d(TAG, "openReward option get Error,msg:" + errorMsg);
                    }

                });
            }
        }
    }


    public void updateOpenRewardOption(JsonObject optionJson) {
        String cmcode = QuatavanApplication.getInstance().getCommunityCode();
        // A missing or empty local community code drops the options entirely.
        if ("".equals(cmcode) || cmcode == null) return;

        // A missing communityCode becomes an empty string, which never matches the non-empty local
        // code.
        String rcmcode = optionJson.has("communityCode") ? optionJson.get("communityCode").getAsString() : "";
        if (!rcmcode.equals(cmcode)) {
            Log.d(TAG, "小区编号不一致," + rcmcode + "=" + cmcode);
            return;
        }

        // The md5 of the whole JSON text identifies the rule set, so any change in fields or key
        // order counts as new.
        String md5 = CryptoUtil.md5Code(optionJson.toString());

        OpenRewardOption dbOpts = adDbManager.getOpenRewardOptionByCode(cmcode);

        // Whole seconds since the epoch; 5500 ms gives 5. The stored expiredTime is compared
        // against this.
        int nowSeconds = (int) Math.floor(TimeUtil.currentTimeMillis() / 1000);
        //无变化
        if (dbOpts != null && md5.equals(dbOpts.getMd5()) && dbOpts.getExpiredTime() >= nowSeconds) {
            Log.d(TAG, "开门红参数无变化");
            return;
        }

        // Reaching here means there is no stored copy, a different md5, or an expired copy. An
        // option without expiredTime is saved with 0, so it is rewritten on every later call.
        boolean isNew = false;
        if (dbOpts == null) {
            dbOpts = new OpenRewardOption();
            isNew = true;
        }

        // Absent fields fall back to false, empty text and 0.
        Boolean hasReward = optionJson.has("hasReward") ? optionJson.get("hasReward").getAsBoolean() : false;
        String availableOpenType = optionJson.has("availableOpenType") ? optionJson.get("availableOpenType").getAsString() : "";
        // orderOptions is kept as raw JSON text, whatever its JSON type.
        String orderOptions = optionJson.has("orderOptions") ? optionJson.get("orderOptions").toString() : "";
        int expiredTime = optionJson.has("expiredTime") ? optionJson.get("expiredTime").getAsInt() : 0;

        dbOpts.setMd5(md5);
        // Every rewrite resets the open counter to 0, including the same rules refreshed after
        // expiry.
        dbOpts.setOpenCount(0);
        dbOpts.setCommunityCode(rcmcode);
        dbOpts.setHasReward(hasReward);
        dbOpts.setExpiredTime(expiredTime);
        dbOpts.setAvailableOpenType(availableOpenType);
        dbOpts.setOrderOptions(orderOptions);
        // isNew is true only when no row existed for this community code.
        adDbManager.saveOpenRewardOption(dbOpts, isNew);
        Log.d(TAG, "已更新开门红包参数,isNew:" + isNew);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        try {
            if (uploadCountTimer != null) {
                // Cancelling the Timer stops further count uploads; nulling it makes this block
                // run only once.
                uploadCountTimer.cancel();
                uploadCountTimer = null;
            }
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // Detaches any overlay still shown; its countdown was already cancelled above.
            removePacket();
            if (windowManager != null) {
                windowManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
