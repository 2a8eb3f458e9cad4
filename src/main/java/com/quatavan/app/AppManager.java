/*
 * Checks and prepares where this app lives on the device. It looks for a directory under
 * /system/priv-app whose name starts with this app's package name, and it holds path constants
 * plus a routine that builds a shell command to move the app's directory into that system
 * location.
 */
package com.quatavan.app;

import android.util.Log;

import com.quatavan.common.QuatavanApplication;

import java.io.File;

public class AppManager {
    public static final String TAG = "AppService";
    /**
     * Read once when the class loads, so the application instance must already exist the first
     * time this class is touched.
     */
    private static final String preStringPackageName = QuatavanApplication.getInstance().getPackageName();
    private static String sourceDir;
    private static final String preStringUserAppLocation = "/data/app/";
    private static final String preStringSystemAppLocation = "/system/priv-app/";

    private static final String subPreStringSystemAppLocation = "/system/priv-app";

    public static void transform2SystemApp() {
        boolean transferSystemApp = false;
        // In debug builds the method ends before anything is logged.
        if (QuatavanApplication.getInstance().isDebug()) {
            return;
        }
        Log.i(TAG, "transferSystemApp: " + transferSystemApp);
    }

    private static void mv2SystemAppDir() {
        try {
            int dirIndex = sourceDir.lastIndexOf("/");
            String apkDir = sourceDir.substring(0, dirIndex);//去掉apk文件名

            Log.i(TAG, apkDir);
            // Takes the text from the first "com" up to the last slash; for a source dir of
            // /data/app/com.x-1/base.apk this yields com.x-1.
            int startIndex = sourceDir.indexOf("com");
            int lastIndex = sourceDir.lastIndexOf("/");
            String apkDirName = sourceDir.substring(startIndex, lastIndex);
            Log.i(TAG, "apkDirName: " + apkDirName);

            String cmd = "mv " + apkDir + " "+ preStringSystemAppLocation;
            cmd += "; am restart";
            Log.i(TAG, "cmd: " + cmd);
        } catch (Exception e) {
            Log.e(TAG, "mv2SystemDir - " + e.getMessage());
        }
    }


    public static boolean isExistSystemApp() {
        File systemAppPrivDir = new File("/system/priv-app");
        File[] privDirs = systemAppPrivDir.listFiles();
        for (int i = 0; i < privDirs.length; i++) {
            if (privDirs[i].isDirectory()) {
                if (privDirs[i].getName().startsWith(preStringPackageName)) {
                    Log.i(TAG, "已经存在于系统应用: " + privDirs[i].getName());
                    return true;
                }
            }
        }
        return false;
    }

}
