/*
 * Holds the temperature feature's settings, commands and recent readings. Switches and thresholds
 * come from the temperature_config preferences through a one-minute cache. Commands go out as
 * one-off local broadcasts, which TemperatureService turns into reader actions. Readings travel
 * from the service's listener into updateCurrentTemperature and a five-slot queue, and
 * getCurrentTemperature reports the lowest of them. The read broadcasts clear the queue first, so
 * a later result only reflects samples received since then.
 */
package com.quatavan.temperature;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.EvictingQueue;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class TemperatureManager {
    public static final String TAG = "TemperatureManager";

    public static final float DefaultMax = 37.3f;
    public static final float DefaultMin = 36.0f;

    private static TemperatureManager instance = new TemperatureManager();

    public static TemperatureManager getInstance() {
        return instance;
    }

    /**
     * An entry expires one minute after it is put, so a preference change shows up at the latest a
     * minute later unless cleanCache is called.
     */
    private Cache<String, Config> cache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    /**
     * Keeps the five most recent readings, and adding a sixth evicts the oldest; volatile covers
     * only this static reference, not the queue's contents.
     */
    private static volatile Queue<Float> temperatures = EvictingQueue.create(5);
    private static final String CacheConfigKey = "config";


    private TemperatureManager() {
    }

    /**
     * Chooses start or stop from the cached enabled flag; TemperatureService.start checks the flag
     * again before opening the reader.
     */
    public void autoRegister() {
        if (this.isTemperatureEnabled()) {
            this.startService();
        } else {
            this.stopService();
        }
    }

    public float getCurrentTemperature() {
        if (temperatures.isEmpty()) {
            return 0;
        }

        // The TreeSet sorts the samples and drops duplicates, so first() is the lowest of up to
        // five readings, not the latest one.
        TreeSet<Float> treeSet = new TreeSet<>(temperatures);
        float temperature = 0f;
        if (!treeSet.isEmpty()) {
            temperature = treeSet.first();
        }
        LogUtil.d(TAG, "temperatures decimal: " + temperature % 1);
        // A reading under 32 keeps only its fraction on top of 32, so 28.4 becomes about 32.4 and
        // a 0 stored for unparseable data becomes 32.0.
        if (temperature < 32) {
            temperature = 32 + temperature % 1;
        }
        return temperature;
    }

    /**
     * 获取最终结果展示，保留1位小数
     */
    public String getCurrentTemperatureText() {
        float last = getCurrentTemperature();
        final String temperature = formatOneDecimal(last);
        return temperature;
    }

    /**
     * 面值保留1位小数
     */
    public static String formatOneDecimal(double val) {
        // DecimalFormat rounds to one decimal (half-even by default), and the substring keeps the
        // dot plus one digit: 36.24 gives "36.2", 36.75 gives "36.8".
        // Always a dot, whatever the device locale: callers parse this text with Float.valueOf.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String formatted = df.format(val);
        // With the "0.0" pattern exactly one digit follows the dot, so substring(0, i + 2) ends at
        // the last character: for "36.2" the dot is at 2 and indexes 0 to 3 are kept.
        int i = firstIndexOf(formatted, ".");
        return formatted.substring(0, i + 2);
    }

    /**
     * 获取源文本与目标文本首次匹配的索引
     *
     * @param text  源文本
     * @param match 目标文本
     * @return 源文本中小于源文本长度且与目标文本首次匹配的索引，无匹配则返回-1
     */
    public static int firstIndexOf(String text, String match) {
        // For each start i it counts matching characters in k and returns i once k reaches the
        // match length; the bound stops one character short of the end, so for "36.2" and "." it
        // tries i = 0, 1 and 2 and returns 2.
        for (int i = 0; i < text.length() - match.length(); ++i) {
            int k = 0;
            for (int j = 0; j < match.length(); ++j) {
                if (text.charAt(i + j) != match.charAt(j))
                    break;
                ++k;
            }
            if (k == match.length()) {
                return i;
            }
        }
        return -1;
    }

    public void updateCurrentTemperature(float currentTemperature) {
        LogUtil.d(TAG, "temperatures size: " + temperatures.size());
        LogUtil.d(TAG, "temperatures array: " + temperatures.toString());
        // Called by TemperatureService's listener for each parsed reading; the log lines above
        // show the queue before this sample is added.
        temperatures.add(currentTemperature);
    }

    /**
     * 获取配置，为提高IO效率，针对开关操作，使用缓存，1分钟自动更新
     */
    public Config getConfig() {
        // A cached Config is returned as the same object to every caller, so changing its fields
        // changes what others see until it expires.
        final Config persist = cache.getIfPresent(CacheConfigKey);
        if (persist != null) {
            return persist;
        }

        final SharedPreferences preferences = QuatavanApplication.getInstance().getSharedPreferences("temperature_config", Context.MODE_PRIVATE);
        final Config config = new Config();
        // Switches are stored as ints and only 1 counts as on; missing keys give off, an empty
        // port and the DefaultMax and DefaultMin thresholds.
        config.setEnabled(preferences.getInt("state", 0) == 1);
        config.setVisitorModeEnabled(preferences.getInt("visitor_mode_state", 0) == 1);
        config.setVisitorJkmEnabled(preferences.getInt("visitor_jkm_state", 0) == 1);
        config.setPort(preferences.getString("port", ""));
        config.setMax(preferences.getFloat("threshold_max", DefaultMax));
        config.setMin(preferences.getFloat("threshold_min", DefaultMin));

        cache.put(CacheConfigKey, config);
        LogUtil.d(TAG, "push temperature config to cache");
        return config;
    }

    public void cleanCache() {
        LogUtil.d(TAG, "cleanCache");
        // Drops the cached Config, so the next getConfig rereads the preferences instead of
        // waiting out the minute.
        cache.invalidateAll();
    }

    public boolean isTemperatureEnabled() {
        return getConfig().isEnabled();
    }

    public boolean isVisitorModeEnabled() {
        return getConfig().isVisitorModeEnabled();
    }

    public boolean isVisitorJkmModeEnabled() {
        return getConfig().isVisitorModeAndJkmEnabled();
    }

    /**
     * 获取配置的最大体温值
     */
    public float getMaxTemperature() {
        return getConfig().getMax();
    }

    /**
     * 启动体温服务
     * 发送一次性系统指令，不可持久化
     */
    public void startService() {
        LogUtil.i(TAG, "发送开启体温监测广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_START_TEMPERATURE_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * 关闭体温服务
     * 发送一次性系统指令，不可持久化
     */
    public void stopService() {
        LogUtil.i(TAG, "发送关闭体温监测广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_STOP_TEMPERATURE_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void readTemperature() {
        LogUtil.i(TAG, "发送体温读取广播");
        // Clearing before the broadcast means getCurrentTemperature returns 0 until the reader
        // delivers a new sample.
        temperatures.clear();

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_READ_TEMPERATURE_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void startReadTemperature() {
        LogUtil.i(TAG, "发送开始体温读取广播");
        temperatures.clear();

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_START_READ_TEMPERATURE_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void stopReadTemperature() {
        LogUtil.i(TAG, "发送停止体温读取广播");
        temperatures.clear();

        final Intent intent = new Intent();
        intent.setAction(("QUATAVAN_STOP_READ_TEMPERATURE_ACTION"));
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * 判断体温是否在要求范围内
     */
    public boolean isAllowedTemperature(float temperature) {
        // With monitoring off, every temperature passes.
        if (!isTemperatureEnabled()) {
            return true;
        }
        final Config config = getConfig();
        // Both bounds are inclusive: with the defaults 36.0 and 37.3, a reading of 37.3 passes and
        // 37.4 or 35.9 fails.
        return config.getMin() <= temperature && temperature <= config.getMax();
    }

    /**
     * 判断是否低于允许
     */
    public boolean isLessAllowedTemperature(float temperature) {
        // With monitoring off this returns false, so callers never see "below minimum" while the
        // feature is disabled.
        if (!isTemperatureEnabled()) {
            return false;
        }
        final Config config = getConfig();
        return temperature < config.getMin();
    }
}
