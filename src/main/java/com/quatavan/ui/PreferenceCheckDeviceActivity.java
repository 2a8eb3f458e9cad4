/*
 * Shows a device diagnostics screen. Fixed facts such as total memory, total storage, model and
 * device id are filled once in initViews. Network, version and boot time are filled once after
 * resume. CPU, memory, free storage and clock are refreshed every second on the main thread. The
 * ping hosts come from the host parts of the saved API URLs plus a configurable public host. Pings
 * run on a separate HandlerThread and send each result back to the main thread as a Message whose
 * Bundle key selects the view to update. onDestroy stops the repeating refresh and shuts the ping
 * thread down.
 */
package com.quatavan.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.quatavan.utils.DateUtil;

import com.quatavan.R;
import com.quatavan.app.AppService;
import com.quatavan.base.common.BoardInterface;
import com.quatavan.board.BoardService;
import com.quatavan.card.EntranceService;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.common.device.CpuInfo;
import com.quatavan.common.device.EquipmentInfo;
import com.quatavan.common.device.MemoryInfo;
import com.quatavan.common.device.RomInfo;
import com.quatavan.common.device.SizeFormatToGBOrMB;
import com.quatavan.openLog.LogService;
import com.quatavan.system.SystemService;
import com.quatavan.ui.support.BaseActivity;
import com.quatavan.ui.support.TopBarLinearLayout;
import com.quatavan.util.NetWorkUtils;
import com.quatavan.util.TimeUtil;

import java.net.URL;

public class PreferenceCheckDeviceActivity extends BaseActivity {

    private TopBarLinearLayout topBar;

    /**
     * Can be overridden through the JVM system property "quatavan.ping.host". Otherwise the fixed
     * default host is used.
     */
    private String baiduHost = System.getProperty("quatavan.ping.host", "www.baidu.com");
    private String quatavanApiUrl;
    private String quatavanControlApiUrl;
    /**
     * Stays "" when onCreate fails before reading the gateway. doPing skips the gateway ping for
     * "" or null.
     */
    private String gateWayIp = "";

    private TextView cpuUsageTextView;
    private TextView cpuTempTextView;
    private TextView memoryUsageTextView;
    private TextView memoryTotalTextView;
    private TextView memoryFreeTextView;
    private TextView modelTextView;
    private TextView deviceIdTextView;
    private TextView romTotalTextView;
    private TextView romFreeTextView;
    private TextView ipTextView;
    private TextView dnsTextView;
    private TextView gatewayTextView;
    private TextView netTypeTextView;
    private TextView netMacTextView;
    private TextView wifiMacTextView;
    private TextView pingBaiduTextView;
    private TextView pingQuatavanApiUrlTextView;
    private TextView pingQuatavanControlApiUrlTextView;
    private TextView pingGatewayTextView;

    private TextView pingBaiduTitleTextView;
    private TextView pingQuatavanApiUrlTitleTextView;
    private TextView pingQuatavanControlApiUrlTitleTextView;
    private TextView pingGatewayTitleTextView;

    private TextView appVersionView;
    private TextView appVersionCheckView;
    private TextView bootTimeView;
    private TextView currentTimeView;

    private AppService appService;
    private EntranceService entranceService;
    private LogService logService;
    private SystemService systemService;
    private BoardInterface boardInterface;

    private CpuInfo cpuInfo;
    private MemoryInfo memoryInfo;
    private EquipmentInfo equipmentInfo;
    private RomInfo romInfo;

    /**
     * checkHandler runs on the main looper. It runs the refresh runnables and also receives the
     * ping results. pingHandler runs on pingThread, so pings do not block the UI.
     */
    private Handler checkHandler;
    private HandlerThread pingThread;
    private Handler pingHandler;


