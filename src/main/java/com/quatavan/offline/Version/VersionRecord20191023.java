/*
 * Upgrade step with code 20191023 that changes no data here: it logs its message and stores a
 * version record the first time, after which update() returns true without acting.
 */
package com.quatavan.offline.Version;

import com.quatavan.util.LogUtil;

import java.sql.SQLException;

/**
 * - 重新下载工程人员数据
 */

public class VersionRecord20191023 extends Version {

    public static final int VersionCode = 20191023;
    public static final String Message ="重新下载离线工程人员数据";
    public static final String TAG = VersionRecord20191023.class.getSimpleName();

    public VersionRecord20191023() {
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
            // A failed save is only logged, so update() returns false and the step stays
            // unapplied.
            saveVersionRecord();
        }catch (SQLException e){
            LogUtil.e(TAG,e);
        }
        return false;
    }


}
