/*
 * Plays a looping playlist of screen-saver ad videos on a SurfaceView, built from JSON entries
 * stored in the "screen_saver" SharedPreferences and ordered by their "seq" field. Two
 * MediaPlayers take turns: player shows the current entry while nextPlayer is prepared for the
 * following one, and onCompletion releases the finished player so switchToNext can promote
 * nextPlayer. When a cycle length in seconds is set, onPrepared adds up video durations and
 * records a cut point, and a 500 ms timer seeks that player to its end once the point is reached,
 * after which the list starts again from index 0. surfaceCreated registers three receivers
 * (playlist update, volume state, self-check), creates the player and timer, loads the list and
 * starts playback; surfaceDestroyed undoes all of it. Each finished video is reported through
 * local broadcasts.
 */
package com.quatavan.ui.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.quatavan.R;
import com.quatavan.ad.AdService;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles every MediaPlayer callback itself, so all players built by createMediaPlayer report to
 * this one object; the code tells them apart by comparing mp with player and nextPlayer, or
 * mp.toString() with the stored break player names.
 */
public class VideoLayout extends LinearLayout implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    private static final String TAG = "VideoLayout";

    /**
     * player is the one attached to the surface and started; nextPlayer is already prepared for
     * the next index and becomes player in switchToNext. Both are null after surfaceDestroyed.
     */
    private MediaPlayer player, nextPlayer;
    private SurfaceHolder holder;
    private SurfaceView surfaceView;
    private Display display;
    /**
     * Each entry supplies "targetPath" as the data source and may carry "seq", "id", "orderId" and
     * "esell"; the list is rebuilt by updateScreenSaverInfo.
     */
    private ArrayList<JsonObject> sources = new ArrayList<>();// 本地JSON资源
    private int playIndex = 0;// 播放视频Index
    /**
     * Index of the video that ends a limited cycle, or -1 for none; getNextIndex returns 0 after
     * it.
     */
    private int lastPlayIndex;// 播放时候认为上次播放index
    /**
     * Index last handed to a player for prepare; onPrepared reads it, with 0 marking the start of
     * the list.
     */
    private int prepareIndex = 0;// 预备index
    /**
     * While true, play() rebuilds player from playIndex and onPrepared starts it; onPrepared then
     * clears it, so players prepared later are started by switchToNext instead.
     */
    private boolean isFreshPlay = true;// 是不是初始化后第一次播放
    private int vWidth;
    private int vHeight;
    /**
     * Measured in seconds; 0 means the list simply loops with no cut.
     */
    private int cycleVideoTimes = 0;// 循环播放时间总长度，＞0：增加广告夹带从而达到自定义视频长度
    /**
     * Sum of whole-second durations of the players prepared since the list last began at index 0.
     */
    private int cycleTimeCount = 0;// 循环时间已播放总长度
    private String sourceMd5 = "none";// 视频源md5
    private AudioManager audioManager;
    private int maxVolume = 0;
    private int lowVolume = 0;
    private int normalVolume = 0;

    /**
     * The timer thread polls player state that the main thread also changes, so its checks may see
     * a player that is just being swapped; its catch block absorbs such failures.
     */
    private Timer breakTimer;
    private TimerTask breakTimerTask;
    /**
     * Seconds into the video where the cut happens, or -1 for no cut. A slot counts as free while
     * its player name is empty.
     */
    private int breakOnPosition; // 按照视频长度将要断开的时间
    private String breakPlayerName; // 视频断开对应的播放器名
    /**
     * Second slot, used when a new cut is computed while the first slot still belongs to a player
     * that has not completed.
     */
    private int breakOnPosition2; // 按照视频长度将要断开的时间2
    private String breakPlayerName2; // 视频断开对应的播放器名2

    /**
     * Registered on the application context in surfaceCreated and unregistered in
     * surfaceDestroyed, so the two calls must stay paired.
     */
    BroadcastReceiver screenUpdateReceiver;
    BroadcastReceiver communityStateReceiver;
    BroadcastReceiver screenCheckReceiver;

    /**
     * While false, play(), onPrepared and the break timer do nothing; the value is set from
     * outside.
     */
    private boolean isShow = true;


    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public boolean isLimitedCycle() {
        return this.cycleVideoTimes > 0;
    }

    /**
     * Leaves every field unset: layout inflation, the surface callback and audio setup happen only
     * in the two-argument constructor.
     */
    public VideoLayout(Context context) {
        super(context);
    }

    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.i(TAG, "Constructor: ");
        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById can reach the SurfaceView.
        LayoutInflater.from(QuatavanApplication.getInstance().getApplicationContext()).inflate(R.layout.layout_video, this, true);

        surfaceView = (SurfaceView) findViewById(R.id.surface_layout_video);
        holder = surfaceView.getHolder();
        // Registering this callback is what drives the whole playback lifecycle, since
        // surfaceCreated starts it and surfaceDestroyed tears it down.
        holder.addCallback(this);
        // This call is deprecated and ignored on newer Android versions, where the surface type is
        // chosen automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        screenUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Log.i(TAG, "接收到屏保信息更新广播");
                    // Rebuilding the list resets playIndex to 0 and isFreshPlay to true, so the
                    // following play() prepares the first entry again on the existing player.
                    updateScreenSaverInfo();
                    Log.i(TAG, "screenUpdateReceiver play");
                    play();
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                    e.printStackTrace();
                }
            }

        };

        communityStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // A missing "communityState" key reads as false, which mutes the current player.
                Boolean communityState = extras.getBoolean("communityState");
                changeVolume(communityState);
            }
        };

        screenCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "接收到屏保自检广播,sources.size:" + sources.size() + ", isShow(): " + isShow());
                // Self-check repairs one of three states: a playing player without a prepared
                // follower, no player at all, or a player that has stopped playing, which is
                // dropped and replaced by nextPlayer.
                if (sources.size() > 0) {
                    if (isShow()) {
                        if (player != null && nextPlayer == null) {
                            Log.i(TAG, "屏保自检,nextplayer ==null，此时playIndex:" + playIndex);
                            prepareNext();
                        } else if (player == null) {
                            Log.i(TAG, "屏保自检,player==null,此时playIndex:" + playIndex);
                            isFreshPlay = true;
                            play();
                        } else if(!player.isPlaying()){
                            Log.d(TAG, "屏保自检,player in a invalid state,此时playIndex:" + playIndex);

                            Log.d(TAG, "播放意外中断并释放：" + playIndex + "----------" + player.toString());
                            releaseMediaPlayer(player);
                            player = null;
                            switchToNext();
                        }
                    }
                }
            }
        };

        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The music stream is set to its maximum once; the loudness of each ad is then set per
        // player through changeVolume.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }

    /**
     * Reads the cycle length, the commercial and default ad sets and the stored hash, fills
     * sources from them, sorts by seq and resets all playback counters and break slots; entries
     * that fail to parse are skipped.
     */
    private void updateScreenSaverInfo() {
        SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("screen_saver", Context.MODE_PRIVATE);
        cycleVideoTimes = sharedPreferences.getInt("screen_saver_media_cycle_times", 0);

        Set<String> mediaJsonValues = sharedPreferences.getStringSet("screen_saver_media_json_values", null);
        Set<String> defaultAdJsonValues = sharedPreferences.getStringSet("screen_saver_default_ad_json_values", null);
        String md5 = sharedPreferences.getString("screen_saver_media_md5", "");

        // sourceMd5 keeps its starting "none", so every call rebuilds the sources. The stored hash
        // comes again unchanged when ScreenSaverUpdateService retries an incomplete download, and
        // the list has then grown, so it must be read again.
        if (!sourceMd5.equals(md5)) {
            this.sources.clear();

            if (mediaJsonValues != null && mediaJsonValues.size() > 0) {
                // A string set has no defined order, so the order of the entries comes only from
                // the sort that follows.
                String[] sourceStrArray = mediaJsonValues.toArray(new String[mediaJsonValues.size()]);
                for (int i = 0; i < sourceStrArray.length; i++) {
                    try {
                        JsonObject jsonObject = new GsonBuilder().create().fromJson(sourceStrArray[i], JsonObject.class);
                        Log.i(TAG, "加入商业广告：" + jsonObject.toString());
                        this.sources.add(jsonObject);
                    } catch (Exception e) {
                        Log.e(TAG, "将配置解析为JsonObject出错,暂略过");
                    }

                }
            }

            if (defaultAdJsonValues != null && defaultAdJsonValues.size() > 0) {
                String[] sourceStrArray = defaultAdJsonValues.toArray(new String[defaultAdJsonValues.size()]);
                // With no cycle length, default ads are added once only as a fallback when no
                // commercial entry exists; with no cycle length and commercial entries present,
                // none are added.
                if (!isLimitedCycle() && sources.size() == 0) {
                    appendDefaultAd(sourceStrArray, 0);
                } else {
                    if (isLimitedCycle()) {
                        // 按每5秒一个默认广告估算需要追加的轮数
                        int circleTimeSeconds = (int) Math.ceil(cycleVideoTimes / 5.0);

                        // Both divisions are done in floating point and rounded up. For example,
                        // 62 s gives ceil(62/5) = 13, and with 3 default ads ceil(13/3) = 5 rounds
                        // are appended.
                        circleTimeSeconds = (int) Math.ceil(circleTimeSeconds / (double) defaultAdJsonValues.size());
                        // Round i shifts each seq by the set size times i, so whole rounds sort
                        // one after another.
                        for (int i = 0; i < circleTimeSeconds; i++) {
                            appendDefaultAd(sourceStrArray, i);
                        }
                    }
                }
            }

            // Entries without "seq" count as 0 here, so commercial entries lacking it come before
            // the default ads, whose seq is always set.
            sortSourcesBySeq();

            if (sources.size() == 0) {
                Log.i(TAG, "未从配置文件获取到广告信息");
            }

            // Counters are reset so that the next play() starts cleanly from the first sorted
            // entry with no leftover cut point.
            playIndex = 0;
            isFreshPlay = true;
            cycleTimeCount = 0;
            resetBreakParam();
            Log.i(TAG, "重置播放与计数");
        } else {
            Log.i(TAG, "广告信息无变化");
        }
    }

    /**
     * Appends one round of default ads, each parsed anew so every round is a separate object. A
     * missing seq counts as 1000; for example, 3 ads with seq 1000, 1001 and 1002 in round 2 get
     * 1006, 1007 and 1008.
     */
    private void appendDefaultAd(String[] sourceStrArray, int adSeq) {
        for (int i = 0; i < sourceStrArray.length; i++) {
            try {
                JsonObject jsonObject = new GsonBuilder().create().fromJson(sourceStrArray[i], JsonObject.class);
                int currentAdSeq = jsonObject.has("seq") ? jsonObject.get("seq").getAsInt() : 1000;
                jsonObject.addProperty("seq", currentAdSeq + sourceStrArray.length * adSeq);
                Log.i(TAG, "加入默认广告：" + jsonObject.toString());
                this.sources.add(jsonObject);
            } catch (Exception e) {
                Log.e(TAG, "将配置解析为JsonObject出错,暂略过");
            }
        }
    }

    /**
     * Selection sort by "seq" in ascending order, taking O(n²) comparisons; missing seq counts as
     * 0. It is not stable, so entries with equal seq can change their relative order.
     */
    public void sortSourcesBySeq() {
        int length = sources.size();
        for (int i = 0; i < length; i++) {
            int k = i;
            // Scans from the end and moves k only on a strictly smaller value, so among equal
            // minima the one with the highest index wins.
            for (int j = length - 1; j > i; j--) {
                int thisAdSeq = sources.get(j).has("seq") ? sources.get(j).get("seq").getAsInt() : 0;
                int prevAdSeq = sources.get(k).has("seq") ? sources.get(k).get("seq").getAsInt() : 0;
                if (thisAdSeq < prevAdSeq)
                    k = j;
            }
            JsonObject temp = sources.get(i);
            sources.set(i, sources.get(k));
            sources.set(k, temp);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        int duration;
        Log.i(TAG, "预备完毕," + "----------" + mp.toString());

        // Returns with the player prepared but not started and isFreshPlay left as it was, so a
        // later play() prepares the entry again from scratch.
        if (!isShow()) {
            Log.i(TAG, "onPrepared do not to start player, because surface in background");
            return;
        }

        // getDuration is in milliseconds and the integer division already drops the remainder; for
        // example, 15400 ms gives 15 s.
        duration = (int) Math.floor(mp.getDuration() / 1000);
        if (isLimitedCycle()) {
            Log.i(TAG, "mp.getDuration：" + duration + ",timeCount:" + cycleTimeCount + ",maxCycleTimes:" + cycleVideoTimes + ",prepareIndex:" + prepareIndex);

            // 从列表首个开始时重新计时
            if (prepareIndex == 0) {
                cycleTimeCount = 0;
            }

            // Example: a cycle of 60 s, 50 s counted and a 15 s video give 65 ≥ 60, so the cut
            // falls 10 s into this video; exactly 60 gives -1 and the video ends on its own. The
            // count then restarts at 0.
            if (cycleTimeCount + duration >= cycleVideoTimes) {
                int breakOnPosition = -1;
                if (cycleTimeCount + duration == cycleVideoTimes) { //先播放后判断，如果正好达到目标时长则视频自然播放结束
                    breakOnPosition = -1;
                } else {
                    breakOnPosition = cycleVideoTimes - cycleTimeCount;
                }

                // Marks this index so that getNextIndex goes back to 0 once it has played.
                lastPlayIndex = prepareIndex;

                // The first slot is used while it is free; otherwise the second one takes the cut.
                if (breakPlayerName.equals("")) {
                    this.breakOnPosition = breakOnPosition;
                    this.breakPlayerName = mp.toString();
                    Log.i(TAG, ">>>> breakIndex：" + lastPlayIndex + ",on timePostion:" + this.breakOnPosition);
                } else {
                    this.breakOnPosition2 = breakOnPosition;
                    this.breakPlayerName2 = mp.toString();
                    Log.i(TAG, ">>>> breakIndex：" + lastPlayIndex + ",on timePostion2:" + this.breakOnPosition2);
                }

                Log.i(TAG, "cycleTimeCount->break " + (cycleTimeCount + duration) + " to 0");
                cycleTimeCount = 0;
            } else {
                cycleTimeCount += duration;
                Log.i(TAG, "cycleTimeCount:" + cycleTimeCount);
            }
        }

        vWidth = mp.getVideoWidth();
        vHeight = mp.getVideoHeight();

        // Only the first player prepared after a fresh start is started here, and the follower is
        // prepared at once so switchToNext has it ready.
        if (isFreshPlay) {
            Log.d(TAG, "do first play: start && prepareNext");
            changeVolume();
            Log.i(TAG, "播放：" + playIndex + "(freshPlay)----------" + mp.toString());
            mp.start();
            isFreshPlay = false;
            prepareNext();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        QuatavanApplication.getInstance().registerReceiver(screenUpdateReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_SCREEN_SAVER_UPDATE_ACTION));
        QuatavanApplication.getInstance().registerReceiver(communityStateReceiver, new IntentFilter("QUATAVAN_COMMUNITY_STATE_ACTION"));
        QuatavanApplication.getInstance().registerReceiver(screenCheckReceiver, new IntentFilter(BroadcastFilterAction.QUATAVAN_SCREEN_SAVER_CHECK_ACTION));
        // Order matters: initPlayer creates the player, clears the break slots and starts the
        // timer, updateScreenSaverInfo fills sources, and only then can play() pick an entry.
        initPlayer();
        updateScreenSaverInfo();
        play();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        QuatavanApplication.getInstance().unregisterReceiver(screenUpdateReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(communityStateReceiver);
        QuatavanApplication.getInstance().unregisterReceiver(screenCheckReceiver);

        // Both players and the timer are dropped so nothing keeps using the destroyed surface; the
        // next surfaceCreated builds them again.
        releaseMediaPlayer(player);
        player = null;
        releaseMediaPlayer(nextPlayer);
        nextPlayer = null;

        if (breakTimerTask != null) {
            breakTimerTask.cancel();
            breakTimerTask = null;
        }

        if (breakTimer != null) {
            breakTimer.cancel();
            breakTimer = null;
        }
    }

    /**
     * Empty names and -1 positions mark both cut slots as free; onPrepared and onCompletion rely
     * on the names never being null.
     */
    private void resetBreakParam() {
        lastPlayIndex = -1;
        breakPlayerName = "";
        breakOnPosition = -1;
        breakPlayerName2 = "";
        breakOnPosition2 = -1;
    }

    /**
     * Checks every 500 ms, starting at once. When the playing player matches a slot whose cut is
     * above 0 and its position has reached the cut (for example 10 s, so at least 10000 ms), it
     * seeks to the end of the video, so the cut may land up to about half a second late.
     */
    private void initBreakTimer() {
        breakTimer = new Timer();
        breakTimerTask = new TimerTask() {

            @Override
            public void run() {

                try {
                    if (isShow() && isLimitedCycle() && player != null && player.isPlaying()) {
                        //获取当前播放进度
                        int position = player.getCurrentPosition();
                        if (!player.toString().equals(breakPlayerName) || breakOnPosition <= 0 || position < breakOnPosition * 1000) {
                            if (!player.toString().equals(breakPlayerName2) || breakOnPosition2 <= 0 || position < breakOnPosition2 * 1000) {
                                return;
                            } else {
                                Log.d(TAG, ">>>>break cycle on postion2:" + breakOnPosition2);
                            }
                        } else {
                            Log.d(TAG, ">>>>break cycle on postion1:" + breakOnPosition);
                        }
                        player.seekTo(player.getDuration());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "ignore::screen saver break cycle error:" + e.getMessage());
                }
            }
        };
        // Each call starts a new Timer thread; surfaceDestroyed cancels both the task and the
        // timer.
        breakTimer.schedule(breakTimerTask, 0, 500);
    }

    private MediaPlayer createMediaPlayer() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        return mediaPlayer;
    }

    private void initPlayer() {
        if (player == null) player = createMediaPlayer();
        Log.i(TAG, "initPlayer:::初始化MediaPlayer");
        // surface 无效时重新走 surfaceCreated
        if (holder != null || holder.isCreating()) {
            if (!holder.getSurface().isValid())
                surfaceCreated(holder);
        }

        // Clearing the slots here gives onPrepared non-null names to compare against before any
        // video is prepared.
        resetBreakParam();

        initBreakTimer();
    }

    /**
     * A fresh start rebuilds player from sources; otherwise a paused player is resumed, and a
     * playing or missing player is left as it is.
     */
    private void play() {
        if (isShow()) {
            if (isFreshPlay) {
                Log.d(TAG, "do fresh play");
                freshPlay();
            } else if (player != null && !player.isPlaying()) {
                Log.d(TAG, "do player.start()");
                try {
                    player.start();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "play() IllegalStateException");
                }
            } else {
                Log.d(TAG, "play()已经playing OR player为null");
            }
        }
    }

    private void freshPlay() {
        if (sources.size() > 0) {
            // The list may have shrunk since playIndex was last set, so an index out of range
            // wraps to 0.
            if (playIndex >= sources.size()) playIndex = 0;
            isFreshPlay = true;
            // 如果是第一次播放,设置第一个player
            if (player == null) player = createMediaPlayer();
            player.setDisplay(this.holder);
            // 初始化播放器
            try {
                // reset() returns the player to its idle state so a new data source can be set
                // even after earlier playback.
                player.reset();
                Log.d(TAG, "do first prepare," + playIndex + "=" + String.valueOf(sources.get(playIndex)));
                player.setDataSource(sources.get(playIndex).get("targetPath").getAsString());
                prepareIndex = playIndex;

                Log.d(TAG, "fresh play ad info:" + sources.get(playIndex).toString());
                // prepare() blocks until the file is ready and triggers onPrepared, which starts
                // the video because isFreshPlay is true.
                player.prepare();
            } catch (Exception e) {
                Log.e(TAG, "first play exception:" + e.getMessage());
                // 如果初始化呈现issue进入下一个游标
                playIndex = getNextIndex();
                releaseMediaPlayer(player);
                player = null;
            }
        } else {
            Log.d(TAG, "无可播放视频源");
        }
    }

    /**
     * Prepares the entry after playIndex in a new nextPlayer, releasing the previous follower
     * unless it is the same object as player, and copies the id and orderId of the entry at
     * playIndex into AdService's static fields.
     */
    private void prepareNext() {
        if (sources.size() > 0) {
            int nextIndex = getNextIndex();

            // 处理next player
            try {
                if (this.nextPlayer != player) releaseMediaPlayer(this.nextPlayer);
                this.nextPlayer = createMediaPlayer();
                this.nextPlayer.setDataSource(sources.get(nextIndex).get("targetPath").getAsString());
                prepareIndex = nextIndex;

                Log.d(TAG, "prepare ad info:" + sources.get(playIndex).toString());
                JsonObject source = sources.get(playIndex);
                if (source != null && !source.isJsonNull()) {
                    String currentMediaId = GsonUtil.getString(source, "id", "");
                    String currentOrderId = GsonUtil.getString(source, "orderId", "");

                    AdService.currentAdOrderId = currentOrderId;
                    AdService.currentMediaId = currentMediaId;

                    Log.d(TAG, "AdService.currentAdOrderId:" + AdService.currentAdOrderId);
                    Log.d(TAG, "AdService.currentMediaId:" + AdService.currentMediaId);
                }

                nextPlayer.prepare();
                Log.d(TAG, "预备：" + nextIndex + ":------------" + nextPlayer.toString());
            } catch (Exception e) {
                Log.d(TAG, "prepare next exception:" + e.getMessage());
                // 如果初始化呈现issue进入下一个游标
                playIndex = getNextIndex();
                releaseMediaPlayer(nextPlayer);
                nextPlayer = null;
            }
        }
    }

    /**
     * Wraps to 0 past the end or after the entry that closed a limited cycle. With 4 entries,
     * playIndex 3 gives 0; playIndex 1 with lastPlayIndex 1 gives 0; an empty list also gives 0.
     */
    private int getNextIndex() {
        int nextIndex;
        // 越界或当前游标为上次截断播放的index，则返回首个
        if ((playIndex + 1 >= sources.size()) || playIndex == lastPlayIndex) {
            nextIndex = 0;
        } else {
            nextIndex = playIndex + 1;
        }
        return nextIndex;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.d(TAG, "on surfceChange");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        Log.i(TAG, "播放完成并释放：" + playIndex + "----------" + mp.toString());

        JsonObject currentSourceJsonObject;
        if (sources != null && !sources.isEmpty()) {
            // playIndex still points at the entry of the player that just finished, because
            // switchToNext advances it only afterwards.
            currentSourceJsonObject = sources.get(playIndex);
        } else {
            currentSourceJsonObject = null;
        }
        Log.i(TAG, "已播放: " + (currentSourceJsonObject != null ? currentSourceJsonObject.toString() : ""));

        if (currentSourceJsonObject != null
                && currentSourceJsonObject.has("esell")
                && currentSourceJsonObject.get("esell").isJsonObject()) {

            JsonObject esellObject = currentSourceJsonObject.get("esell").getAsJsonObject();
            if (esellObject.has("esellAid")
                    && esellObject.has("esellSid")) {
                Intent intent = new Intent();
                intent.setAction("QUATAVAN_SCREEN_SAVER_ESELL_TRACK_ACTION");
                intent.putExtra("adMediaId",
                        currentSourceJsonObject.has("id") ? (Serializable) currentSourceJsonObject.get("id").getAsString() : (Serializable) Integer.valueOf(0));
                intent.putExtra("adOrderId",
                        currentSourceJsonObject.has("orderId") ? (Serializable) currentSourceJsonObject.get("orderId").getAsString() : (Serializable) Integer.valueOf(0));

                intent.putExtra("esellAid", esellObject.get("esellAid").getAsString());
                intent.putExtra("esellSid", esellObject.get("esellSid").getAsString());

                Log.d(TAG,"发送上报易售广告广播");
                QuatavanApplication.getInstance().sendLocalBroadcast(intent);
            }
        }

        if (currentSourceJsonObject != null) {
            String currentMediaId = GsonUtil.getString(currentSourceJsonObject, "id", "");
            String currentOrderId = GsonUtil.getString(currentSourceJsonObject, "orderId", "");

            Intent intent = new Intent();
            intent.setAction("QUATAVAN_AD_ORDER_MEDIA_ON_COMPLETE_ACTION");
            intent.putExtra("adOrderId", currentOrderId);
            intent.putExtra("mediaId", currentMediaId);

            Log.d(TAG,"发送完成广告播放广播");
            QuatavanApplication.getInstance().sendLocalBroadcast(intent);
        }

        // Freeing the slot of the finished player lets a later cut use it again.
        if (breakPlayerName.equals(mp.toString())) {
            breakPlayerName = "";
            breakOnPosition = -1;
        }
        if (breakPlayerName2.equals(mp.toString())) {
            breakPlayerName2 = "";
            breakOnPosition2 = -1;
        }
        // 释放之
        mp.setDisplay(null);
        mp.reset();
        mp.release();
        // A follower that finishes without ever being promoted is just forgotten; promotion and
        // the switch happen only for the player on screen.
        if (mp == nextPlayer && mp != player) {
            nextPlayer = null;
            return;
        }
        player = null;

        switchToNext();
    }

    public void clear() {
        this.holder.addCallback(this);
    }

    public void switchToNext() {
        Log.d(TAG, "......switchToNext......");
        // Index advances before promotion, so playIndex names the entry nextPlayer was prepared
        // for, unless a cut or a failure changed it in between.
        playIndex = getNextIndex();

        if (this.nextPlayer != null && sources.size() > 0) {
            // 然后开始播放视频
            try {
                this.nextPlayer.setDisplay(this.holder);
                player = this.nextPlayer;
                changeVolume();
                Log.i(TAG, "播放：" + playIndex + "----------" + player.toString());
                player.start();
                Log.i(TAG, "播放中...：" + playIndex + "--->>>>");
                prepareNext();
            } catch (IllegalStateException e) {
                releaseMediaPlayer(player);
                player = null;
                Log.d(TAG, "播放下一视频出错，进入freshplay");
                isFreshPlay = true;
                play();
            }
        } else if (sources.size() == 0) {
            Log.i(TAG, "reset surfaceView && release nextplayer because source.length is 0");
            isFreshPlay = true;
            releaseMediaPlayer(nextPlayer);
            nextPlayer = null;
            surfaceView.setVisibility(GONE);
            surfaceView.setVisibility(VISIBLE);
        } else {
            // No follower is ready, so the current index is prepared fresh on a new player.
            isFreshPlay = true;
            play();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "视频播放出错回调,错误码：" + what + " and " + extra + ",--"
                + mp.toString());

        // Returning false makes Android call onCompletion next, so a failed video is reported and
        // skipped the same way as a finished one.
        mp.reset();
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete----------" + mp.toString());
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "ON INFO:" + what + "," + extra);
        return false;
    }

    /**
     * 开始播放视频
     */
    public void startPlay() {
        try {
            // Applies the current volume before resuming, since the volume state may have changed
            // while playback was paused.
            if (player != null && !player.isPlaying()) {
                Log.i("VideoLayout", "startPlay on surface state is： " + holder.getSurface().isValid());
                changeVolume();
                player.start();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "视频播放报错", e);
        }
    }

    /**
     * 暂停播放视频
     */
    public void stopPlay() {
        try {
            // Pausing keeps the prepared state, so startPlay can resume from the same position.
            if (player != null && player.isPlaying()) {
                Log.i(TAG, "stopPlay on surface state is： " + holder.getSurface().isValid());
                player.pause();
            }
        } catch (IllegalStateException e) {
            Log.i(TAG, "停止视频播放报错", e);
        }
    }

    public void changeVolume() {
        if (player != null) {
            // The state string is parsed with Boolean.valueOf, so only "true" in any letter case
            // turns sound on and any other value, null included, mutes.
            boolean communityState = Boolean.valueOf(QuatavanApplication.getInstance().getCommunityState());
            if (communityState) {
                float currentAdVolume = com.quatavan.common.AudioManager.getInstance().getCurrentAdVolume(QuatavanApplication.getInstance());
                player.setVolume(currentAdVolume, currentAdVolume);
            } else {
                player.setVolume(0, 0);
            }
        }
    }

    /**
     * Same as the no-argument form, but takes the state directly from the broadcast extra instead
     * of reading it from the application.
     */
    public void changeVolume(Boolean on) {
        if (player != null) {
            if (on) {
                float currentAdVolume = com.quatavan.common.AudioManager.getInstance().getCurrentAdVolume(QuatavanApplication.getInstance());
                player.setVolume(currentAdVolume, currentAdVolume);
            } else {
                player.setVolume(0, 0);
            }
        }
    }

    /**
     * Stops if playing, resets, detaches and releases, in that order; any exception is swallowed,
     * so a player in an error state is still dropped and the caller sets its field to null
     * afterwards.
     */
    public void releaseMediaPlayer(MediaPlayer mp) {
        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();
                mp.setDisplay(null);
                mp.release();
            } catch (Exception e) {

            }
        }
    }

}
