/*
 * Configures crash logging to keep files in a crashLog folder on external storage with a count
 * limit of 10. For the upload step it only logs the folder and file paths. A single instance is
 * created on the first getInstance call and shared through a public static field.
 */
package com.quatavan.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CrashAppHandler extends CrashAppLog {

    private static final String TAG = "CrashAppHandler";

    private CrashAppHandler() {
    }

    public static CrashAppHandler mCrashAppHandler;

    public static CrashAppHandler getInstance() {
        if (mCrashAppHandler == null) {
            mCrashAppHandler = new CrashAppHandler();
        }
        return mCrashAppHandler;
    }

    @Override
    public void initParams(CrashAppLog crashAppLog) {
        // A null argument is ignored; the settings go to the passed object, which need not be this
        // one.
        if (crashAppLog != null) {
            crashAppLog.setCAHCE_CRASH_LOG(
                    Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "crashLog");
            Log.i(TAG, "crashLog save path: "
                    + Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "crashLog");
            crashAppLog.setLIMIT_LOG_COUNT(10);
        }

    }

    @Override
    public void sendCrashLogToServer(File crashLogCacheDir, File crashLog) {
        Log.i(TAG, "文件夹:" + crashLogCacheDir.getAbsolutePath() + " - " + crashLog.getAbsolutePath());
    }


}
