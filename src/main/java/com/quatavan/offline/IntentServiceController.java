/*
 * Lazily created singleton that sends the offline clean action as a local broadcast, which is the
 * action DownloadOfflineDataIntentServiceV2 registers for to clean data and force a re-download.
 */
package com.quatavan.offline;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.common.QuatavanApplication;

public class IntentServiceController {

    private IntentServiceController() {
    }

    private static volatile IntentServiceController instance;
    private static LocalBroadcastManager localBroadcastManager;

    public static IntentServiceController getInstance() {
        if (instance == null) {
            // Double-checked locking: the manager is assigned before the volatile instance write,
            // so any thread that sees the instance also sees the manager.
            synchronized (IntentServiceController.class) {
                if (instance == null) {
                    localBroadcastManager = LocalBroadcastManager.getInstance(QuatavanApplication.getInstance());
                    instance = new IntentServiceController();
                }
            }
        }
        return instance;
    }

    public void sendOfflineServiceCleanFaceDataAction() {
        Intent cleanFaceDataIntent = new Intent();
        cleanFaceDataIntent.setAction(DownloadOfflineDataIntentServiceV2.OFFLINE_CLEAN_DATE_ACTION);
        localBroadcastManager.sendBroadcast(cleanFaceDataIntent);
    }
}
