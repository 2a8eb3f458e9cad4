/*
 * Collects device and app facts. getVersion reads the kernel version from the first line of
 * /proc/version and adds the Android release, model and display values from Build. The package
 * helpers all go through getPackageInfo, using either a passed Context or the application Context
 * stored when the class loads.
 */
package com.quatavan.common.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class EquipmentInfo {

	/**
	 * Captured once, when the class is first loaded, from QuatavanApplication.getInstance(). Every
	 * static helper here uses it.
	 */
	static Context mContext;
	static {
		// This runs at class load, so QuatavanApplication.getInstance() must already return the
		// application by then, or mContext is left null.
		mContext = QuatavanApplication.getInstance();
	}

	/* Get the operating system version */
	public static String[] getVersion() {
		String[] str = { "null", "null", "null", "null" };
		
		String str1 = "/proc/version";
		String str2 = "";
		String[] arrayOfString;
		
		
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			str2 = localBufferedReader.readLine();
			arrayOfString = str2.split("\\s+");
			// Takes the third whitespace-separated token, so a line starting "Linux version 4.9.0"
			// yields "4.9.0". On a read error, slot 0 keeps "null".
			str[0] = arrayOfString[2]; /* Kernel version */
			localBufferedReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();					
		} catch (IOException e) {
			e.printStackTrace();					
		}
		
		str[1] = Build.VERSION.RELEASE;
		str[2] = Build.MODEL;
		str[3] = Build.DISPLAY;
		
		return str;
	}

	/* Get start time */
	private String getTimes() {
		
		long ut = SystemClock.elapsedRealtime() / 1000;
		if (ut == 0) {
			ut = 1;
		}
		// Turns uptime in whole seconds into hours and leftover minutes: 7500 s gives h = 2 and m
		// = 125 % 60 = 5.
		int m = (int) ((ut / 60) % 60);
		int h = (int) (ut / 3600);
		return h + " " + mContext.getString(R.string.info_times_hour) + m + " "
				+ mContext.getString(R.string.info_times_minute);
	}

	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}
	
	public static int getVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

			return pi;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is null when the lookup threw, so getVersionName, getVersionCode, getSourceDir and
		// getPackageName would then throw NullPointerException.
		return pi;
	}

	// 获取当前 apk 安装路径
	public static String getSourceDir() {
		return getPackageInfo(mContext).applicationInfo.sourceDir;
	}

	// 获取当前 包名
	public static String getPackageName() {
		return getPackageInfo(mContext).packageName;
	}

	// 获取当前 MainActivity
	public static String getMainActivity() {
		PackageManager pm = mContext.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(getPackageName());
		// Needs a launch intent for this package; the result has the form package/fully-qualified
		// class name.
		ComponentName cn = intent.getComponent();
		String mainAct = cn.getPackageName() + "/" + cn.getClassName();
		return mainAct;
	}

}
