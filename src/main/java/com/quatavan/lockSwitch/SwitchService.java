/*
 * Drives a door lock through a board GPIO line. Opening raises port 221 high, and a timer lowers
 * it again openDelay milliseconds later. Commands arrive as intents in onHandleIntent, including
 * the two local broadcast actions registered in onCreate, or as direct calls on the instance that
 * onCreate publishes. Each open path checks the application's community state, shows a toast,
 * raises the line, schedules the close and may send a follow-up local broadcast. playAudio maps an
 * audio type string to an AudioService clip.
 */
package com.quatavan.lockSwitch;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import cn.quatavan.utils.GsonUtil;

import com.google.gson.JsonObject;
import com.quatavan.audio.AudioService;
import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.common.ElectricalLevel;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.community.model.OpenLog;
import com.quatavan.door.DoorManager;
import com.quatavan.service.support.BaseService;
import com.quatavan.ui.support.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

public class SwitchService extends BaseService {
    private static final String TAG = "SwitchService";

    public static final String OPEN_ACTION = "Open";
    public static final String CLOSE_ACTION = "Close";
    public static final String OPEN_WITH_AUDIO_ACTION = "OpenWithAudio";
    public static final String AUDIO_TYPE = "AudioType";
    public static final String AUDIO_TEXT = "AudioText";

    public static final String AUDIO_OPEN_REWARD = "OpenReward";//打卡成功
    public static final String AUDIO_CENTER_TEMPERATURE = "CenterTemperature";//体温居中
    public static final String AUDIO_OK_TEMPERATURE = "OkTemperature";//体温恒定
    public static final String AUDIO_OK_TEMPERATURE_TTS = "OkTemperatureTTS";//体温恒定TTS文本
    public static final String AUDIO_VERIFY_JKM = "VerifyJkm";//读取健康码
    public static final String AUDIO_CLOSE_WARNING = "CloseWarning";//请离远
    public static final String AUDIO_ERROR_IDENTITY = "ErrorIdentity";//身份错误
    public static final String AUDIO_ERROR_TEMPERATURE = "ErrorTemperature";//温度异常
    public static final String AUDIO_JKM_OK = "JkmOk";//健康码
    public static final String AUDIO_JKM_TP = "JkmTp";//请检测体温
    public static final String AUDIO_JKM_ERROR = "JkmError";
    public static final String AUDIO_WELCOME_HOME = "WelComeHome";
    public static final String OPEN_BROADCAST = "openBroadCast";

    /**
     * Static, so it is shared by every instance; onCreate overwrites this 2000 ms default with the
     * stored setting.
     */
    public static long openDelay = 2000;          //开门延时

    public static final int GPIO_CONTROL_PORT = 221;
    /**
     * Set in onCreate, so every GPIO call below needs onCreate to have run first.
     */
    BoardInterface boardApi;

    /**
     * timer and closeTask are guarded by this object's lock; both start null and are reset to null
     * once the latest close has run.
     */
    private Timer timer;
    private TimerTask closeTask;

    public SwitchService() {
        super("SwitchService");
    }


    private static SwitchService instance;

