/*
 * Upgrade step with code 20191025 that clears locally stored house data through OfflineManager
 * once and then records itself, so later calls return true without clearing again.
 */
package com.quatavan.offline.Version;

import com.quatavan.db.OfflineManager;
import com.quatavan.util.LogUtil;

import java.sql.SQLException;

/**
 * - 重新下载离线房屋数据
 */

public class VersionRecord20191025 extends Version {

    public static final int VersionCode = 20191025;
    public static final String Message ="重新下载离线房屋数据";
    public static final String TAG = VersionRecord20191025.class.getSimpleName();

    public VersionRecord20191025() {
        super(VersionCode,Message);
    }

    @Override
    public boolean update() {
        try{
            if(isUpdated()){
                LogUtil.i(TAG, "already updated");
                return true;
            }
            LogUtil.i(TAG,getMessage());
            OfflineManager offlineManager = OfflineManager.getInstance();
            // This runs before saveVersionRecord(); an SQLException from the save leaves no
            // record, so the next update() repeats the clear.
            offlineManager.clearLocalHouseData();
            saveVersionRecord();
        }catch (SQLException e){
            LogUtil.e(TAG,e);
        }
        return false;
    }


}
