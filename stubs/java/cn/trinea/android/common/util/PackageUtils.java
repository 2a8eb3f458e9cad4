// Stand-in for PackageUtils of the trinea android-common library (not served by any registry):
// silent install through "pm install -r" as root; only the member the app calls.
package cn.trinea.android.common.util;

import android.content.Context;

public class PackageUtils {

    /**
     * Installs (or replaces) the APK at filePath by running "pm install -r" as root. True when the
     * command exits 0 and pm reports Success.
     */
    public static boolean installSilent(Context context, String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return false;
        }
        String command = "pm install -r '" + filePath + "'";
        ShellUtils.CommandResult result = ShellUtils.execCommand(command, true);
        return result.result == 0 && result.successMsg != null && result.successMsg.contains("Success");
    }
}