    /**
     * Reschedules itself one second after each run. The chain continues until onDestroy removes it
     * from checkHandler.
     */
    private Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            getLiveInfo();
            checkHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Runs one round of pings per post and does not reschedule itself. onResume posts it again.
     */
    private Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            doPing();
        }
    };

    /**
     * Runnables posted to checkHandler are run directly and never reach this callback. Only the
     * messages from doPing arrive here. Each message carries one key, and only the matching view
     * is updated.
     */
    private android.os.Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle.containsKey("baiduResult")){
                pingBaiduTextView.setText(bundle.getString("baiduResult"));
            }

            if(bundle.containsKey("cmResult")){
                pingQuatavanApiUrlTextView.setText(bundle.getString("cmResult"));
            }

            if(bundle.containsKey("ctlResult")){
                pingQuatavanControlApiUrlTextView.setText(bundle.getString("ctlResult"));
            }

            if(bundle.containsKey("gatewayResult")){
                pingGatewayTextView.setText(bundle.getString("gatewayResult"));
            }
            // Returning false lets the Handler's own handleMessage run as well, and for a plain
            // Handler that method does nothing.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, which reads the model name from boardInterface.
        boardInterface = BoardService.getBoardApi();

        // initViews also sets the content view. It must run before the block below, which writes
        // to the ping text views.
        initViews();
        SharedPreferences preferences = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
        String url = preferences.getString("api_url", "");
        String control_url = preferences.getString("control_api_url", "");
        URL urlObj = null;
        // Both hosts come from URLs saved in "quatavan_conf". A missing or malformed URL throws and
        // skips everything after it in this block. In that case the host fields stay null, the
        // gateway is not read, and the ping titles get no host suffix.
        try {
            urlObj = new URL(url);
            quatavanApiUrl = urlObj.getHost();
            urlObj = new URL(control_url);
            quatavanControlApiUrl = urlObj.getHost();
            gateWayIp = NetWorkUtils.getGatewayIp(this);
            Log.i("Gate way IP :", String.valueOf(gateWayIp));
            if(gateWayIp == null || gateWayIp.isEmpty()){
                // This text stays on screen because doPing sends no gateway result when the IP is
                // empty.
                pingGatewayTextView.setText("获取网关IP失败");
            }

            // append keeps the title's layout text and adds the host, for example "<title> :
            // api.example.com".
            pingBaiduTitleTextView.append(" : " + baiduHost);
            pingQuatavanApiUrlTitleTextView.append(" : " + quatavanApiUrl);
            pingQuatavanControlApiUrlTitleTextView.append(" : " + quatavanControlApiUrl);
            pingGatewayTitleTextView.append(" : " + gateWayIp);
        } catch (Exception e) {
        }

        // The thread must be started before getLooper. On a started thread, getLooper waits until
        // the looper is ready.
        pingThread = new HandlerThread("PingThread");
        pingThread.start();
        // A Handler built with only a Callback uses the current thread's looper. That is the main
        // thread here, so uiCallback may update views.
        checkHandler = new Handler(uiCallback);
        pingHandler = new Handler(pingThread.getLooper());

        appService = AppService.getInstance();
        entranceService = EntranceService.getInstance();
        logService = LogService.getInstance();
        systemService = SystemService.getInstance();
    }

    public void initViews() {
        setContentView(R.layout.activity_preference_check_device);
        topBar = (TopBarLinearLayout) findViewById(R.id.topbar_preference_check_device);
        topBar.setTopBarOnClickListener(this);

        cpuUsageTextView = (TextView) findViewById(R.id.view_preference_check_cpu_usage);
        cpuTempTextView = (TextView) findViewById(R.id.view_preference_check_cpu_temp);
        memoryUsageTextView = (TextView) findViewById(R.id.view_preference_check_memory_usage);
        memoryTotalTextView = (TextView) findViewById(R.id.view_preference_check_memory_total);
        // Total memory is read once. Free memory is refreshed every second in getLiveInfo.
        long memoryTotal = MemoryInfo.getTotalMemory(this);
        memoryTotalTextView.setText(SizeFormatToGBOrMB.sizeFomartToGBOrMB(memoryTotal));
        memoryFreeTextView = (TextView) findViewById(R.id.view_preference_check_memory_free);
        modelTextView = (TextView) findViewById(R.id.view_preference_device_system_model);
        modelTextView.setText(boardInterface.getAndroidModel());
        deviceIdTextView = (TextView) findViewById(R.id.view_preference_device_device_id);
        deviceIdTextView.setText(QuatavanApplication.getInstance().getDeviceId_2());
        romFreeTextView = (TextView) findViewById(R.id.view_preference_device_free_rom);
        romTotalTextView = (TextView) findViewById(R.id.view_preference_device_total_rom);
        long romTotal = RomInfo.getTotalInternalMemorySize();
        romTotalTextView.setText(SizeFormatToGBOrMB.sizeFomartToGBOrMB(romTotal));
        ipTextView = (TextView) findViewById(R.id.view_preference_device_ip);
        dnsTextView = (TextView) findViewById(R.id.view_preference_device_dns);
        gatewayTextView = (TextView) findViewById(R.id.view_preference_device_broadcast);
        netTypeTextView = (TextView) findViewById(R.id.view_preference_device_net_type);
        netMacTextView = (TextView) findViewById(R.id.view_preference_device_net_mac);
        wifiMacTextView = (TextView) findViewById(R.id.view_preference_device_wifi_mac);
        pingBaiduTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_baidu);
        pingQuatavanApiUrlTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_QuatavanApiUrl);
        pingQuatavanControlApiUrlTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_QuatavanControlUrl);
        pingGatewayTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_gateway);

        pingBaiduTitleTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_baidu_title);
        pingQuatavanApiUrlTitleTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_QuatavanApiUrl_title);
        pingQuatavanControlApiUrlTitleTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_QuatavanControlUrl_title);
        pingGatewayTitleTextView = (TextView) findViewById(R.id.view_preference_device_net_ping_gateway_title);

        appVersionView = (TextView) findViewById(R.id.view_preference_device_app_version);
        appVersionCheckView = (TextView) findViewById(R.id.view_preference_device_app_check_time);
        bootTimeView = (TextView) findViewById(R.id.view_preference_device_boot_time);
        currentTimeView = (TextView) findViewById(R.id.view_preference_device_current_time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first live refresh comes after 500 ms and then repeats every 1000 ms. Device info is
        // loaded once at 500 ms, and the first ping round starts at 2000 ms.
        checkHandler.postDelayed(checkTask, 500);
        checkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getDeviceInfo();
            }
        }, 500);
        pingHandler.postDelayed(pingTask, 2000);
    }

    public void getDeviceInfo(){
        // All steps share one try block, so an exception in any step silently leaves the later
        // views unchanged.
        try {
            String str = "";
            str = NetWorkUtils.getIPAddress(this);
            ipTextView.setText(str);
            str = NetWorkUtils.getLocalDNS();
            dnsTextView.setText(str);
            str = NetWorkUtils.getGatewayIp(this);
            gatewayTextView.setText(str);
            int value = NetWorkUtils.getConnectedType(this);
            str = NetWorkUtils.netTypeChangeToString(value);
            netTypeTextView.setText(str);
            str = NetWorkUtils.getLocalMacAddress();
            netMacTextView.setText(str);
            str = NetWorkUtils.getWifiMacAddress();
            wifiMacTextView.setText(str);
            str = QuatavanApplication.getInstance().getVersion();
            appVersionView.setText(str);
            // getBootTime gives a Date, and getTime converts it to epoch milliseconds for
            // formatting.
            str = DateUtil.formatNormalDateString(systemService.getBootTime().getTime());
            bootTimeView.setText(str);
        }
        catch (Exception e){

        }
    }

    /**
     * Called from checkTask on the main thread, so it can set views directly.
     */
    public void getLiveInfo(){
        String strCpuUsage = CpuInfo.getCpuUsage();
        cpuUsageTextView.setText(strCpuUsage);
        String strCpuTemp = CpuInfo.getCpuTemperature() + "°C";
        cpuTempTextView.setText(strCpuTemp);
        Double memoryUsage = MemoryInfo.getMemoryUsage(this);
        // intValue truncates toward zero. A usage of 63.8 is shown as "63%".
        String strMemoryUsage = String.valueOf(memoryUsage.intValue()) + "%";
        memoryUsageTextView.setText(strMemoryUsage);
        long availAbleMemory = MemoryInfo.getAvailMemory(this);
        memoryFreeTextView.setText(SizeFormatToGBOrMB.sizeFomartToGBOrMB(availAbleMemory));
        long availRomMemroy = RomInfo.getAvailRomMemroy();
        romFreeTextView.setText(SizeFormatToGBOrMB.sizeFomartToGBOrMB(availRomMemroy));
        String currentTime = DateUtil.formatNormalDateString(TimeUtil.currentTimeMillis());
        currentTimeView.setText(currentTime);
        // A check time of zero or less leaves this view as it was, so nothing is shown until a
        // check time is recorded.
        if (QuatavanApplication.getInstance().getAppUpdateCheckTime() > 0) {
            String appCheckTime = DateUtil.formatNormalDateString(QuatavanApplication.getInstance().getAppUpdateCheckTime());
            appVersionCheckView.setText(appCheckTime);
        }
    }

    /**
     * Runs on pingThread, and each pingNet call can block. The pings run one after another, and
     * each result is sent to checkHandler as soon as it is ready, because views may only be
     * changed on the main thread. An exception stops the remaining pings and is logged.
     */
    public void doPing(){
        try {
            String str = "";
            str = NetWorkUtils.pingNet(baiduHost);
            // A new Message and Bundle are made for each result, since a sent Message is owned by
            // the queue until it is handled.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("baiduResult", str);
            msg.setData(bundle);
            checkHandler.sendMessage(msg);

            str = NetWorkUtils.pingNet(quatavanApiUrl);
            msg = new Message();
            bundle = new Bundle();
            bundle.putString("cmResult", str);
            msg.setData(bundle);
            checkHandler.sendMessage(msg);

            str = NetWorkUtils.pingNet(quatavanControlApiUrl);
            msg = new Message();
            bundle = new Bundle();
            bundle.putString("ctlResult", str);
            msg.setData(bundle);
            checkHandler.sendMessage(msg);

            // With no gateway IP, no message is sent, and the view keeps the text set in onCreate.
            if(gateWayIp != null && !gateWayIp.isEmpty()){
                str = NetWorkUtils.pingNet(gateWayIp);
                msg = new Message();
                bundle = new Bundle();
                bundle.putString("gatewayResult", str);
                msg.setData(bundle);
                checkHandler.sendMessage(msg);
            }
        }catch (Exception e){
            Log.e("ping error ", ">>>>>>>>>>>>>>>>>>>>>>>>>>>", e);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch(view.getId()) {
            // The left top bar button closes this screen.
            case R.id.linear_common_top_bar_left:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    protected void onDestroy() {
        // Removing checkTask ends the one-second refresh chain. Removing pingTask drops a ping
        // round that has not started yet. quitSafely then lets messages already due finish before
        // the thread's looper stops.
        checkHandler.removeCallbacks(checkTask);
        pingHandler.removeCallbacks(pingTask);
        pingThread.quitSafely();
        super.onDestroy();
    }

}
