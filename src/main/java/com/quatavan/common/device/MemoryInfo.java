/*
 * Reports RAM figures. The static methods use ActivityManager on API 16 and above, which gives
 * bytes. Otherwise they read /proc/meminfo through FileValueParse, which gives the number as
 * printed there (kilobytes), or -1 on failure. The instance getTotalMemory reads the MemTotal line
 * itself and returns its number as text, or null if that line is absent. getMemoryUsage combines
 * the static total and available values into a percentage.
 */
package com.quatavan.common.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.quatavan.common.QuatavanApplication;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public class MemoryInfo {
	
	public static final int DEVICEINFO_UNKNOWN = -1;
	Context mContext;
	

	public MemoryInfo(){
		mContext = QuatavanApplication.getInstance();
	}
	
    // Get total device memory (real physical memory)
    public static long getTotalMemory(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			//this works only from android 4.1.1 (api 16)
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			return mi.totalMem;
		} else {
			long total = DEVICEINFO_UNKNOWN;
			try {
				FileInputStream stream = new FileInputStream("/proc/meminfo");
				try {
					total = FileValueParse.parseFileForValue("MemTotal", stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				// Ignore any exceptions and fall through to return unknown value
			}
			return total;
		}
    }
	
	/**
	 * @return total RAM
	 */
	public String getTotalMemory() {
        String str1 = "/proc/meminfo";
        String str2 = "";
        try {
            FileReader fr = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            try {

			str2 = localBufferedReader.readLine();
			while (str2 != null) {
				if (str2.startsWith("MemTotal:")) {
			    	// Splits on runs of spaces into at most three parts, so "MemTotal:  2048000
			    	// kB" gives "2048000" at index 1, which is returned without the kB unit.
			    	String[] info = str2.split("[ ]+", 3);
					return String.valueOf(Integer.parseInt(info[1]));
				}
				str2 = localBufferedReader.readLine();
			}

            } finally {
            localBufferedReader.close();
            }

        } catch (IOException e) {
        }
		return null;
    }
	
    // Get available memory on the device, not memory left for the app
    public static long getAvailMemory(Context c) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			//this works only from android 4.1.1 (api 16)
			ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
	        return memoryInfo.availMem;
		} else {
			long free = DEVICEINFO_UNKNOWN;
			try {
				FileInputStream stream = new FileInputStream("/proc/meminfo");
				try {
					free = FileValueParse.parseFileForValue("MemFree", stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				// Ignore any exceptions and fall through to return unknown value
			}
			return free;
		}
    }	

    public static Double getMemoryUsage(Context c) {
    	// Gives the used share of the total in percent. For example, a total of 4,000,000,000 and
    	// 1,000,000,000 available give 3,000,000,000 / 4,000,000,000 * 100 = 75.0. The * 1.0
    	// forces floating-point division, so the result is not cut to a whole number.
    	return (  (getTotalMemory(c) - getAvailMemory(c)) * 1.0 / getTotalMemory(c) ) * 100;
    }
	
	
}
