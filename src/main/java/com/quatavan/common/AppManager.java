/*
 * Static helpers that launch the app's screens and call services through explicit Intents, plus a
 * process-wide holder for a Context that setmContext stores and getmContext returns. The activity
 * launchers that add FLAG_ACTIVITY_NEW_TASK can be called from a non-Activity Context. The
 * launchers that also add FLAG_ACTIVITY_CLEAR_TASK clear the existing task first. The face-capture
 * launcher returns without launching when WfFaceHelper reports face disabled or FaceStore reports
 * an enrollment in progress. Each call-service start method sends the caller's Bundle under
 * start_params, and each stop method puts it under stop_params, for its own service class.
 */
package com.quatavan.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quatavan.face.WfFaceHelper;
import com.quatavan.ui.CodeScanNewSetupActivity;
import com.quatavan.ui.PreferenceActivity;
import com.quatavan.ui.PreferenceSetApiActivity;
import com.quatavan.ui.call.MiniHouseVideoCallService;
import com.quatavan.ui.call.MiniPhoneVideoCallService;
import com.quatavan.ui.call.MiniPropertyVideoCallService;
import com.quatavan.ui.face.FaceActivity;
import com.quatavan.ui.face.FaceStore;
import com.quatavan.util.LogUtil;

public class AppManager {
    /**
     * PREFIX is final, but pkgName only starts out equal to it: it is a mutable static, so any
     * code can overwrite it at runtime.
     */
    public static final String         PREFIX = "com.quatavan.app";
    public static        String        pkgName = PREFIX;

    /**
     * Holds the Context most recently passed to setmContext and stays null until then, so
     * getmContext returns null before the first set.
     */
    private static Context mContext;

    public static Context getmContext() {
        return mContext;
    }

    public static void setmContext(Context context) {
        mContext = context;
    }

    /**
     * 进入系统设置页面
     * @param context
     */
    public static void startSettingsActivity(Context context) {
        // Unlike startPreferenceActivity, this adds no FLAG_ACTIVITY_NEW_TASK, so the context
        // passed in must be one that can start an activity into its own task, such as an Activity.
        Intent intent = new Intent(context, PreferenceActivity.class);
        context.startActivity(intent);
    }

    /**
     * 启动配置页面，初始化配置
     * @param context
     */
    public static void startPreferenceActivity(Context context) {
        Intent intent = new Intent(context, PreferenceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 二维码设置设备号，返回配置页面
     * @param context
     */
    public static void startPreferenceActivity(Context context, String techId) {
        Intent intent = new Intent(context, PreferenceActivity.class);
        // The scanned device number reaches PreferenceActivity only through this techId extra.
        intent.putExtra("techId", techId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 进入人脸采集页面
     * @param context
     */
    public static void startFaceActivity(Context context, String accountId, String faceCode, String username) {
        WfFaceHelper helper = WfFaceHelper.getInstance();
        // Checked first: when face is disabled, the method logs and returns before consulting
        // FaceStore.
        if (!helper.isEnabled()) {
            LogUtil.i("人脸未开启, 进入采集页失败");
            return;
        }

        LogUtil.d("FaceStore.getInstance().isEnrolling(): " + FaceStore.getInstance().isEnrolling());
        // While an enrollment is already running, the call returns silently instead of opening a
        // second capture screen.
        if (FaceStore.getInstance().isEnrolling()) {
            return;
        }
        
        Intent intent = new Intent(context, FaceActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("username", username);
        intent.putExtra("faceCode", faceCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startPreferenceApiActivity(Context context) {
        Intent intent = new Intent(context, PreferenceSetApiActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startUnConfigPreferenceApiActivity(Context context) {
        Intent intent = new Intent(context, PreferenceSetApiActivity.class);
        // CLEAR_TASK combined with NEW_TASK finishes the activities in the target task before the
        // API setup screen opens, so Back cannot return to them. startPreferenceApiActivity leaves
        // them in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startCodeScanNewSetupActivity(Context context) {
        Intent intent = new Intent(context, CodeScanNewSetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    //启动手机视频通话服务
    public static void startMiniPhoneVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniPhoneVideoCallService.class);
        // The whole caller Bundle travels as the single start_params extra, so the service has to
        // unwrap it from there rather than read top-level extras.
        intent.putExtra("start_params", bundle);
        context.startService(intent);
    }

    //终止手机视频通话服务
    public static void stopMiniPhoneVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniPhoneVideoCallService.class);
        intent.putExtra("stop_params", bundle);
        // The Intent names MiniPhoneVideoCallService by class, which is how stopService finds the
        // running instance to stop.
        context.stopService(intent);
    }

    //启动房间视频通话服务
    public static void startMiniHouseVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniHouseVideoCallService.class);
        intent.putExtra("start_params", bundle);
        context.startService(intent);
    }

    //终止房间视频通话服务
    public static void stopMiniHouseVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniHouseVideoCallService.class);
        intent.putExtra("stop_params", bundle);
        context.stopService(intent);
    }

    //启动物业视频通话服务
    public static void startMiniPropertyVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniPropertyVideoCallService.class);
        intent.putExtra("start_params",bundle);
        context.startService(intent);
    }

    //关闭物业视频通话服务
    public static void stopMiniPropertyVideoCallService(Context context, Bundle bundle){
        Intent intent = new Intent(context, MiniPropertyVideoCallService.class);
        intent.putExtra("stop_params",bundle);
        context.stopService(intent);
    }
}
