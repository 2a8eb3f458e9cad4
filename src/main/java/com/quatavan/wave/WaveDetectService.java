/*
 * Listens on the microphone for acoustic codes and broadcasts each decoded code. onCreate primes
 * the WaveDetect library, passes a 5000 ms delay to WaveHelper.delayStart, and registers the start
 * and stop actions that onHandleIntent switches on. start sets isRunning, initialises WaveDetect
 * and launches a RecordRunnable thread, which reads 48 kHz mono PCM and feeds each block to
 * WaveDetect.waveUpdate while the flag holds. stop clears the flag and deinitialises WaveDetect
 * under the service's monitor, the same lock the recorder holds around waveUpdate. Detected bytes
 * pass through cleanCode and then formatCode before they are broadcast.
 */
package com.quatavan.wave;

import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

import com.cytarix.wave.WaveDetect;
import com.quatavan.base.wave.WaveHelper;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class WaveDetectService extends BaseService {

    public static final String LOG_TAG = "WaveDetectService";
    /**
     * The recorder thread reads this on every loop pass while start and stop write it from other
     * threads, hence volatile; clearing it is what ends recording and releases the microphone.
     */
    private volatile boolean isRunning = false;

    public WaveDetectService() {
        super("WaveDetectService");
    }

    public void create() {
        LogUtil.i(LOG_TAG, "create");
        // 初始化后立即释放
        WaveDetect.waveInit();
        WaveDetect.waveDeinit();
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "声波解析服务初始化成功");
        super.onCreate();
        LogUtil.i(LOG_TAG, "onCreate");
        this.create();
        // 稍后执行启动
        WaveHelper.getInstance(QuatavanApplication.getInstance()).delayStart(5000L);

        this.listenGlobalBroadcast(new IntentFilter("QUATAVAN_START_WAVE"));
        this.listenGlobalBroadcast(new IntentFilter("QUATAVAN_STOP_WAVE"));
    }

    @Override
    public void onDestroy() {
        this.stop();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no action is dropped here, because a switch on a null String would throw.
        if (null == intent.getAction()) {
            return;
        }
        Log.i(LOG_TAG, "声波解析服务接收到广播指令：" + intent.getAction());
        switch (intent.getAction()) {
            case "QUATAVAN_START_WAVE":
                LogUtil.i(LOG_TAG, "接收到开启声波识别广播");
                this.start();
                break;
            case "QUATAVAN_STOP_WAVE":
                LogUtil.i(LOG_TAG, "接收到关闭声波识别广播");
                this.stop();
                break;
            default:
                break;
        }
    }

    /**
     * 开始监听声波
     */
    public void start() {
        // 如果正在监听，强制关闭（清理资源）
        if (this.isRunning) {
            // A second start first stops the running session and waits one second, giving the old
            // recorder thread time to see isRunning false, leave its loop and release the
            // microphone before a new AudioRecord opens it.
            LogUtil.i(LOG_TAG, "wave listener is running");
            this.stop();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LogUtil.i(LOG_TAG, "wave start delay error");
            }
        }
        // 开启监听
        this.isRunning = true;
        WaveDetect.waveInit();
        new Thread(new RecordRunnable()).start();
    }

    /**
     * 关闭声波监听
     */
    public void stop() {
        // Not running is only logged; the flag is still cleared and waveDeinit still called.
        if (!this.isRunning) {
            LogUtil.i(LOG_TAG, "wave listener is not running");
        }
        // Holding the service monitor keeps waveDeinit from running while the recorder thread is
        // inside waveUpdate.
        synchronized (this) {
            this.isRunning = false;
            WaveDetect.waveDeinit();
        }
        LogUtil.i(LOG_TAG, "wave stop succeed");
    }

    /**
     * 清除声波密码中的非字母数字，筛选数字和字母
     */
    public static String cleanCode(String code) {
        // Null or blank input yields an empty string; otherwise every run of characters outside
        // ASCII letters and digits is removed, e.g. "ab-12 3#C" becomes "ab123C".
        if (StringUtils.isEmpty(code) || StringUtils.isBlank(code)) {
            return "";
        }
        return code.replaceAll("[^a-zA-Z0-9]+", "");
    }

    /**
     * 截取前16、14、12或8位，并去掉末尾的字母
     */
    public static String formatCode(String code) {
        if (StringUtils.isEmpty(code) || StringUtils.isBlank(code)) {
            return "";
        }
        // The longest allowed prefix that fits is kept: 18 characters keep 16, 13 keep 12, 9 keep
        // 8, and fewer than 8 stay whole; trailing letters are then removed, so "1234567890ABCDEF"
        // ends as "1234567890".
        if (code.length() >= 16) {
            code = code.substring(0, 16);
        }
        else if (code.length() >= 14) {
            code = code.substring(0, 14);
        }
        else if (code.length() >= 12) {
            code = code.substring(0, 12);
        }
        else if (code.length() >= 8) {
            code = code.substring(0, 8);
        }
        code = code.replaceAll("[a-zA-Z]+$", "");
        return code;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class RecordRunnable implements Runnable {

        @Override
        public void run() {
            Log.i(LOG_TAG, "声波监听器注册成功:");

            int bufferSize;
            AudioRecord audioRecord = null;
            try {
                // The value from getMinBufferSize sizes the short array and bounds each read, so
                // each read asks for up to that many 16-bit samples; a negative error value makes
                // setup throw into the outer catch.
                bufferSize = AudioRecord.getMinBufferSize(48000,
                                                          AudioFormat.CHANNEL_IN_MONO,
                                                          AudioFormat.ENCODING_PCM_16BIT);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                              48000,
                                              AudioFormat.CHANNEL_IN_MONO,
                                              AudioFormat.ENCODING_PCM_16BIT,
                                              bufferSize);
                short[] buffer = new short[bufferSize];
                audioRecord.startRecording();
                while (isRunning) {
                    try {
                        int readSize = audioRecord.read(buffer, 0, bufferSize);
                        // read returns a negative code on error, so only positive counts within
                        // the buffer are decoded.
                        if (readSize > 0 && bufferSize >= readSize) {
                            // 读取数据
                            byte[] ret;
                            // isRunning is checked again under the lock because stop may have
                            // deinitialised the library after the loop condition passed.
                            synchronized (WaveDetectService.this) {
                                ret = isRunning ? WaveDetect.waveUpdate(buffer, readSize) : null;
                            }
                            if (ret != null && ret.length > 0) {
                                LogUtil.i(LOG_TAG, "声波数据缓存长度为: " + bufferSize);
                                LogUtil.i(LOG_TAG, "声波数据读取长度为: " + readSize);
                                LogUtil.i(LOG_TAG, "检测到的声波数据长度为: " + ret.length);
                                // The result may be empty if cleanCode strips every byte; it is
                                // still broadcast as the code extra.
                                String c = new String(ret, "utf-8");
                                c = cleanCode(c);
                                c = formatCode(c);
                                LogUtil.i(LOG_TAG, "检测到声波密码, 长度为: " + c.length());
                                Intent intent = new Intent();
                                intent.setAction("QUATAVAN_RECEIVE_WAVE_CODE");
                                intent.putExtra("code", c);
                                getApplicationContext().sendBroadcast(intent);
                            }
                        }
                    }
                    catch (Exception e) {
                        // A failure on one block is logged and the loop goes on with the next
                        // read.
                        LogUtil.e(LOG_TAG, e);
                    }
                }
                // 释放麦克风
                audioRecord.stop();
                audioRecord.release();
                LogUtil.i(LOG_TAG, "释放麦克风资源");
            }
            catch (Exception e) {
                // A failure in setup or in stopping the recorder releases any recorder created and
                // passes the same 5000 ms delay to WaveHelper.delayStart as onCreate does;
                // isRunning stays true on this path.
                LogUtil.e(LOG_TAG, e);
                if (audioRecord != null) {
                    audioRecord.release();
                }
                LogUtil.i(LOG_TAG, "初始化声波监听出错并重启");
                WaveHelper.getInstance(QuatavanApplication.getInstance()).delayStart(5000L);
            }
        }
    }
}
