/*
 * Device helpers that check whether a named service is running or a package is installed, and kill
 * the mediaserver process through a root shell. The kill path runs from
 * runSmdtSuRestartCameraShellCommand to getMediaServerPid to ps. Each of these catches its own
 * exceptions, so any failure along the way yields an empty pid and no kill. The two private
 * builders only compose kill pipelines as strings and log them.
 */
package com.quatavan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.trinea.android.common.util.ShellUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ServiceUtils {
    public static final String LOG_TAG = "ServiceUtils";

    /**
     * 判断sevice是否在运行
     * @param mContext
     * @param ServiceName
     * @return
     */
    public static boolean isServiceRunning(Context mContext,
                                           String ServiceName) {
        // A null context is reported as running.
        if (mContext == null) {
            return true;
        }
        if (!"".equals(ServiceName) && ServiceName != null) {
            ActivityManager myManager = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningService = myManager
                    .getRunningServices(30);
            if (runningService != null && !runningService.isEmpty()) {
                for (int i = 0; i < runningService.size(); i++) {
                    // The match is on the exact class name, so ServiceName must be fully
                    // qualified.
                    if (runningService.get(i).service.getClassName()
                            .toString().equals(ServiceName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packagename){
        PackageInfo packageInfo;
        try {
            // NameNotFoundException is the only failure treated as "not installed".
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if(packageInfo ==null){
            return false;
        }else{
            return true;
        }
    }

    public static boolean runSmdtSuRestartCameraShellCommand() {
        LogUtil.i(LOG_TAG, "runSmdtSuRestartCameraShellCommand");
        try{
            try {
                String pid = getMediaServerPid();
                LogUtil.i(LOG_TAG, "ps | grep mediaserver");
                LogUtil.i(LOG_TAG, "media pid: " + pid);
                if (!StringUtils.isBlank(pid) && !StringUtils.isEmpty(pid)) {
                    // A non-numeric pid makes valueOf throw, which the catch below logs, and no
                    // kill is sent.
                    int pidInt = Integer.valueOf(pid);
                    if (pidInt > 0) {
                        String command = "kill " + pidInt;
                        LogUtil.i(LOG_TAG, command);
                        // The second argument true runs the kill through a root shell.
                        ShellUtils.execCommand(command, true);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e);
            }
        }catch (Throwable throwable){

        }
        // Returns true in every case, including when no pid was found or the kill failed.
        return true;
    }

    public static String getMediaServerPid(){
        String pid = "";
        try{
            String msg = ps();
            LogUtil.i(LOG_TAG, "ps result: " + msg);
            // An empty result from ps, including the failure case where it stays "", gives an
            // empty pid.
            if(StringUtils.isEmpty(msg) || StringUtils.isBlank(msg)){
                return pid;
            }
            if(!StringUtils.contains(msg, "mediaserver")){
                return pid;
            }
            String[] arr = StringUtils.split(msg, "\\\\s+ ");
            if(arr == null || arr.length < 2){
                return pid;
            }
            // The second token of the split output is taken as the pid.
            pid = arr[1];
            LogUtil.i(LOG_TAG, "pid: " + pid);
        }
        catch (Exception ex){
            LogUtil.e(LOG_TAG, ex);
        }
        return pid;
    }

    public static String ps(){
        String msg = "";
        try{
            String command = "ps | grep mediaserver";
            ShellUtils.CommandResult result = ShellUtils.execCommand(command, true);
            // successMsg is the command's standard output; a null or empty value is caught by the
            // isEmpty check in getMediaServerPid.
            msg = result.successMsg;
        }
        catch (Exception ex){
            LogUtil.e(LOG_TAG, ex);
        }
        return msg;
    }

    /**
     * 生成kill程序的命令
     *
     * @param _user     运行程序的用户
     * @param _fileName 程序文件名称
     * @return 生成的命令行
     */
    private static String createKillCommandForSystemBin(final String _user,
                                                       final String _fileName) {
        // Matches ps lines whose user starts the line and whose command ends in
        // /system/bin/_fileName, squeezes spaces, and cuts field 2 as the pid to kill; e.g. user
        // "media" with file "mediaserver".
        String r = "kill $(ps|grep ^"+_user+".*[/]system[/]bin[/]"+_fileName+"$|tr -s ' '|cut -d ' ' -f2);";
        LogUtil.i(LOG_TAG, "run kill camera service cmd: " + r);
        return r;
    }

    /**
     * 生成kill程序的命令
     *
     * @param _fileName 程序文件名称
     * @return 生成的命令行
     */
    private static String createKillCommandForSystemBin2(final String _fileName) {
        // Kills every process whose ps line contains _fileName anywhere, taking column 2 as the
        // pid through awk.
        String r = "ps | grep "+_fileName+" | awk '{print $2}' | xargs kill;";
        LogUtil.i(LOG_TAG, "run kill camera service cmd: " + r);
        return r;
    }
}