    /**
     * Returns the instance stored by the most recent onCreate, or null if onCreate has not run
     * yet.
     */
    public static SwitchService getInstance() {
        if (instance == null)
            return null;
        return instance;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "开关服务初始化成功");
        super.onCreate();
        instance = this;
        boardApi = BoardService.getBoardApi();
        SharedPreferences
                doorSettings = QuatavanApplication.getInstance().getSharedPreferences("switch_config", Context.MODE_PRIVATE);
        // The setting is stored in seconds: a stored 5 gives 5000 ms, and a missing value falls
        // back to 2, which gives 2000 ms.
        openDelay = doorSettings.getInt("open_delay", 2) * 1000L;
        // Drives the line low at startup, so the lock begins closed whatever state the port was in
        // before.
        close();
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION"));
        listenLocalBroadcast(new IntentFilter("QUATAVAN_PlAY_OPEN_AUDIO"));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents without an action are ignored, and actions not listed in the switch below also
        // do nothing.
        if (intent.getAction() == null)
            return;
        Log.i(TAG, "开关服务接受指令:" + intent.getAction());
        switch (intent.getAction()) {
            case OPEN_ACTION:
                open();
                break;
            case CLOSE_ACTION:
                close();
                break;
            case OPEN_WITH_AUDIO_ACTION:
                openWithWelcomeAudio(null);
                break;
            case "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION":
                Log.i(TAG, "门禁服务接收到开门鉴权成功发来的广播>>>" + intent.getAction());
                // The extra may be absent; openWithWelcomeAudio then falls back to an empty name.
                OpenLog openLog = (OpenLog) intent.getSerializableExtra("openLog");
                Log.d(TAG, "直接开门回家");
                openWithWelcomeAudio(openLog);
                break;
            case "QUATAVAN_PlAY_OPEN_AUDIO":
                String audioType = intent.getStringExtra(AUDIO_TYPE);
                String audioText = intent.getStringExtra(AUDIO_TEXT);
                Log.d(TAG, "audioType:" + audioType + " text:" + audioText);
                playAudio(audioType, audioText);
                break;
        }
    }

    /**
     * openDelay毫秒后自动关闭
     */
    public boolean open() {
        Log.i(TAG, "开门");
        // Unless the community state converts to true, the open is refused: false is returned and
        // the line is left untouched.
        boolean state = Boolean.valueOf(QuatavanApplication.getInstance().getCommunityState());
        if (state) {
            Toast.makeTextWithPassIcon(this, "打卡成功", Toast.LENGTH_LONG).show();
            boardApi.setGpioValue(GPIO_CONTROL_PORT, ElectricalLevel.HIGH);
            // Every successful open schedules its own close on the shared timer thread, openDelay
            // ms later, replacing any earlier pending close.
            scheduleClose();
            sendDoorWarning();
            return true;
        }
        return false;
    }

    /**
     * Performs the same steps as open() but without its log line.
     */
    public boolean openWithoutAudio() {
        boolean state = Boolean.valueOf(QuatavanApplication.getInstance().getCommunityState());
        if (state) {
            Toast.makeTextWithPassIcon(this, "打卡成功", Toast.LENGTH_LONG).show();
            boardApi.setGpioValue(GPIO_CONTROL_PORT, ElectricalLevel.HIGH);
            scheduleClose();
            sendDoorWarning();
            return true;
        }
        return false;
    }

    public void playAudio(final String audioType, final String text) {
        boolean state = Boolean.valueOf(QuatavanApplication.getInstance().getCommunityState());
        if (state) {
            // Only the TTS temperature type uses text. Any type not matched here, including
            // AUDIO_WELCOME_HOME, plays the default open audio.
            switch (audioType) {
                case SwitchService.AUDIO_JKM_ERROR:
                    AudioService.getInstance().playJkmErrorAudio();
                    break;
                case SwitchService.AUDIO_CENTER_TEMPERATURE:
                    AudioService.getInstance().playTpCenterAudio();
                    break;
                case SwitchService.AUDIO_CLOSE_WARNING:
                    AudioService.getInstance().playCloseWarningAudio();
                    break;
                case SwitchService.AUDIO_ERROR_IDENTITY:
                    AudioService.getInstance().playErrorIdentityAudio();
                    break;
                case SwitchService.AUDIO_ERROR_TEMPERATURE:
                    AudioService.getInstance().playTemperatureErrorAudio();
                    break;
                case SwitchService.AUDIO_JKM_OK:
                    AudioService.getInstance().playJkmOkAudio();
                    break;
                case SwitchService.AUDIO_JKM_TP:
                    AudioService.getInstance().playJkmTpAudio();
                    break;
                case SwitchService.AUDIO_OK_TEMPERATURE:
                    AudioService.getInstance().playTpOkAudio();
                    break;
                case SwitchService.AUDIO_OK_TEMPERATURE_TTS:
                    AudioService.getInstance().playTpOkTTS(text);
                    break;
                case SwitchService.AUDIO_VERIFY_JKM:
                    AudioService.getInstance().playJkmAudio();
                    break;
                case SwitchService.AUDIO_OPEN_REWARD:
                    AudioService.getInstance().playRewardAudio();
                    break;
                default:
                    AudioService.getInstance().playOpenAudio();

            }
        }
    }

    /**
     * 打开门禁并且播放开门声音(翻译成人名，如果不是人的名字则按默认播放)
     */
    public boolean openWithWelcomeAudio(final OpenLog openLog) {
        Log.i(TAG, "开门声音");
        boolean state = Boolean.valueOf(QuatavanApplication.getInstance().getCommunityState());
        if (state) {
            //如果能获取到用户名字则播放。否则播放预设欢迎词
            String name = "";
            // name stays empty for a null log, a null or blank extra, or JSON that cannot be
            // parsed. The toast then reads 打卡成功: and the speech is just 打卡成功.
            if (openLog != null && openLog.getExtra() != null) {
                String jsons = openLog.getExtra();
                if (jsons != null && !StringUtils.isEmpty(jsons) && !StringUtils.isBlank(jsons)) {
                    try {
                        JsonObject jsonObject = GsonUtil.toJsonObject(jsons);
                        String identityName = GsonUtil.getString(jsonObject, "identityName", "");
                        String userName = GsonUtil.getString(jsonObject, "name", "");
                        if (userName != null && !StringUtils.isEmpty(userName) && !StringUtils.isBlank(userName)) {
                            Log.i(TAG, "开门人name:" + userName);
                            name = userName;
                        }
                        // Checked after name, so identityName wins when both are non-blank: an
                        // extra of {"name":"X","identityName":"Y"} yields Y.
                        if (identityName != null && !StringUtils.isEmpty(identityName) && !StringUtils.isBlank(identityName)) {
                            Log.i(TAG, "开门人identityName:" + identityName);
                            name = identityName;
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "开门解析错误:" + e.getMessage());
                    }
                }
            }
            Toast.makeTextWithPassIcon(this, "打卡成功:" + name, Toast.LENGTH_LONG).show();
            boardApi.setGpioValue(GPIO_CONTROL_PORT, ElectricalLevel.HIGH);
            AudioService.getInstance().playOkTTS(name + "打卡成功");
            scheduleClose();
            sendDoorWarning();
            return true;
        }
        return false;
    }


    public boolean close() {
        Log.i(TAG, "关门");
        // Runs unconditionally; unlike the open paths, it does not check the community state.
        boardApi.setGpioValue(GPIO_CONTROL_PORT, ElectricalLevel.LOW);
        return true;
    }

    /**
     * Synchronized so that concurrent opens are serialized and only the newest task stays live.
     * For example, with openDelay 2000, opens at 0 s and 1 s cancel the first task, so the line
     * drops once, at 3 s.
     */
    private synchronized void scheduleClose() {
        if (closeTask != null)
            closeTask.cancel();
        // The timer is created lazily and cancelled after its last task has run, so no timer
        // thread lingers between opens.
        if (timer == null)
            timer = new Timer();
        closeTask = new TimerTask() {
            @Override
            public void run() {
                close();
                synchronized (SwitchService.this) {
                    // The identity check keeps the timer alive if another open replaced closeTask
                    // while this run was closing, because that newer task still needs the timer.
                    if (closeTask == this) {
                        closeTask = null;
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        };
        // Reads the current static openDelay, so a change to it affects only closes scheduled
        // afterwards.
        timer.schedule(closeTask, openDelay);
    }

    public void sendDoorWarning() {
        // The broadcast is sent only when the door manager's config is enabled, and it carries no
        // extras.
        boolean enable = DoorManager.getInstance().getConfig().isEnabled();
        if (!enable) {
            return;
        }
        final Intent i = new Intent();
        i.setAction("QUATAVAN_OPEN_AUTH_SUCCESS_CONTROL_ACTION");
        QuatavanApplication.getInstance().getLocalBroadcastManager().sendBroadcast(i);
    }
}
