/*
 * Application subclass that starts once per process, saves itself as a static singleton, seeds the
 * "quatavan_conf" preferences from resources, installs crash handling and crash reporting, and
 * loads face resources in the main process only. Code elsewhere then uses it as a shared helper.
 * It reads the device id and auth key from preferences and caches them in static fields, starts
 * and stops the app's services through Intent helpers, and restarts the app. It also manages image
 * directories and the screen-saver interval, sends local broadcasts, and records update-check
 * times. onCreate must finish before the broadcast helpers are used, because it assigns the
 * LocalBroadcastManager last.
 */
package com.quatavan.common;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.quatavan.R;
import com.quatavan.access.JkmQrCodeService;
import com.quatavan.access.PasswordService;
import com.quatavan.access.UserFaceService;
import com.quatavan.ad.AdService;
import com.quatavan.app.AppService;
import com.quatavan.app.AppUpdateService;
import com.quatavan.app.GuardService;
import com.quatavan.bluetooth.BToothMacUpLoadService;
import com.quatavan.bluetooth.BToothService;
import com.quatavan.camera.CameraService;
import com.quatavan.card.EntranceService;
import com.quatavan.community.CommunityManager;
import com.quatavan.community.CommunityService;
import com.quatavan.community.CommunityStateService;
import com.quatavan.door.DoorService;
import com.quatavan.elevator.ElevatorService;
import com.quatavan.face.FaceDetectService;
import com.quatavan.face.WfFaceHelper;
import com.quatavan.lockSwitch.SwitchService;
import com.quatavan.log.CrashAppHandler;
import com.quatavan.log.LogcatService;
import com.quatavan.mqtt.MQTTService;
import com.quatavan.mqtt.MQTTSystemService;
import com.quatavan.network.WsMessageService;
import com.quatavan.network.WsService;
import com.quatavan.nfc.NFCService;
import com.quatavan.openAudio.AudioUpdateService;
import com.quatavan.openLog.LogService;
import com.quatavan.openReward.OpenRewardService;
import com.quatavan.qrCode.QrCodeService;
import com.quatavan.reboot.RebootService;
import com.quatavan.screenSaver.ScreenSaverService;
import com.quatavan.screenSaver.ScreenSaverUpdateService;
import com.quatavan.setting.SettingService;
import com.quatavan.system.SystemService;
import com.quatavan.system.SystemTimeService;
import com.quatavan.system.WatchDogService;
import com.quatavan.temperature.TemperatureService;
import com.quatavan.util.LogUtil;
import com.quatavan.util.TimeUtil;
import com.quatavan.wave.WaveDetectService;
import com.quatavan.wave.WaveService;
import com.quatavan.yunzx.YzxConnectionService;
import com.tencent.bugly.crashreport.CrashReport;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统级的设置
 */
public class QuatavanApplication extends Application {
    public static final String LOG_TAG = "QuatavanApplication";
    public final static String DEV_STRING = "dev";

    /**
     * Assigned at the start of onCreate; until then getInstance returns null.
     */
    private static QuatavanApplication instance;
    /**
     * Lazily filled from the "device_id" preference by getDeviceId_2; once non-blank it is
     * returned without rereading preferences.
     */
    private static String deviceId;
    /**
     * Lazily filled from "auth_key" by getAuthKey; a blank value is reread on every call.
     */
    private static String authKey;
    /**
     * Holds the last interval read by getScreenSaverInterval, in milliseconds.
     */
    private static Long screenSaverInterval;
    public static final String RANDOM_ID_SPRIT = "-";

    /**
     * ABI names the device supports, filled by loadAbis and checked by isArm64 and isArm32.
     */
    private List<String> abis = new ArrayList<String>();

    /**
     * The dialog opened by showLoading; cancelDialog closes it and resets this to null.
     */
    private ZLoadingDialog dialog;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Logs a warning but still returns null when called before onCreate, so callers that run early
     * must handle null.
     */
    public static QuatavanApplication getInstance() {
        if (instance == null) {
            Log.w("application", "application instance is null");
        }
        return instance;
    }
    private boolean isAdminBackToGround = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before initApplication because that method reaches preferences through
        // getInstance().
        instance = this;
        loadAbis();
        // 获取context
        AppManager.setmContext(instance);
        // Runs before initBugly, which reads community_code from the preferences this step may
        // write.
        initApplication();

