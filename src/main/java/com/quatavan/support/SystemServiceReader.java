/*
 * Gathers device statistics from /proc, /sys, StatFs, ActivityManager and Build, mostly through
 * public methods that read their source afresh on each call and return values directly. The
 * service does no work when started or bound: onCreate only allocates sample lists, and the
 * private readMemInfo is the only method that fills any of them, adding MemFree and Cached
 * readings. Memory and storage sizes are byte counts, while /proc values come back as raw text.
 * Most read failures are printed, and the method then returns whatever defaults it began with.
 */
package com.quatavan.support;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;

import com.quatavan.R;
import com.quatavan.common.QuatavanApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SystemServiceReader extends Service {

    /**
     * The application instance, taken when the service object is built, serves both
     * ActivityManager lookups and string resources.
     */
    Context mContext = QuatavanApplication.getInstance();
    private BufferedReader reader;
    /**
     * MemTotal is parsed only the first time readMemInfo meets it; later calls skip that line.
     */
    private boolean firstRead = true;
    private int memTotal = 0;
    private boolean topRow = true;
    /**
     * Also the initial capacity given to every sample list in onCreate.
     */
    private int maxSamples = 2000;

    private boolean recording;

    /**
     * Of these lists, only memFree and cached ever receive entries.
     */
    private List<Float> cpuTotal;
    private List<Float> cpuAM;
    private List<Integer> memoryAm;
    private List<String> memUsed;
    private List<String> memAvailable;
    private List<String> memFree;
    private List<String> cached;
    private List<String> threshold;

    private String sReadLine;
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        cpuTotal = new ArrayList<Float>(maxSamples);
        cpuAM = new ArrayList<Float>(maxSamples);
        memoryAm = new ArrayList<Integer>(maxSamples);
        memUsed = new ArrayList<String>(maxSamples);
        memAvailable = new ArrayList<String>(maxSamples);
        memFree = new ArrayList<String>(maxSamples);
        cached = new ArrayList<String>(maxSamples);
        threshold = new ArrayList<String>(maxSamples);
    }

    private void readMemInfo() {
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            sReadLine = reader.readLine();
            while (sReadLine != null) {
                // Keep only the latest maxSamples readings
                while (memFree.size() > maxSamples) {
                    cpuTotal.remove(cpuTotal.size() - 1);
                    cpuAM.remove(cpuAM.size() - 1);
                    memoryAm.remove(memoryAm.size() - 1);
                    memUsed.remove(memUsed.size() - 1);
                    memAvailable.remove(memAvailable.size() - 1);
                    memFree.remove(memFree.size() - 1);
                    cached.remove(cached.size() - 1);
                    threshold.remove(threshold.size() - 1);
                }
                // Read MemTotal as an integer
                if (firstRead && sReadLine.startsWith("MemTotal:")) {
                    // split with limit 3 on runs of spaces turns "MemTotal:    2048000 kB" into
                    // "MemTotal:", "2048000" and "kB", so index 1 is the number in kB.
                    memTotal = Integer.parseInt(sReadLine.split("[ ]+", 3)[1]);
                    firstRead = false;
                } else if (sReadLine.startsWith("MemFree:")) {
                    // Inserting at index 0 keeps the newest reading first and the oldest at the
                    // end.
                    memFree.add(0, sReadLine.split("[ ]+", 3)[1]);
                } else if (sReadLine.startsWith("Cached:")) {
                    cached.add(0, sReadLine.split("[ ]+", 3)[1]);
                }
                sReadLine = reader.readLine();
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void getTotalMemory() {
        String memFileStr = "/proc/meminfo";// 系统内存信息文件
        String str;
        try {
            FileReader fr = new FileReader(memFileStr);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            while ((str = localBufferedReader.readLine()) != null) {

            }
            localBufferedReader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Free memory in bytes as ActivityManager reports it, read fresh on each call.
     */
    public long getAvailMemory() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * 读取rom剩余内存与所有内存
     * @return ls[0]:MEM_TOTAL   ls[1]:MEM_FREE
     */
    public long[] getRomMemroy() {
        // Index 0 holds total internal storage and index 1 the bytes available to apps, both in
        // bytes.
        long[] ls = new long[2];
        // 获取存储信息
        ls[0] = getTotalInternalMemorySize();
        // 获取系统存储路径
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        // Free size is block size times available blocks, e.g. 4096-byte blocks with 1000
        // available give 4096000.
        ls[1] = blockSize * availableBlocks;

        return ls;
    }

    /**
     * Get total internal memory size
     * @return 内存大小
     */
    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        // Computed in long, so sizes past 2 GB do not wrap.
        return totalBlocks * blockSize;
    }

    /**
     * Get sd card memory
     *
     * @return [total, free]
     */
    public long[] getSDCardMemory() {
        long[] ls = new long[2];
        // When external storage is not mounted, both entries stay 0.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            ls[0] = totalBlocks * blockSize;
            ls[1] = blockSize * availableBlocks;
        }
        return ls;
    }

    /**
     * Get cpu name, cpu max hz
     *
     * @return [0]ABI [1]CPU Hz
     */
    public String[] getCpuInfo() {
        String[] ret = new String[] {
                "", ""
        };

        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            // Tokens from index 2 of the first line are joined without spaces, e.g. "Processor :
            // AArch64 Processor rev 4" becomes "AArch64Processorrev4".
            String[] abi = br.readLine().split("\\s+");
            for (int i = 2; i < abi.length; i++)
                ret[0] += abi[i];
            abi = br.readLine().split("\\s+");
            // Takes the third whitespace token of the second line, e.g. "38.40" from "BogoMIPS :
            // 38.40".
            ret[1] += abi[2];
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 读取/proc/stat中的CPU统计, 使用率固定返回0.0%
     *
     * @return cpu usage
     */
    public String getCpuUsage() {
        double cpuUsage = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            // The first line of /proc/stat begins with "cpu" and two spaces, so splitting on
            // single spaces leaves an empty token at index 1 and the counters start at index 2.
            String[] toks = load.split(" ");
            Double.parseDouble(toks[5]);
            Double.parseDouble(toks[2]);
            Double.parseDouble(toks[3]);
            Double.parseDouble(toks[4]);
            Double.parseDouble(toks[6]);
            Double.parseDouble(toks[7]);
            Double.parseDouble(toks[8]);
            Double.parseDouble(toks[9]);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return String.valueOf(cpuUsage) + "%";
    }

    /**
     * Checks thermal_zone0 up to one less than the number of entries under /sys/class/thermal; a
     * missing index just throws FileNotFoundException, which is printed before the loop goes on.
     * Returns the raw text from the first soc_thermal zone's temp file, or null if none matches or
     * the directory cannot be listed.
     */
    public static String getThermalZone() {
        String type;
        String temp;
        String ret = null;
        File path = new File("/sys/class/thermal/");
        File[] tmp = path.listFiles();
        if (tmp != null)
        for (int i = 0; i < tmp.length; i++) {
            // Paths are built from the loop index, not from the listed file names.
            type = "/sys/class/thermal/" + "thermal_zone" + i + "/type";
            temp = "/sys/class/thermal/" + "thermal_zone" + i + "/temp";
            try {
                FileReader fr = new FileReader(type);
                BufferedReader br = new BufferedReader(fr, 8192);
                type = br.readLine();
                br.close();
                if (type.equals("soc_thermal")) {
                    fr = new FileReader(temp);
                    br = new BufferedReader(fr, 8192);
                    temp = br.readLine();
                    br.close();
                    ret = temp;
                    break;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Get Subject's Information
     *
     * @return [kernelVersion, systemVersion, model, productVersion]
     */
    public String[] getVersion() {
        // Each entry stays the text "null" unless it is filled below.
        String[] ret = new String[] {
                "null", "null", "null", "null"
        };
        try {
            FileReader fr = new FileReader("/proc/version");
            BufferedReader br = new BufferedReader(fr, 8192);
            // The third whitespace token of /proc/version, e.g. "4.9.0" from "Linux version 4.9.0
            // ...".
            ret[0] = br.readLine().split("\\s+")[2];
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ret[1] = Build.VERSION.RELEASE;
        ret[2] =  Build.MODEL;
        ret[3] =  Build.DISPLAY;
        return ret;
    }

    private String getTimes() {
        // Seconds since boot, sleep included; 0 is raised to 1. Example: 7384 s gives h = 2 and m
        // = 123 % 60 = 3, with no space between the hour label and the minute count, and hours do
        // not wrap at 24.
        long ut = SystemClock.elapsedRealtime() / 1000;
        if (ut == 0) ut = 1;
        int m = (int) ((ut / 60) % 60);
        int h = (int) (ut / 3600);
        return h + " " + mContext.getString(R.string.info_times_hour) + m + " " + mContext.getString(R.string.info_times_minute);
    }


    /** 获取版本名称 */
    public static String getVersionName(Context context) {
        // versionName of the given context's own package.
        return getPackageInfo(context).versionName;
    }

    /** 获取版本号 */
    public static int getVersionCode(Context context) {

        return getPackageInfo(context).versionCode;
    }

    /**
     * 获取封装了App信息的Bean类
     */
    private static PackageInfo getPackageInfo(Context context) {

        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            // Any exception is printed and null is returned.
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);

            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;


    }

    @Override
    public void onDestroy() {
    }
}
