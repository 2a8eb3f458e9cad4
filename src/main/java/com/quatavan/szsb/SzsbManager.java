/*
 * Singleton that turns Szsb commands into one-off local broadcasts. Each command method builds a
 * new Intent carrying only an action string and passes it to
 * QuatavanApplication.sendLocalBroadcast, so nothing about a sent command is kept. A receiver
 * therefore has to be registered at the moment of sending to see it. The only state is a one-entry
 * Config cache, which none of the command methods read.
 */
package com.quatavan.szsb;

import android.content.Intent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.temperature.Config;
import com.quatavan.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class SzsbManager {
    public static final String TAG = "SzsbManager";

    /**
     * Built during class initialization, so getInstance never returns null and every caller shares
     * this object and its cache.
     */
    private static SzsbManager instance = new SzsbManager();

    public static SzsbManager getInstance() {
        return instance;
    }

    /**
     * Holds at most one entry, and each entry expires one minute after it is written.
     */
    private Cache<String, Config> cache = CacheBuilder.newBuilder()
            .maximumSize(1)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    private static final String CacheConfigKey = "szsb_config";



    private SzsbManager() {
    }

    public void cleanCache() {
        LogUtil.d(TAG, "cleanCache");
        // Guava's cleanUp only performs pending maintenance, such as removing entries that have
        // already expired; an entry still inside its minute stays.
        cache.cleanUp();
    }

    /**
     * 启动数智哨兵监测服务
     * 发送一次性系统指令，不可持久化
     */
    public void startService() {
        LogUtil.i(TAG, "发送开启数智哨兵监测广播");

        // A fresh Intent per call, with no extras, so each broadcast carries nothing but its
        // action.
        Intent intent = new Intent();
        intent.setAction("QUATAVAN_START_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    /**
     * 关闭数智哨兵监测服务
     * 发送一次性系统指令，不可持久化
     */
    public void stopService() {
        LogUtil.i(TAG, "发送关闭数智哨兵监测广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_STOP_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void readJkm() {
        LogUtil.i(TAG, "发送数智哨兵读取广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_READ_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void startReadJkm() {
        LogUtil.i(TAG, "发送开始智哨兵读取广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_START_READ_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void stopReadJkm() {
        LogUtil.i(TAG, "发送停止智哨兵读取广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_STOP_READ_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }

    public void activeReadJkm() {
        LogUtil.i(TAG, "发送激活智哨兵读取广播");

        final Intent intent = new Intent();
        intent.setAction("QUATAVAN_ACTIVE_JKM_ACTION");
        QuatavanApplication.getInstance().sendLocalBroadcast(intent);
    }
}