        CrashAppHandler.getInstance().init(this);
        initBugly();

        // onCreate runs once in each process of the app, so this check keeps the heap logging and
        // the face engine and library loading to the main process.
        if (isMainProcess()) {
            LogUtil.i(LOG_TAG, "isMainProcess");
            // 设置vm堆大小
            setDalvikVmHeapSizeAndHeapGrowthLimitSize();
            // 初始化人脸引擎及人脸库
            WfFaceHelper.getInstance().initFaceSources();
            WfFaceHelper.getInstance().loadFaceLibs();
        }
        //字体图标使用
        TypefaceProvider.registerDefaultIconSets();
        // Outside the main-process check, so this start request is made from every process that
        // creates the Application.
        startService(YzxConnectionService.class);

        // Assigned last, so the local-broadcast helpers below must not run before onCreate
        // returns.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void loadAbis() {
        // API 21 and above report the full SUPPORTED_ABIS list; older devices expose only the
        // primary and secondary ABI fields.
        if (Build.VERSION.SDK_INT >= 21) {
            Collections.addAll(abis, Build.SUPPORTED_ABIS);
        } else {
            Collections.addAll(abis, Build.CPU_ABI, Build.CPU_ABI2);
        }
    }

    /**
     * Finds the entry for this pid among running processes and compares its name to
     * "com.quatavan"; returns false when the list is null or empty or no entry matches.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
        if (runningAppProcesses != null && !runningAppProcesses.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo procInfo : runningAppProcesses) {
                if (procInfo.pid == pid) {
                    LogUtil.i(LOG_TAG, "procInfo.processName: " + procInfo.processName);
                    if (procInfo.processName.equals("com.quatavan")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reloads the ABI list if it is still empty, then reports whether "arm64-v8a" is supported.
     */
    public boolean isArm64() {
        if (abis.isEmpty()) {
            loadAbis();
        }

        return abis.contains("arm64-v8a");
    }

    /**
     * The exact negation of isArm64: true whenever "arm64-v8a" is absent, whatever other ABIs are
     * listed.
     */
    public boolean isArm32() {
        if (abis.isEmpty()) {
            loadAbis();
        }

        return !abis.contains("arm64-v8a");
    }

    /**
     * Returns a constant false, so initApplication takes its else branch and initBugly never
     * returns early.
     */
    public boolean isDebug(){
        return false;
    }

    private void initApplication(){
        Log.i("Application", "init Application");

        AudioManager.getInstance().initConfig();

        // The debug branch overwrites all connection settings, credentials, the device id and the
        // admin card set on every start.
        if(isDebug()){
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("api_url", getString(R.string.dev_community_api_url));
            editor.putString("control_api_url", getString(R.string.dev_ctl_api_url));
            editor.putString("auth_id", getString(R.string.dev_auth_id));
            editor.putString("auth_key", getString(R.string.dev_auth_key));
            editor.putString("device_id", getString(R.string.dev_device_id));
            editor.putString("community_code", getString(R.string.community_code));
            editor.putString("api_url_template", getString(R.string.api_url_template));
            editor.putInt("version_code", getResources().getInteger(R.integer.version_code));
            editor.commit();

            SharedPreferences adminCardSP = getSharedPreferences("admin_card", MODE_PRIVATE);
            SharedPreferences.Editor adminCardEditor = adminCardSP.edit();
            String[] admin_card = this.getResources().getStringArray(R.array.dev_admin_cards);
            Set<String> admin_cards = new HashSet<String>();
            for (String admin : admin_card) {
                admin_cards.add(admin);
            }
            adminCardEditor.putStringSet("admin_card_ids", admin_cards);
            adminCardEditor.commit();
        }else{
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Settings are rewritten only when the resource version_code exceeds the stored one (0
            // when unset). For example, resource 5 over stored 4 rewrites the values and stores 5,
            // and the next start skips because 5 > 5 is false. auth_key and device_id are never
            // touched here.
            if(getResources().getInteger(R.integer.version_code) > sp.getInt("version_code", 0)){
                editor.putString("api_url", getString(R.string.dev_community_api_url));
                editor.putString("control_api_url", getString(R.string.dev_ctl_api_url));
                editor.putString("community_code", getString(R.string.community_code));
                editor.putString("api_url_template", getString(R.string.api_url_template));
                editor.putInt("version_code", getResources().getInteger(R.integer.version_code));
                editor.commit();
            }
        }
    }

    /**
     * Joins the last six characters of the device id, "-", and the current time in milliseconds,
     * for example "345678-" followed by the millis for the id "DEV0012345678".
     */
    public String getDeviceUUID(){
        return  new StringBuffer().append(getInstance().getHiddenDeviceId()).append(RANDOM_ID_SPRIT).append(TimeUtil.currentTimeMillis()).toString();
    }

    /**
     * Returns the cache when non-blank; otherwise it caches the preference only if non-blank. It
     * can return null when no usable device_id is stored.
     */
    public String getDeviceId_2(){
        if(!StringUtils.isBlank(deviceId)){
            return deviceId;
        }else{
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", MODE_PRIVATE);
            if(sp.contains("device_id")){
                if(!StringUtils.isBlank(sp.getString("device_id",""))){
                    deviceId = sp.getString("device_id","");
                }
            }
            return deviceId;
        }
    }

    /**
     * Keeps the last six characters: "ABCDEFGH" gives "CDEFGH", and ids of six characters or fewer
     * come back whole. It returns "" when the id is missing or blank, or when any exception is
     * swallowed.
     */
    public String getHiddenDeviceId(){
        String hiddenDeviceId = "";
        try{
            String cleanDeviceId = getDeviceId_2();
            if(!StringUtils.isBlank(cleanDeviceId) && !StringUtils.isEmpty(cleanDeviceId)){
                if(cleanDeviceId.length() <= 6){
                    hiddenDeviceId = cleanDeviceId;
                }else{
                    hiddenDeviceId = cleanDeviceId.substring(cleanDeviceId.length()-6,cleanDeviceId.length());
                }
            }
        }catch(Exception e){

        }
        return hiddenDeviceId;
    }

    /**
     * Ids of 16 characters or fewer come back whole; longer ones lose 8 characters at each end. A
     * 32-character id yields 16 characters, and a 20-character id yields 4 (indices 8 to 11).
     */
    public String getDeviceId16(){
        String hiddenDeviceId = "";
        try{
            String cleanDeviceId = getDeviceId_2();
            if(!StringUtils.isBlank(cleanDeviceId) && !StringUtils.isEmpty(cleanDeviceId)){
                if(cleanDeviceId.length()<=16){
                    hiddenDeviceId = cleanDeviceId;
                }else{
                    hiddenDeviceId = cleanDeviceId.substring(8,cleanDeviceId.length()-8);
                }
            }
        }catch(Exception e){

        }
        return hiddenDeviceId;
    }

    /**
     * Falls back to preferences whenever the cache is blank. With no stored key it caches "" and
     * reads preferences again on the next call.
     */
    public String getAuthKey(){
        if(!StringUtils.isBlank(authKey)){
            return authKey;
        }else{
            SharedPreferences sp = QuatavanApplication.getInstance().getSharedPreferences("quatavan_conf", MODE_PRIVATE);
            authKey = sp.getString("auth_key","");
            return authKey;
        }
    }

    /**
     * 取设备ID前16位，按4-4-4-4用"-"分隔
     */
    private String dealDeviceId(String deviceId){
        int start=0, end=4, splitCount = 4;
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<splitCount; i++){
            if(i>0){
                sb.append("-");
            }
            sb.append(deviceId.substring(start, end));
            start=end;
            end+=4;
        }
        return sb.toString();
    }

    /**
     * Returns null when the package lookup throws.
     */
    public String getVersion() {
        String version = null;

        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (Exception e) {
        }

        return version;
    }

    /**
     * Starts the app's background services in this order. RebootService and NFCService get
     * explicit start actions, and the call ends by asking CommunityManager to start its offline
     * data download services.
     */
    public void startServices(){
        startService(ScreenSaverUpdateService.class);
        startService(AppService.class);
        startService(GuardService.class);
        startService(PasswordService.class);
        startService(UserFaceService.class);
        startService(WaveService.class);
        startService(WaveDetectService.class);
        startService(FaceDetectService.class);
        startService(SystemService.class);
        startService(CameraService.class);
        startService(SystemTimeService.class);
        startService(SettingService.class);
        startService(CommunityStateService.class);
        startService(SwitchService.class);
        startService(EntranceService.class);
        startService(WatchDogService.class);
        startService(LogcatService.class);
        startService(QrCodeService.class);
        startService(JkmQrCodeService.class);
        startService(RebootService.class, "QUATAVAN_REBOOT_SERVICE_START_ACTION");
        startService(CommunityService.class);
        startService(ScreenSaverService.class);
        startService(AudioUpdateService.class);
        startService(AppUpdateService.class);
        startService(ConfigDeviceRelatedService.class);
        startService(LogService.class);
        startService(WsMessageService.class);
        startService(WsService.class);
        startService(MQTTSystemService.class);
        startService(DoorService.class);
        startService(TemperatureService.class);
        startService(ElevatorService.class);
        startService(AdService.class);
        startService(OpenRewardService.class);
        startService(NFCService.class, NFCService.START_NFCModule_ACTION);
        startService(BToothService.class);
        startService(BToothMacUpLoadService.class);
        CommunityManager.getInstance().startOfflineDataDownServices();
    }

    public void startWaveDetectService(){
        startService(WaveDetectService.class);
    }

    public void startMqttService(){
        LogUtil.i(LOG_TAG, "start mqtt service");
        startService(new Intent(this, MQTTService.class));
    }

    public void stopMqttService(){
        LogUtil.i(LOG_TAG, "stop mqtt service");
        stopService(new Intent(this, MQTTService.class));
    }

    /**
     * Sends NFCService the "stopNFCModule" action, then relaunches this package's launch activity
     * with CLEAR_TOP; the process itself keeps running.
     */
    public void restartApplication() {

        startService(NFCService.class, Intent.FLAG_ACTIVITY_NEW_TASK, "stopNFCModule");

        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Launches the "cn.quatavan.guard" package only when it has a launch intent, so nothing
     * happens when that package is absent.
     */
    public void restartGuardApplication() {
        Intent intent = this.getPackageManager().getLaunchIntentForPackage("cn.quatavan.guard");
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Schedules the launch activity 100 ms ahead with an RTC alarm, then kills the process. The
     * alarm must be set before System.exit, because nothing after exit runs. Request code 233333
     * with FLAG_CANCEL_CURRENT replaces any pending restart intent from an earlier call.
     */
    public void seeYou() {
        LogUtil.i(LOG_TAG, "see you~");
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent restartIntent = PendingIntent.getActivity(
                this, 233333, intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // 退出程序
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(
                AlarmManager.RTC,
                TimeUtil.currentTimeMillis() + 100, restartIntent
        ); // 0.1秒钟后重启应用
        System.exit(0);
    }

    /**
     * Returns the stored interval when it exists and is positive. Otherwise it stores and returns
     * 150000 ms (150 s), so a stored 0 is replaced by 150000. On an exception it returns 150000
     * without caching or storing it.
     */
    public Long getScreenSaverInterval() {
        Long interval;
        try {
            SharedPreferences sp = getSharedPreferences("screen_saver", MODE_PRIVATE);

            if (sp.contains("screen_saver_interval") && sp.getLong("screen_saver_interval", 150000L) >0 ) {
                interval = sp.getLong("screen_saver_interval", 150000L);
            } else {
                interval = 150000L;
                sp.edit().putLong("screen_saver_interval", interval).commit();
            }
            screenSaverInterval = interval;

            return screenSaverInterval;
        } catch (Exception e) {
            return 150000L;
        }
    }

    /**
     * Builds <external storage>/<package name>/quatavan/picture and creates it if missing; the
     * result of mkdirs is not checked.
     */
    public String getImageSaveDir() {
        String filePath = Environment.getExternalStorageDirectory() + File.separator + this.getPackageName() + File.separator + "quatavan" + File.separator + "picture";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return filePath;
    }

    public String getMiniFaceImageSaveDir() {
        String filePath = Environment.getExternalStorageDirectory() + File.separator + this.getPackageName() + File.separator + "quatavan" + File.separator + "mini";
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return filePath;
    }

    /**
     * Counts directory entries without recursing. If listing throws, for example on a null list,
     * the catch logs it and returns 0.
     */
    public long getImageCount() {

        try {
            File dir = new File(getImageSaveDir());
            if (dir.isDirectory()) {
                return dir.list().length;
            }

            return 0L;
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
            return 0L;
        }
    }

    /**
     * Only broadcasts the flag under QUATAVAN_ADMIN_BACK_TO_GROUND with the extra
     * "admin_back_to_ground"; nothing is stored locally.
     */
    public void setAdminBackToGround(boolean isAdminBackToGround) {
        Log.i("QuatavanApplication:", "setAdminBackToGround 发送退出到后台广播:" + isAdminBackToGround);
        Intent intent = new Intent();
        intent.setAction(BroadcastFilterAction.QUATAVAN_ADMIN_BACK_TO_GROUND);
        intent.putExtra("admin_back_to_ground", isAdminBackToGround);
        sendBroadcast(intent);
    }

    /**
     * The overloads without a flag argument add FLAG_ACTIVITY_NEW_TASK to the service intent; the
     * int overloads use only the flag the caller passes.
     */
    public void startService(Class<?> service) {
        Intent intent = new Intent(this, service);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    public void startService(Class<?> service, int flag) {
        Intent intent = new Intent(this, service);
        intent.addFlags(flag);
        startService(intent);
    }

    public void startService(Class<?> service, int flag, String action) {
        Intent intent = new Intent(this, service);
        intent.addFlags(flag);
        intent.setAction(action);
        startService(intent);
    }

    public void startService(Class<?> service, String action) {
        Intent intent = new Intent(this, service);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        startService(intent);
    }

    public void startService(Class<?> service, String action, Bundle extras) {
        Intent intent = new Intent(this, service);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.putExtras(extras);
        startService(intent);
    }

    /**
     * Sets the action on the caller's own Intent object, so the caller sees that change
     * afterwards.
     */
    public void startService(Intent intent, String action) {
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Returns "" when no community code has been configured.
     */
    public String getCommunityCode() {
        return getSharedPreferences("quatavan_conf", MODE_PRIVATE).getString("community_code", "");
    }

    /**
     * Treats an unset state as true.
     */
    public boolean getCommunityState() {
        return getSharedPreferences("community_state", MODE_PRIVATE).getBoolean("state", true);
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim removes the trailing NUL padding, since
     * String.trim strips characters up to the space character. Returns null if reading fails.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 初始化Bugly
     */
    private void initBugly() {
        if ( isDebug() ) {
            return;
        }
        Context context = getApplicationContext();
        // 获取当前包名
        String packageName = context.getPackageName();
        // 获取当前进程名
        String processName = getProcessName(android.os.Process.myPid());
        // 设置是否为上报进程
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Reports only from the process whose name equals the package name, or when the name could
        // not be read.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

            @Override
            public Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                       String errorMessage, String errorStack) {
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                // Memory figures are converted from bytes to megabytes at crash time, for example
                // 536870912 bytes becomes "512.0".
                map.put("crashMaxMemory",""+(float)(Runtime.getRuntime().maxMemory()*1.0/(1024*1024)));
                map.put("crashTotalMemory",""+(float)(Runtime.getRuntime().totalMemory()*1.0/(1024*1024)));
                map.put("crashFreeMemory",""+(float)(Runtime.getRuntime().freeMemory()*1.0/(1024*1024)));
                return map;
            }

            // 附加到崩溃报告的额外数据
            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType,
                                                                        String errorMessage, String errorStack) {
                try {
                    return "Extra data.".getBytes("UTF-8");
                } catch (Exception e) {
                    return null;
                }
            }
        });
        // The device id may be null here when none is stored yet; the memory values below are
        // taken at startup, not at crash time.
        CrashReport.setUserId(context,getDeviceId_2());
        CrashReport.putUserData(context,"deviceId",getDeviceId_2());
        CrashReport.putUserData(context,"communityCode",getCommunityCode());
        CrashReport.putUserData(context,"maxMemory",""+(float)(Runtime.getRuntime().maxMemory()*1.0/(1024*1024)));
        CrashReport.putUserData(context,"totalMemory",""+(float)(Runtime.getRuntime().totalMemory()*1.0/(1024*1024)));
        CrashReport.putUserData(context,"freeMemory",""+(float)(Runtime.getRuntime().freeMemory()*1.0/(1024*1024)));
        // 初始化Bugly
        CrashReport.initCrashReport(context, strategy);
    }

    /**
     * Each call creates a new dialog and replaces the reference that cancelDialog uses.
     */
    public void showLoading(Context context){
        dialog = new ZLoadingDialog(context);
        dialog.setLoadingBuilder(Z_TYPE.STAR_LOADING)//设置类型
                .setLoadingColor(Color.BLACK)//颜色
                .setHintText("正在处理...")
                .show();
    }

    public void cancelDialog(){
        if(dialog!=null){
            dialog.cancel();
            dialog = null;
        }
    }

    public long getImageDirMaxSize() {
        // The 2L makes the product long arithmetic: 2147483648 bytes (2 GiB) would overflow int.
        return  2L*1024*1024*1024;
    }

    public long getMiniImageDirMaxSize() {
        // 1073741824 fits in an int and is widened to long on return.
        return 1024*1024*1024;
    }

    /**
     * 只记录建议的dalvik.vm.heapsize和dalvik.vm.heapgrowthlimit设置，不执行命令
     */
    public void setDalvikVmHeapSizeAndHeapGrowthLimitSize() {
        try {
            StringBuilder cmd = new StringBuilder("setprop dalvik.vm.heapsize 512m dalvik.vm.heapgrowthlimit 160m");
            Log.i(LOG_TAG, cmd.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, "setprop dalvik.vm.heapsize 512m", e);
        }
    }

    /**
     * Delivered only to receivers registered with this process's LocalBroadcastManager, which must
     * match the action string exactly, including its double underscore.
     */
    public void sendOpenAuthSuccessBroadCast(Bundle extras){
        LogUtil.d(this.getClass().toString(),"openSuccessBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(extras);
        intent.setAction("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public void sendOpenAuthFailureBroadCast(Bundle extras){
        LogUtil.d(this.getClass().toString(),"openFailureBroadCast:");
        Intent intent = new Intent();
        intent.putExtras(extras);
        intent.setAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public LocalBroadcastManager getLocalBroadcastManager(){
        return this.localBroadcastManager;
    }

    public void sendLocalBroadcast(Intent intent){
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public void sendLocalBroadcastWithAction(final String action){
        Intent intent = new Intent();
        intent.setAction(action);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /** 更新最近一次软件版本检测时间 **/
    public void updateAppUpdateCheckTime(long currentTime){
        SharedPreferences sp_info = getSharedPreferences("app_info", MODE_PRIVATE);
        Long updateCheckTime = sp_info.getLong("updateCheckTime", 0);
        if(!updateCheckTime.equals(currentTime)){
            SharedPreferences.Editor sp_info_editor = sp_info.edit();
            sp_info_editor.putLong("updateCheckTime", currentTime);
            sp_info_editor.commit();
        }
    }
    /** 获取最近一次软件版本检测时间 **/
    public long getAppUpdateCheckTime(){
        SharedPreferences sp_info = getSharedPreferences("app_info", MODE_PRIVATE);
        Long updateCheckTime = sp_info.getLong("updateCheckTime", 0);
        return updateCheckTime;
    }

    /**
     * Does not restart anything itself; it broadcasts restart=true under the face-detect operation
     * action for a receiver to act on.
     */
    public void restartApplicationAtIdle() {
        LogUtil.d(LOG_TAG, "restartApplicationAtIdle");
        Intent intent = new Intent();
        intent.putExtra("restart", true);
        intent.setAction(BroadcastFilterAction.QUATAVAN_FRAGMENT_FACE_DETECT_OPERATION);
        sendBroadcast(intent);
    }

    /** 获取IMEI **/
    public String getIMEI(){
        String imei = getImei(0);
        return imei;
    }

    /** 获取IMEI **/
    public String getImei(int slotId){
        if(slotId != 0 && slotId != 1) return null;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return tm.getDeviceId(slotId);
        }else{
            if(slotId == 0) return tm.getDeviceId();
            else return ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
    }

    /**
     * True only when both the community code and the device id are non-blank; isNotBlank already
     * implies isNotEmpty.
     */
    public boolean isActive() {
        return  StringUtils.isNotEmpty(getCommunityCode()) && StringUtils.isNotBlank(getCommunityCode())
                && StringUtils.isNotEmpty(getDeviceId_2())&& StringUtils.isNotBlank(getDeviceId_2()) ;
    }

}
