// Stand-in for PackageUtils of the trinea android-common library (not served by any registry):
// the silent install ("pm install -r" as root) is the board's; here it is logged and no shell runs
// on the host. Only the member the app calls.
package cn.trinea.android.common.util;

import android.content.Context;
import android.util.Log;

public class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * Logs the "pm install -r" the board would run for the APK at filePath. False: nothing is
     * installed here.
     */
    public static boolean installSilent(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        Log.i(TAG, "pm install -r " + filePath + " (the board's silent install; not run on this host)");
        return false;
    }
}
