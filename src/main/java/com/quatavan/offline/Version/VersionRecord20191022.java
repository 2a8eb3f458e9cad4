/*
 * Upgrade step with code 20191022 that clears locally stored key data through OfflineManager once,
 * then records itself, so later runs skip the clearing and return true.
 */
package com.quatavan.offline.Version;

import com.quatavan.db.OfflineManager;
import com.quatavan.util.LogUtil;

import java.sql.SQLException;

/**
 * - 重新下载离线钥匙
 */

public class VersionRecord20191022 extends Version {

    public static final int VersionCode = 20191022;
    public static final String Message ="重新下载离线钥匙";
    public static final String TAG = VersionRecord20191022.class.getSimpleName();

    public VersionRecord20191022() {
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
            // The clearing happens before the record is saved; if saving throws SQLException, no
            // record exists, so the next update() clears again.
            offlineManager.cleanLocalKeyData();

            saveVersionRecord();
        }catch (SQLException e){
            LogUtil.e(TAG,e);
        }
        return false;
    }


}
