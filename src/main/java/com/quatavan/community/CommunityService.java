/*
 * Background service that turns two broadcast actions into CommunityManager calls: clearing old
 * local data, or unbinding from the community. It registers for both actions in onCreate and
 * dispatches them in onHandleIntent.
 */
package com.quatavan.community;

import android.content.Intent;
import android.util.Log;

import com.quatavan.service.support.BaseService;

public class CommunityService extends BaseService {

    public static final String TAG = "CommunityService";
    private CommunityManager communityManager;

    public CommunityService() {
        super("CommunityService");
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "小区服务初始化成功!");
        super.onCreate();

        communityManager = CommunityManager.getInstance();

        // These two registrations match the only two actions handled in onHandleIntent.
        listenGlobalBroadcast("QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA");
        listenGlobalBroadcast("QUATAVAN_COMMUNITY_UNBINDING");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Intents without an action are dropped before logging.
        if (intent.getAction() == null) {
            return;
        }

        Log.i(TAG, "小区服务接受到指令:" + intent.getAction());

        switch (intent.getAction()) {
            case "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA":
                // Failures while clearing are caught and logged, so one bad step does not crash
                // the service. unbinding is called without this guard.
                try {
                    communityManager.clearOlderData();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
                break;

            case "QUATAVAN_COMMUNITY_UNBINDING":
                communityManager.unbinding();
                break;
        }

    }

}
