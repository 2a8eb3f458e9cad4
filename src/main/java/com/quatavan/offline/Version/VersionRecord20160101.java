/*
 * Upgrade step with code 20160101 that makes no data changes: on its first run it logs its message
 * and stores a version record, and later runs log and return true.
 */
package com.quatavan.offline.Version;

import com.quatavan.util.LogUtil;

import java.sql.SQLException;

/**
 * - 测试升级
 */

public class VersionRecord20160101 extends Version {

    public static final int VersionCode = 20160101;
    public static final String Message ="测试升级";
    public static final String TAG = VersionRecord20160101.class.getSimpleName();

    public VersionRecord20160101() {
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
            // An SQLException here is logged, not rethrown, so the step stays unrecorded and runs
            // again.
            saveVersionRecord();
        }catch (SQLException e){
            LogUtil.e(TAG,e);
        }
        return false;
    }


}
