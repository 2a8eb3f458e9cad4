/*
 * Runs each start request on a private background HandlerThread, in the style of IntentService,
 * and lets subclasses subscribe to local or app-wide broadcasts. onCreate must run before any
 * other member is used, since it builds the worker thread, its handler, the local broadcast
 * manager and both receiver lists. A matched broadcast is not handled on the spot: it is turned
 * into a startService call aimed at this same class, so it comes back through onStartCommand and
 * reaches onHandleIntent on the worker thread, in arrival order. onDestroy stops the worker looper
 * and unregisters every receiver the listen methods recorded. The remaining helpers send local or
 * global broadcasts and start other services by class and action.
 */
package com.quatavan.service.support;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务基类（子服务实现的时候，直接继承这个类）
 *
 */
public abstract class BaseService extends Service {

    public final static String BROADCAST_ACTION = "broadCast_Action";
    private static final String TAG = "BaseService";
    /**
     * Used only to name the worker thread.
     */
    private String mName;

    /**
     * Picks onStartCommand's return value; stays false unless setIntentRedelivery(true) is called.
     */
    private boolean mRedelivery;
    /**
     * Both are assigned once in onCreate; onStart and onDestroy dereference them, so those calls
     * fail if onCreate has not run.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    /**
     * Each listen call appends exactly one receiver to the matching list, and the unregister
     * helpers walk these lists, so a receiver registered any other way is not removed on destroy.
     */
    private LocalBroadcastManager localBroadcastManager;
    private List<BroadcastReceiver> localReceivers;
    private List<BroadcastReceiver> globalReceivers;
    /**
     * Bound to the looper of the thread that ran onCreate, so work posted here leaves the worker
     * thread.
     */
    private Handler uiHandler;

    public BaseService(String name) {
        super();
        mName = name;
    }

    /**
     * Sets intent redelivery preferences.  Usually called from the constructor
     * with your preferred semantics.
     *
     * <p>If enabled is true,
     * {@link #onStartCommand(Intent, int, int)} will return
     * {@link Service#START_REDELIVER_INTENT}, so if this process dies before
     * {@link #onHandleIntent(Intent)} returns, the process will be restarted
     * and the intent redelivered.  If multiple Intents have been sent, only
     * the most recent one is guaranteed to be redelivered.
     *
     * <p>If enabled is false (the default),
     * {@link #onStartCommand(Intent, int, int)} will return
     * {@link Service#START_NOT_STICKY}, and if the process dies, the Intent
     * dies along with it.
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread is started before getLooper is called, because getLooper waits for a started
        // thread to create its looper.
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        this.uiHandler = new Handler();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        // The manager comes from the application instance rather than this service, so it is the
        // same manager other components use for local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(QuatavanApplication.getInstance());
        localReceivers = new ArrayList<>();
        globalReceivers = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        // Looper.quit drops any start requests still queued, so those intents never reach
        // onHandleIntent.
        mServiceLooper.quit();
        /* BaseService退出时, 取消监听所有的广播 */
        unregisterAllLocalBroadcastReceivers();
        unregisterAllGlobalBroadcastReceivers();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // startId is stored in arg1, but ServiceHandler reads only obj.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    /**添加监听广播**/
    protected void listenLocalBroadcast(String action) {
        // Each call registers a fresh receiver; calling twice with the same action registers two,
        // so one broadcast then causes two start requests.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiverBroadcast(context, intent);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(action));
        localReceivers.add(broadcastReceiver);
    }

    /**添加监听广播**/
    protected void listenLocalBroadcast(IntentFilter filter) {

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
           @Override
            public void onReceive(Context context, Intent intent) {
                receiverBroadcast(context, intent);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
        localReceivers.add(broadcastReceiver);
    }

    protected void listenGlobalBroadcast(IntentFilter filter) {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiverBroadcast(context, intent);
            }
        };
        // Global receivers are registered on the application context, and
        // unregisterAllGlobalBroadcastReceivers must use that same context to remove them.
        QuatavanApplication.getInstance().registerReceiver(broadcastReceiver, filter);
        globalReceivers.add(broadcastReceiver);
    }

    protected void listenGlobalBroadcast(String action) {

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiverBroadcast(context, intent);
            }
        };
        QuatavanApplication.getInstance().registerReceiver(broadcastReceiver, new IntentFilter(action));
        globalReceivers.add(broadcastReceiver);
    }

    /*
     * 响应系统发送的广播消息, 处理广播后, 会回调onHandleIntent方法
     */
    private void receiverBroadcast(Context context, Intent intent) {
        // Targeting getClass() sends the request to the concrete subclass, and copying the action
        // and extras lets onHandleIntent switch on the original broadcast's action and read its
        // data.
        Intent newIntent = new Intent(this, this.getClass());
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.setAction(intent.getAction());
        newIntent.putExtras(intent);
        startService(newIntent);
    }

    private void unregisterAllLocalBroadcastReceivers() {
        for (BroadcastReceiver receiver : localReceivers) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
        // Clearing the list means a second call unregisters nothing.
        localReceivers.clear();
    }

    private void unregisterAllGlobalBroadcastReceivers() {
        for (BroadcastReceiver receiver : globalReceivers) {
            QuatavanApplication.getInstance().unregisterReceiver(receiver);
        }
        globalReceivers.clear();
    }

    /**发送局部广播**/
    protected void sendLocalBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Sends an intent with only an action and no extras, so receivers can match on the action
     * alone.
     */
    protected void sendLocalBroadcastWithAction(final String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    /* 发送消息给目标Service */
    protected void sendActionToService(Class<?> clazz, String action) {
        // Starts the target service with just an action; the target sees it in its own
        // onStartCommand.
        Intent intent = new Intent(this, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        startService(intent);
    }

    /* 发送消息给目标Service */
    protected void sendActionToService(Class<?> clazz, String action, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.putExtras(bundle);
        startService(intent);
    }

    protected void sendOpenAuthSuccessBroadCast(Bundle bundle) {
        LogUtil.d(getClass().toString(), "openSuccessBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        // Receivers must register for this exact string, double underscore included; the failure
        // variant below differs only in SUCCESS versus FAILURE.
        intent.setAction("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        sendLocalBroadcast(intent);
    }

    protected void sendOpenAuthFailureBroadCast(Bundle bundle) {
        LogUtil.d(getClass().toString(), "openFailureBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
        sendLocalBroadcast(intent);
    }

    protected void sendGlobalBroadcast(String action) {
        // Sent through the application context with no extras, so any registered receiver matching
        // the action gets it.
        Intent intent = new Intent().setAction(action);
        QuatavanApplication.getInstance().sendBroadcast(intent);
    }

    protected Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; all work arrives through start requests.
        return null;
    }

    /**
     * Does nothing by default; subclasses override it and it runs on the worker thread, one intent
     * at a time.
     */
    protected void onHandleIntent(Intent intent) {
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj holds the intent that onStart put there.
            onHandleIntent((Intent)msg.obj);
        }
    }
}
