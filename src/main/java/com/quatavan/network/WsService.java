/*
 * Keeps one WebSocket connection from the device to the server host taken from the configured API
 * URL, reports its state, and carries messages both ways. onCreateInit sets things up in order:
 * the URL, two timers, the frame callbacks, the connect callback, then a first connect attempt.
 * The retry timer calls startConnect, which dials only while no socket is current. The ping timer
 * closes a socket whose pings go unanswered, and the close callback then clears currentWebSocket
 * so a later retry reconnects. Incoming text frames are rebroadcast locally, and door-warning
 * intents become outgoing messages.
 */
package com.quatavan.network;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.common.BroadcastFilterAction;
import com.quatavan.community.CommunityStateService;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class WsService extends BaseService {
    private static final String TAG = "WsService";
    private static final String URL_LOCATION = "/EntranceDevice/Ws";
    /**
     * Set once by initUrl and left empty if building it throws; startConnect turns its ws or wss
     * scheme into http or https before dialing.
     */
    private String url = "";
    /**
     * These three values are sent as the onlineState extra by sendWSOnlineStateAction.
     */
    private static final String ONLINE_STATE_CONNECTING = "CONNECTING";
    private static final String ONLINE_STATE_ONLINE = "ONLINE";
    private static final String ONLINE_STATE_OFFLINE = "OFFLINE";

    // WebSocket 超时间隔
    private static final int WS_REQUEST_TIMEOUT = 1000 * 15;

    private AsyncHttpClient asyncHttpClient;
    /**
     * The live socket, null while disconnected or dialing; startConnect dials only when it is
     * null, and the ping task and onDestroy read it into a local first.
     */
    private WebSocket currentWebSocket;
    private TimerTask retryTask;
    private Timer retryTimer;
    private TimerTask pingTask;
    private Timer pingTimer;
    //定时重试
    private static final int RETRY_PERIOD = 1000 * 30;
    //定时重试延时
    private static final int RETRY_DELAY = 1000 * 15;
    //每30秒发送Ping
    private static final int PING_PERIOD = 1000 * 30;
    /**
     * Counts pings sent since the last pong or new connection; the ping task closes the socket on
     * the tick after the count reaches 3.
     */
    private int pingCount = 0;
    private WebSocket.PingCallback pingCallback;
    private WebSocket.PongCallback pongCallback;
    private CompletedCallback closeCallback;
    private DataCallback dataCallback;
    private WebSocket.StringCallback stringCallback;
    private AsyncHttpClient.WebSocketConnectCallback clientCallback;

    public WsService() {
        super("WsService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "ws服务初始化成功");
        super.onCreate();
        onCreateInit();
        // The action string matches the case handled in onHandleIntent, which turns it into a door
        // message.
        listenLocalBroadcast(new IntentFilter("QUATAVAN_OPEN_WARNING_ACTION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both timers exist because onCreate runs initTask; cancelling them stops further retries
        // and pings.
        pingTimer.cancel();
        retryTimer.cancel();
        // The field is cleared before close, so the per-socket closed callback sees null and still
        // forwards, sending the offline broadcast and network check.
        WebSocket socket = currentWebSocket;
        if (socket != null) {
            currentWebSocket = null;
            socket.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        try {
            Log.i(TAG, "ws服务接受指令:" + intent.getAction());
            switch (intent.getAction()) {
                // Builds {"door":{"state","openTime","closeTime"}}, where a missing state defaults
                // to 1 and missing times default to 0.
                case "QUATAVAN_OPEN_WARNING_ACTION": {
                    JsonObject data = new JsonObject();
                    data.addProperty("state", intent.getIntExtra("state", 1));
                    data.addProperty("openTime", intent.getLongExtra("openTime", 0));
                    data.addProperty("closeTime", intent.getLongExtra("closeTime", 0));
                    JsonObject message = new JsonObject();
                    message.add("door", data);
                    sendMessage(message);
                    break;
                }
                default:
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex);
        }
    }

    public void onCreateInit() {
        // initUrl must run before startConnect, and the callbacks must exist before a connect can
        // complete, because the connect callback hands them to the new socket.
        asyncHttpClient = AsyncHttpClient.getDefaultInstance();
        // 初始化链接
        initUrl();
        // 初始化定时器
        initTask();
        // 初始化WebSocket 各种回调
        initCallbacks();
        // 初始化建立连接回调函数
        initWsCallback();
        // 开始连接
        startConnect();
    }

    private void initCallbacks() {
        pingCallback = new WebSocket.PingCallback() {
            @Override
            public void onPingReceived(String s) {
            }
        };
        pongCallback = new WebSocket.PongCallback() {
            @Override
            public void onPongReceived(String s) {
                // Any pong proves the link is alive, so the missed-ping count restarts and ONLINE
                // is broadcast again.
                pingCount = 0;
                sendWSOnlineStateAction(ONLINE_STATE_ONLINE);
            }
        };
        closeCallback = new CompletedCallback() {

            @Override
            public void onCompleted(Exception e) {
                Log.i(TAG, "ws is closed...");
                // Clearing the field lets the next retry tick dial a new connection.
                currentWebSocket = null;
                // 发送离线状态
                sendWSOnlineStateAction(ONLINE_STATE_OFFLINE);
                // 发送网络检查指令
                sendNetworkCheckAction();
            }
        };
        dataCallback = new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {
                LogUtil.i(TAG, "receive bytes data:" + ">>>>>>>>>>> begin >>>>>>>>>>>");
                LogUtil.i(TAG, "receive bytes data:" + ">>>>>>>>>>> end >>>>>>>>>>>");
                // Binary frames are not read; the buffer list is only recycled.
                byteBufferList.recycle();
            }
        };
        stringCallback = new WebSocket.StringCallback() {
            @Override
            public void onStringAvailable(String s) {
                LogUtil.i(TAG, "receive string:>>>>>>>>>>> begin >>>>>>>>>>>");
                LogUtil.i(TAG, s);
                // Each text frame is passed on unparsed as a local broadcast under
                // EXTRA_MESSAGE_KEY.
                Intent intent = new Intent();
                intent.putExtra("EXTRA_MESSAGE_KEY", s);
                intent.setAction("QUATAVAN_WS_MESSAGE_RECEIVE_ACTION");
                sendLocalBroadcast(intent);
                LogUtil.i(TAG, "receive string:>>>>>>>>>>> end >>>>>>>>>>>");
            }
        };
    }

    private void initWsCallback() {
        clientCallback = new AsyncHttpClient.WebSocketConnectCallback() {

            @Override
            public void onCompleted(final Exception ex, WebSocket webSocket) {
                // If a socket is already current when another connect completes, it is closed and
                // dropped so that only the newest connection stays current.
                if (currentWebSocket != null) {
                    currentWebSocket.close();
                    currentWebSocket = null;
                }
                pingCount = 0;
                // On failure the field stays null, so the retry timer dials again on its next
                // tick.
                if (ex != null) {
                    Log.i(TAG, "" + ex);
                    return;
                }
                Log.i(TAG, "ws is opened...");
                currentWebSocket = webSocket;
                pingCount = 0;
                sendWSOnlineStateAction(ONLINE_STATE_ONLINE);
                webSocket.setPongCallback(pongCallback);
                webSocket.setPingCallback(pingCallback);
                final WebSocket socket = webSocket;
                webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        // Forwards only when no socket is current or this socket is the current
                        // one, so a close from a socket that another connection has replaced does
                        // not report OFFLINE.
                        if (currentWebSocket == null || currentWebSocket == socket) {
                            closeCallback.onCompleted(e);
                        }
                    }
                });
                webSocket.setDataCallback(dataCallback);
                webSocket.setStringCallback(stringCallback);
                // Runs after each successful connect, so CommunityStateService is started again on
                // every reconnect.
                startCommunityStateService();
                sendLocalBroadcastWithAction("QUATAVAN_WEB_SOCKET_CONNECT_SUCCESS");
            }
        };
    }

    private void initUrl() {
        String ws = "";
        try {
            String terminalId = JlbControlApi.getInstance().DEVICE_ID;
            String deviceVersion = JlbControlApi.getInstance().DEVICE_VERSION;
            String str = JlbControlApi.getInstance().API_URL;
            URL url = new URL(str);
            ws = "ws://" + url.getHost() + ":" + url.getPort() + URL_LOCATION + "?deviceId=" + terminalId + "&deviceVersion=" + deviceVersion;
            this.url = ws;
            Log.i("ws", ws);
        } catch (Exception ex) {
            Log.i("WsService", "initUrl err" + ex);
        }
    }

    private void startConnect() {
        try {
            if (currentWebSocket == null) {
                Log.i(TAG, "ws is connecting...");
                sendWSOnlineStateAction(ONLINE_STATE_CONNECTING);
                Log.i(TAG, "url: " + url.replace("ws://", "http://").replace("wss://", "https://"));
                AsyncHttpGet ws = new AsyncHttpGet(url.replace("ws://", "http://")
                        .replace("wss://", "https://"));
                // A connect attempt gives up after 15 seconds, which is shorter than the 30-second
                // retry period.
                ws.setTimeout(WS_REQUEST_TIMEOUT);
                asyncHttpClient.websocket(ws, null, clientCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 发送网络检查命令
     */
    private void sendNetworkCheckAction() {
        LogUtil.d(TAG, "sendNetworkCheckAction");
        Intent localIntent = new Intent();
        localIntent.setAction("QUATAVAN_NET_CHECK_ACTION");
        sendLocalBroadcast(localIntent);
    }

    /**
     * 发送WebSocket 在线状态广播
     *
     * @param onlineState - CONNECTING/ONLINE(已连接)/OFFLINE(断开)
     */
    public void sendWSOnlineStateAction(String onlineState) {
        LogUtil.d(TAG, "sendWSOnlineStateAction:" + onlineState);
        Intent intent = new Intent();
        intent.putExtra("onlineState", onlineState);
        intent.setAction(BroadcastFilterAction.QUATAVAN_WS_ONLINESTATE_ACTION);
        // Uses a global broadcast, while the other notices here use sendLocalBroadcast.
        sendBroadcast(intent);
    }

    void initTask() {
        retryTask = new TimerTask() {

            @Override
            public void run() {
                startConnect();
            }
        };
        retryTimer = new Timer();
        // The first retry runs 15 seconds after start, then every 30 seconds: at 15 s, 45 s, 75 s
        // and so on.
        retryTimer.schedule(retryTask, RETRY_DELAY, RETRY_PERIOD);

        pingTask = new TimerTask() {

            @Override
            public void run() {
                // Reading the field once keeps the null check and the calls on the same socket if
                // the field changes meanwhile.
                WebSocket socket = currentWebSocket;
                if (socket == null) {
                    return;
                }
                Log.i(TAG, "pingCount>>>" + pingCount);
                // With no pongs, pings go out at 15 s, 45 s and 75 s, the count hits 3, and the
                // tick at 105 s closes the socket.
                if (pingCount >= 3) {
                    pingCount = 0;
                    socket.close();
                } else {
                    pingCount++;
                    // The ping payload is the current time in milliseconds as a string.
                    socket.ping(TimeUtil.currentTimeMillis() + "");
                }
            }
        };
        pingTimer = new Timer();
        pingTimer.schedule(pingTask, RETRY_DELAY, PING_PERIOD);
    }

    private void startCommunityStateService() {
        Intent intent = new Intent(this, CommunityStateService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("communityStateAction");
        // The action string tells CommunityStateService which request this is.
        startService(intent);
    }

    public void sendMessage(JsonObject data) {
        try {
            // Outgoing data is wrapped in a Message of type "Info", and its toData() form is sent
            // as a text frame; any failure is caught and logged.
            Message message = Message.create("Info");
            message.setData(data);
            LogUtil.i(TAG, "send message: " + message.toData());
            currentWebSocket.send(message.toData());
        } catch (Exception ex) {
            LogUtil.e(TAG, ex);
        }
    }
}
