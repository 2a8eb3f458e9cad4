/*
 * Long-lived service that listens for five reboot-related local broadcast actions and passes each
 * to the matching RebootManager method. The broadcasts come from RebootManager's settings writes
 * and from its scheduled task, so settings changes, enable and disable, and the scheduled reboot
 * all flow through onHandleIntent. Destroying the service stops the cron job.
 */
package com.quatavan.reboot;

import android.content.Intent;
import android.util.Log;

import com.quatavan.service.support.BaseService;

public class RebootService extends BaseService {

    public static final String TAG = "RebootService";

    public RebootService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "门禁机重启服务初始化成功");
        listenLocalBroadcast("QUATAVAN_REBOOT_SERVICE_START_ACTION");
        listenLocalBroadcast("QUATAVAN_REBOOT_SERVICE_SET_ACTION");
        listenLocalBroadcast("QUATAVAN_REBOOT_ENABLE_ACTION");
        listenLocalBroadcast("QUATAVAN_REBOOT_DISABLE_ACTION");
        listenLocalBroadcast("QUATAVAN_REBOOT_ACTION");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping here prevents the scheduler from broadcasting a reboot after the service is
        // gone.
        RebootManager.getInstance().stopCronJob();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an action are ignored, and actions without a case fall through the
        // switch doing nothing.
        if(intent.getAction() == null)return;
        Log.i(TAG,"重启服务接受到指令:"+intent.getAction());
        switch (intent.getAction()){
            case  "QUATAVAN_REBOOT_SERVICE_START_ACTION":
                RebootManager.getInstance().startCronJob();
                break;
            case  "QUATAVAN_REBOOT_SERVICE_SET_ACTION":
                RebootManager.getInstance().setCronJob();
                break;
            // The reboot is done here rather than in the scheduled task, which only sends this
            // broadcast.
            case  "QUATAVAN_REBOOT_ACTION":
                RebootManager.getInstance().reboot();
                break;
            case "QUATAVAN_REBOOT_ENABLE_ACTION":
                RebootManager.getInstance().enableCronJob();
                break;
            case "QUATAVAN_REBOOT_DISABLE_ACTION":
                RebootManager.getInstance().disableCronJob();
                break;
        }
    }

}
