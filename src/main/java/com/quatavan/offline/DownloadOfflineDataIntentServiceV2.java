/*
 * Runs offline data download as a chain of nodes (start, clean, community download) driven by a
 * repeating timer. Local broadcasts switch the start node between running and paused, request a
 * clean, or force an immediate re-download. onCreate registers the four actions, initializes the
 * Updater versions if they are empty, builds the chain, posts the init broadcast after 30 seconds
 * and starts a timer. Each tick runs wrapStartNode on an io thread. The tick does nothing unless
 * the start node is running, skips while either downstream node is still processing, and schedules
 * a forced re-download 20 seconds later when the chain reports STATE_RETRY.
 */
package com.quatavan.offline;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.work.Worker;

import com.quatavan.offline.Node.CleanDataNode;
import com.quatavan.offline.Node.DownloadCommunityOfflineDataNode;
import com.quatavan.offline.Node.StartNode;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadOfflineDataIntentServiceV2 extends BaseService {

    public static final String LOG_TAG = "DownloadOfflineDataIntentServiceV2";
    //清除离线数据
    public static final String OFFLINE_CLEAN_DATE_ACTION = "OFFLINE_CLEAN_DATE_ACTION";
    //离线服务启动，会延时30秒触发
    public static final String OFFLINE_SERVICE_START_INIT_ACTION = "OFFLINE_SERVICE_START_INIT_ACTION";
    public static final String OFFLINE_SERVICE_START_RUNNING_ACTION = "OFFLINE_SERVICE_START_RUNNING_ACTION";
    public static final String OFFLINE_SERVICE_START_DESTROY_ACTION = "OFFLINE_SERVICE_START_DESTROY_ACTION";

    public DownloadOfflineDataIntentServiceV2() {
        super("DownloadOfflineDataIntentServiceV2");
    }

    private DownloadCommunityOfflineDataNode communityOfflineDataNode;
    private CleanDataNode cleanDataNode;
    private StartNode startNode;

    private Timer intervalTimer = new Timer();
    private TimerTask intervalTimerTask = new TimerTask() {
        @Override
        public void run() {
            startNode();
        }
    };

    private Handler handler = new Handler();
    private List<Worker> workers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(LOG_TAG, "离线数据下载服务初始化成功");

        listenLocalBroadcast(new IntentFilter(OFFLINE_CLEAN_DATE_ACTION));
        listenLocalBroadcast(new IntentFilter(OFFLINE_SERVICE_START_INIT_ACTION));
        listenLocalBroadcast(new IntentFilter(OFFLINE_SERVICE_START_DESTROY_ACTION));
        listenLocalBroadcast(new IntentFilter(OFFLINE_SERVICE_START_RUNNING_ACTION));

        // Updater is a process-wide singleton, so versions are filled only when it is still empty.
        if (Updater.getInstance().isVersionsEmpty()) {
            Updater.getInstance().initVersions();
        }

        // The chain must exist before the delayed broadcast and the timer, because both
        // dereference the nodes.
        initDownloadChain();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendLocalBroadcastWithAction(OFFLINE_SERVICE_START_INIT_ACTION);
            }
        }, 1000 * 30);//延时30秒启动

        // The first tick comes at 10 s and then every 5 s, so several ticks run before the 30 s
        // init broadcast. Those ticks stop at the start node's running check.
        intervalTimer.schedule(intervalTimerTask, 1000 * 10, 1000 * 5);//请求周期5秒，延时10秒启动
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(LOG_TAG, "onDestroy");
        try {
            if (null != handler) {
                // Drops the pending delayed init broadcast so it cannot fire after destruction.
                handler.removeCallbacksAndMessages(null);
            }
            intervalTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent.getAction()) {
            return;
        }
        LogUtil.d(LOG_TAG, "接受到指令:" + intent.getAction());
        switch (intent.getAction()) {
            // 开始服务
            case OFFLINE_SERVICE_START_INIT_ACTION: {
                startNode.setRunningState2Running();
                break;
            }
            // 开始数据下载
            case OFFLINE_SERVICE_START_RUNNING_ACTION: {
                // Takes effect only once the service has been initialized. Resetting the last
                // download time to 0 makes the next running pass download again.
                if (!startNode.isServiceUnInit()) {
                    //数据正常清理之后立即更新数据
                    communityOfflineDataNode.setLastDownloadTime(0);
                    startNode.setRunningState2Running();
                }
                break;
            }
            // 暂停服务
            case OFFLINE_SERVICE_START_DESTROY_ACTION: {
                startNode.setRunningState2Pause();
                break;
            }

            // 清除历史数据，如果清除成功，强制要求小区下载离线数据
            case OFFLINE_CLEAN_DATE_ACTION: {
                // Flags a clean and zeroes the download time, so the community node is asked to
                // download again after cleaning.
                cleanDataNode.setRequestClean(true);
                communityOfflineDataNode.setLastDownloadTime(0);
                break;
            }
        }
    }

    private void initDownloadChain() {
        // Built from the tail: each node receives its successor, giving start → clean → community,
        // with community having no successor.
        communityOfflineDataNode = new DownloadCommunityOfflineDataNode(null);
        cleanDataNode = new CleanDataNode(communityOfflineDataNode);
        startNode = new StartNode(cleanDataNode);
    }

    private void startNode() {
        // Each tick creates a new one-shot Observable. The result is ignored and errors are only
        // logged.
        Observable.create(
                (ObservableEmitter<Boolean> emitter) -> {
                    emitter.onNext(wrapStartNode());
                    emitter.onComplete();
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (res) -> {
                        },
                        (throwable) -> {
                            LogUtil.e(LOG_TAG, throwable.getMessage());
                        }
                );
    }

    private boolean wrapStartNode() {

        if (startNode.isServiceRunning()) {

            if (cleanDataNode.isProcessing()) {
                LogUtil.i(LOG_TAG, "clean data node is processing");
            } else if (communityOfflineDataNode.isProcessing()) {
                LogUtil.i(LOG_TAG, "community offline data node is processing");
            } else {

                // Uses a fresh Bundle per run, and a missing STATE reads as 0.
                int state = startNode.process(new Bundle()).getInt(Constant.STATE, 0);
                //处理超次也需要延时下载
                if (state == Constant.STATE_RETRY) {
                    LogUtil.i(LOG_TAG, "重试更新数据新任务");
                    // After 20 s, the download time is reset only if the community node is idle by
                    // then.
                    getUiHandler().postDelayed(() -> {
                        if (!communityOfflineDataNode.isProcessing()) {
                            communityOfflineDataNode.setLastDownloadTime(0);
                        }
                    }, 1000 * 20);
                }
            }
        } else {
            LogUtil.i(LOG_TAG, "service node not running");
        }

        // Always returns true, so the observer only ever receives true.
        return true;
    }



}
