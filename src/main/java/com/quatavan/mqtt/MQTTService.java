/*
 * Connects the device to an MQTT broker, using the host and client id from OneNetConfig and the
 * user and password from the MqttManager config. After connecting, it subscribes to the accepted
 * and rejected replies for data points and to the command request topic. Each incoming command
 * message is acknowledged on the matching response topic, and a JSON payload whose cmd is "reboot"
 * reboots the board. An app-upgrade-check broadcast publishes the check time as a data point and
 * starts a location request; the fix is published as a coordinate, and the location client is then
 * released. Connect failures, lost connections and missing network all lead back to
 * doClientConnection through the shared Handler.
 */
package com.quatavan.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import cn.quatavan.utils.GsonUtil;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.service.support.BaseService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTService extends BaseService {

    public final static String TAG = "MQTTService";

    private Handler handler;

    private BroadcastReceiver appUpgradeCheckReceiver;

    //连接认证信息
    public OneNetConfig oneNetConfig = new OneNetConfig();
    /**
     * Filled from MqttManager in init only while null; it supplies the login credentials and the
     * {pid} value, so getTopic needs init to have found a config.
     */
    private MqttConfig mqttConfig = null;

    /**
     * Null until init finds a valid config, and reset by release; every publishing path returns
     * early while it is null.
     */
    private MqttAndroidClient mqttAndroidClient;
    private MqttConnectOptions mMqttConnectOptions;

    /**
     * getTopic fills {pid} and {device-name}; the trailing + is the MQTT single-level wildcard, so
     * one subscription covers every command id.
     */
    public static String CMD_TOPIC = "$sys/{pid}/{device-name}/cmd/request/+";//平台下发topic
    public static String CMD_TOPIC_RESPONSE = "$sys/{pid}/{device-name}/cmd/response/{cmdid}";//设备响应topic

    public static String PUBLISH_TOPIC_POINT = "$sys/{pid}/{device-name}/dp/post/json";//设备上报数据点topic
    public static String RESPONSE_TOPIC_POINT_ACCEPTED = "$sys/{pid}/{device-name}/dp/post/json/accepted";//服务端-应答topic
    public static String RESPONSE_TOPIC_POINT_REJECTED = "$sys/{pid}/{device-name}/dp/post/json/rejected";//服务端-错误应答topic

    /**
     * Instance initializers run in textual order, so oneNetConfig is already constructed when its
     * URL is read here.
     */
    private String HOST = oneNetConfig.oneNetUrl;

    public MQTTService() {
        super(TAG);
    }


    /**
     * Static, so the client and listener are shared across service instances until
     * releaseLocationClient clears the client.
     */
    private static LocationClient mLocationClient;//百度定位对象
    private static BaiduLocationListener baiduLocationListener;//百度定位监听
    private void initLocationClient() {
        mLocationClient = new LocationClient(getApplicationContext());
        baiduLocationListener = new BaiduLocationListener();
        LocationClientOption option = new LocationClientOption();
        // Requests location fixes at a 2000 ms span while started; publishCoordinate stops the
        // client after publishing a fix.
        option.setScanSpan(2000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(baiduLocationListener);
    }

    private class BaiduLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location){
            //获取经纬度
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            //获取定位精度
            float radius = location.getRadius();
            //获取经纬度坐标类型
            String coorType = location.getCoorType();
            int errorCode = location.getLocType();

            LogUtil.d(TAG,"location.longitude: " + longitude);
            LogUtil.d(TAG,"location.latitude: " + latitude);
            LogUtil.d(TAG,"location.radius: " + radius);
            LogUtil.d(TAG,"location.coorType: " + coorType);
            LogUtil.d(TAG,"location.errorCode: " + errorCode);
            // Drops the fix when MQTT is not connected, and in that case the location client is
            // not released.
            publishCoordinate(longitude, latitude, radius, coorType);
        }
    }

    /**
     * Builds the client on demand, then starts it and requests a fix; if it is already started,
     * the running request is left as is.
     */
    private void startGetLocation() {
        LogUtil.d(TAG,"startGetLocation");
        if (mLocationClient == null) {
            initLocationClient();
        }
        if (mLocationClient != null) {
            if (!mLocationClient.isStarted()) {
                LogUtil.d(TAG,"location restart");
                mLocationClient.start();
                mLocationClient.requestLocation();
            } else {
                LogUtil.d(TAG,"location is started");
            }
        }
    }

    private void stopGetLocation() {
        LogUtil.d(TAG,"stopGetLocation");
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /**
     * Clearing the static reference makes the next startGetLocation build a fresh client and
     * listener.
     */
    private void releaseLocationClient() {
        stopGetLocation();
        mLocationClient = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created on the thread that runs onCreate, so the delayed reconnect attempts run on that
        // thread.
        handler = new Handler();

        // Upgrade-check broadcasts both publish the check time and trigger a coordinate report;
        // the receiver is unregistered in onDestroy.
        appUpgradeCheckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 发布应用程序检查更新时间戳
                LogUtil.i(TAG, "接收到检测App更新广播");
                publishAppUpgradeCheckTime( TimeUtil.currentTimeMillis());
                requestCoordinate();
            }
        };
        QuatavanApplication.getInstance().registerReceiver(appUpgradeCheckReceiver, new IntentFilter("QUATAVAN_APP_UPGRADE_CHECK_ACTION"));

        super.listenLocalBroadcast(new IntentFilter("QUATAVAN_MQTT_CONFIG_UPDATE_ACTION"));
        init();
    }

    public static void startService(Context mContext) {
        Intent intent = new Intent(mContext, MQTTService.class);
        mContext.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marks the manager's config as updated on every start request, before the base class
        // handles the intent.
        MqttManager.getInstance().setConfig2Updated();
        MqttConfig mqttConfig = MqttManager.getInstance().getConfig();
        LogUtil.i(TAG, "MQTTService on start: " + (mqttConfig == null ? "null" : mqttConfig.isUpdate()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored; only the upgrade-check action publishes here,
        // without a location request.
        if (intent.getAction() == null) {
            return;
        }

        LogUtil.i(TAG, "MQTT服务接收广播: " + intent.getAction());
        switch (intent.getAction()) {
            case "QUATAVAN_APP_UPGRADE_CHECK_ACTION":
                publishAppUpgradeCheckTime(TimeUtil.currentTimeMillis());
                break;
        }
    }

    /**
     * 获取订阅或发布主题串
     * @return 替换占位符后的主题
     */
    public String getTopic(String pubTopicPoint, String cmdId) {
        // Example: CMD_TOPIC_RESPONSE with cmdId "42" becomes
        // "$sys/<appId>/<clientId>/cmd/response/42". Topics without {cmdid} are unaffected by
        // cmdId, and a null mqttConfig makes this throw.
        String tmppubTopicPoint = pubTopicPoint.replace("{pid}", mqttConfig.getAppId())
                .replace("{device-name}", oneNetConfig.clientId)
                .replace("{cmdid}", cmdId);
        return tmppubTopicPoint;
    }

    /**
     * Sends with retained false and the given QoS; getBytes uses the platform default charset, and
     * MqttException is only logged.
     */
    public void publish(String pubTopic,String message,int qos) {
        if (mqttAndroidClient == null) {
            return;
        }
        Boolean retained = false;
        try {
            mqttAndroidClient.publish(pubTopic, message.getBytes(), qos, retained);
        } catch (MqttException e) {
            LogUtil.e(TAG, e);
            e.printStackTrace();
        }
    }

    /**
     * Replies only to command topics; other topics give an empty id from getCmdId and nothing is
     * sent. Example: ".../cmd/request/abc" is answered on ".../cmd/response/abc".
     */
    public void response(String cmdTopic,String message,int qos) {
        if (mqttAndroidClient == null) {
            return;
        }
        String responseCmdId = getCmdId(cmdTopic);
        String pubTopic = null;
        if(StringUtils.isNotEmpty(responseCmdId) && StringUtils.isNotBlank(responseCmdId)){
            pubTopic = getTopic(CMD_TOPIC_RESPONSE,responseCmdId);
        }
        if(pubTopic == null){
            return;
        }
        LogUtil.i(TAG, "响应: "+cmdTopic+", 回复: "+pubTopic);
        Boolean retained = false;
        try {
            mqttAndroidClient.publish(pubTopic, message.getBytes(), qos, retained);
        } catch (MqttException e) {
            LogUtil.e(TAG, e);
            e.printStackTrace();
        }
    }

    /**
     * A missing or invalid config calls release, which stops the service only if a client already
     * exists. Otherwise it connects with a clean session, appId as user name, the password token,
     * a 10 s timeout and a 30 s keep-alive.
     */
    private void init() {
        if (mqttConfig == null) {
            mqttConfig = MqttManager.getInstance().getConfig();
        }

        LogUtil.i(TAG, "mqtt valid: " + (mqttConfig!=null && mqttConfig.isValid()));
        if(mqttConfig == null || !mqttConfig.isValid()){
            release();
            return;
        }

        LogUtil.i(TAG, "mqtt host: " + HOST);
        LogUtil.i(TAG, "mqtt username: " + mqttConfig.getAppId());
        LogUtil.i(TAG, "mqtt client id: " + oneNetConfig.clientId);

        String server = HOST;
        mqttAndroidClient = new MqttAndroidClient(this, server, oneNetConfig.clientId);

        mqttAndroidClient.setCallback(mqttCallback);
        mMqttConnectOptions = new MqttConnectOptions();

        //清空缓存
        mMqttConnectOptions.setCleanSession(true);

        //设置连接的用户名
        mMqttConnectOptions.setUserName(mqttConfig.getAppId());
        //设置连接的密码
        mMqttConnectOptions.setPassword(mqttConfig.getPasswordToken().toCharArray());

        //超时时间
        mMqttConnectOptions.setConnectionTimeout(10);

        //心跳
        mMqttConnectOptions.setKeepAliveInterval(30);

        doClientConnection();
    }


    private void doClientConnection() {
        // Connects only when a client exists and is not connected and a network is available. The
        // connect is asynchronous, and its outcome reaches iMqttActionListener.
        if (mqttAndroidClient != null && !mqttAndroidClient.isConnected() && isConnectIsNormal()) {
            try {
                mqttAndroidClient.connect(mMqttConnectOptions, null, iMqttActionListener);
            } catch (MqttException e) {
                LogUtil.e(TAG, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Subscribes at QoS 0 to the accepted replies, the rejected replies and the command topic.
     */
    private IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken arg0) {
            Log.i(TAG, "连接成功 ");
            try {
                if (mqttAndroidClient == null) {
                    return;
                }
                //订阅应答及命令主题
                mqttAndroidClient.subscribe(getTopic(RESPONSE_TOPIC_POINT_ACCEPTED,""),0);
                mqttAndroidClient.subscribe(getTopic(RESPONSE_TOPIC_POINT_REJECTED,""),0);
                // CMD_TOPIC has no {cmdid}, so "reboot" does not change the topic and the +
                // wildcard stays.
                mqttAndroidClient.subscribe(getTopic(CMD_TOPIC,"reboot"),0);
            } catch (MqttException e) {
                LogUtil.e(TAG, e);
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken arg0, Throwable arg1) {
            arg1.printStackTrace();
            // 连接失败，重连
            Log.i(TAG, "连接失败 ");
            LogUtil.e(TAG, arg1);
            // Clearing the handler first leaves at most one queued retry, which runs after 30 s.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(()->{
                doClientConnection();
            }, 30000);
        }
    };

    private MqttCallback mqttCallback = new MqttCallback() {

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Builds the payload string with the platform default charset.
            String str = new String(message.getPayload());
            Log.i(TAG, "收到响应主题: "+topic+", 消息： " + str);

            // Every arriving message first gets a "message arrived" reply attempt, but response
            // sends only for command topics.
            response(topic,"message arrived",0);

            // Parse or reboot errors are logged and swallowed, so no exception leaves the
            // callback; the cmd match ignores case.
            try{
                JsonObject jsonMessage = GsonUtil.toJsonObject(str);
                if(jsonMessage != null && !jsonMessage.isJsonNull()
                        && jsonMessage.has("cmd") && "reboot".equalsIgnoreCase(jsonMessage.get("cmd").getAsString())){
                    BoardService.getBoardApi().reboot();
                }
            }catch (Exception e) {
                LogUtil.e(TAG, "parse message failed: " + e.getLocalizedMessage());
            }
        }

        @Override
        public void connectionLost(Throwable arg0) {
            // 连接丢失后，一般在这里面进行重连
            Log.i(TAG, "连接断开 ");
            LogUtil.e(TAG, arg0);
            // Reconnects at once; if the network is down, isConnectIsNormal schedules a retry
            // instead.
            doClientConnection();
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken arg0) {
        }
    };

    /**
     * 判断网络是否连接
     */
    private boolean isConnectIsNormal() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "当前网络名称：" + name);
            return true;
        } else {
            Log.i(TAG, "没有可用网络");
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doClientConnection();
                }
            },10000);
            return false;
        }
    }

    private void publishAppUpgradeCheckTime(long time) {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }

        // The id and value are current seconds cast to int; for example, 5,000,123 ms becomes
        // 5000.
        int quatavanTime = Long.valueOf(TimeUtil.currentTimeMillis() / 1000).intValue();
        JsonObject json = new JsonObject();
        json.addProperty("id", quatavanTime);

        JsonObject tarJson = new JsonObject();
        JsonArray array = new JsonArray();
        JsonObject dateJson = new JsonObject();
        dateJson.addProperty("v", quatavanTime);
        array.add(dateJson);
        // Payload shape: {"id":secs,"dp":{"app_upgrade_check_time":[{"v":secs}]}}, published at
        // QoS 1.
        tarJson.add("app_upgrade_check_time", array);

        json.add("dp", tarJson);
        LogUtil.i(TAG, "message: " + json.toString());
        publish(getTopic(PUBLISH_TOPIC_POINT,""), json.toString(), 1);
    }

    private void requestCoordinate() {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }
        // Starts location only while connected, since publishCoordinate would drop a fix taken
        // while offline.
        startGetLocation();
    }

    private void publishCoordinate(double longitude, double latitude, float radius, String coorType) {
        if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
            return;
        }

        // Stops and drops the client before publishing, so each request yields one published fix.
        releaseLocationClient();

        int quatavanTime = Long.valueOf(TimeUtil.currentTimeMillis() / 1000).intValue();
        JsonObject json = new JsonObject();
        json.addProperty("id", quatavanTime);

        JsonObject tarJson = new JsonObject();
        JsonArray array = new JsonArray();
        JsonObject dateJson = new JsonObject();
        // The value joins the fields with colons, for example "1.5:2.5:30.0:" followed by
        // coorType.
        dateJson.addProperty("v",new StringBuffer(String.valueOf(longitude)).append(":").append(latitude).append(":").append(radius).append(":").append(coorType).toString());
        array.add(dateJson);
        tarJson.add("coordinate", array);

        json.add("dp", tarJson);
        LogUtil.i(TAG, "message: " + json.toString());
        publish(getTopic(PUBLISH_TOPIC_POINT,""), json.toString(), 1);
    }

    /**
     * Without a client it returns before stopSelf; otherwise it unregisters the client resources,
     * closes, disconnects and stops the service.
     */
    private void release() {
        try {
            if (mqttAndroidClient == null) {
                return;
            }
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient.close();
            mqttAndroidClient.disconnect();
            mqttAndroidClient = null;

            stopSelf();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Unregisters the upgrade receiver, tears down MQTT and location, then resets the manager.
        QuatavanApplication.getInstance().unregisterReceiver(appUpgradeCheckReceiver);
        release();
        releaseLocationClient();
        MqttManager.getInstance().reset();
        super.onDestroy();
    }

    /**
     * The greedy first group makes this match the last "/cmd/request/", and group 2 is everything
     * after it: "$sys/p/d/cmd/request/77" gives "77". No match gives "".
     */
    public static String getCmdId(String url){
        Pattern p = Pattern.compile("(.*)/cmd/request/(.*)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            return m.group(2);
        }
        return "";
    }
}
