/*
 * Stages the bin and library files bundled under the sources asset folder into app storage, and
 * hands out working directories for them. copySources walks every version in
 * Constant.VERSION_SUPPORTS and extracts the listed assets to <filesDir>/sources/<version>,
 * rewriting a stored file only when its MD5 differs from the asset. copyFilesFromAssets then
 * copies that extracted bin directory into <filesDir>/wrdata/<version> or a subfolder of it, so it
 * relies on copySources having run first. The path getters create the wrdata directories, with
 * wffrdb and wffrdbpc inside, and return the path, or an empty string if an exception is thrown.
 */
package com.quatavan.face;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import cn.quatavan.utils.CryptoUtil;

import com.quatavan.common.QuatavanApplication;
import com.quatavan.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class AssetFileManager {
    /**
     * Asset file names expected in sources/<version>/bin for each version. Every version in
     * Constant.VERSION_SUPPORTS needs an entry here, because copySources loops over the array
     * without a null check and the resulting exception ends the whole copy.
     */
    public final static Map<String, String[]> SOURCE_BIN_MAP = new HashMap<String, String[]>() {
        {
            put("v741", new String[]{
                    "b1.bin",
                    "p0.bin",
                    "p5tc.bin",
                    "p6tc.bin",
                    "f160tm.bin",
                    "fmgttm.bin",
                    "q741tm.bin",
                    "s11tm.bin",
            });
        }
    };

    /**
     * Library file names for a version. copySources copies each of them for every subfolder it
     * finds under sources/<version>/libs in the assets.
     */
    public final static Map<String, String[]> SOURCE_LIB_MAP = new HashMap<String, String[]>() {
        {
            put("v741", new String[]{
                    "libwffr.so",
                    "libwffrjni.so",
                    "libwffrjniID.so",
            });
        }
    };
    public static final String LOG_TAG = "AssetFileManager";

    public static final String WRDATA = "wrdata";

    /**
     * Created eagerly when the class loads, and that construction also reads the application
     * context, so QuatavanApplication must already exist before this class is first used.
     */
    private static AssetFileManager instance = new AssetFileManager();

    private Context context = QuatavanApplication.getInstance();

    private AssetFileManager() {
    }

    public static AssetFileManager getInstance() {
        return instance;
    }

    /**
     * Copies from the directory that copySources extracted, not from the APK assets. For v741 it
     * copies <filesDir>/sources/v741/bin into <filesDir>/wrdata/v741, merging into any existing
     * content. Any IOException is only logged.
     */
    public void copyFilesFromAssets(String version) {
        try {
            LogUtil.i(LOG_TAG, "copyFilesFromAssets: " + version);
            String path = context.getFilesDir() + File.separator + "sources" + File.separator + version + File.separator
                    + "bin";
            File binFile = new File(path);
            File dataPathFile = new File(getDataPath(version));
            LogUtil.i(LOG_TAG, "copy " + binFile + " -> " +
                    dataPathFile.getAbsolutePath());
            FileUtils.copyDirectory(binFile, dataPathFile);

        } catch (IOException ignore) {
            LogUtil.e(LOG_TAG, ignore);
        }
    }

    /**
     * Does the same copy as the single-argument form, but the target is the subfolder named by the
     * first argument under wrdata/<version>. getSubFilePath creates that subfolder, with its
     * wffrdb and wffrdbpc folders, before the copy.
     */
    public void copyFilesFromAssets(String string, String version) {
        try {
            String path = context.getFilesDir() + File.separator + "sources" + File.separator + version + File.separator + "bin";
            File binFile = new File(path);
            File dataPathFile = new File(getSubFilePath(string, version));
            LogUtil.i(LOG_TAG, "copy " + binFile + " -> " + dataPathFile.getAbsolutePath());
            FileUtils.copyDirectory(binFile, dataPathFile);
        } catch (IOException ignore) {
            LogUtil.e(LOG_TAG, ignore);
        }
    }

    /**
     * Builds <filesDir>/wrdata/<version>/<subFilePath> and creates it and its wffrdb and wffrdbpc
     * subfolders if they are absent. It returns the subfolder path itself, not the wffrdb path, or
     * "" if an exception is thrown.
     */
    public String getSubFilePath(String subFilePath, String version) {
        try {
            String rootPath = getDataPath(version) + File.separator + subFilePath;
            File root = new File(rootPath);
            if (!(root.exists() && root.isDirectory())) {
                root.mkdirs();
            }
            String filePath = rootPath + "/wffrdb";
            File file = new File(filePath);
            String fileExPath = rootPath + "/wffrdbpc";
            File fileEx = new File(fileExPath);

            if (!file.isDirectory()) {
                file.mkdirs();
            }
            if (!fileEx.isDirectory()) {
                fileEx.mkdirs();
            }
            Log.d("JNI File Path", rootPath);
            return rootPath;
        } catch (Exception e) {
            Log.e("JNI ", "Error while getting file path");
            e.printStackTrace();
        }
        return "";
    }


    public String getDefaultDataPath() {
        try {
            // The version comes from WfFaceHelper at call time, so the default path follows
            // whatever version it reports at that moment.
            String path = context.getFilesDir().getAbsolutePath() + File.separator + WRDATA + File.separator + WfFaceHelper.getInstance().getVersion();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return "";
    }

    /**
     * Creates <filesDir>/wrdata/<version> on demand. getSubFilePath, getFilePath(String) and both
     * copy methods build on it.
     */
    public String getDataPath(String version) {
        try {
            String path = context.getFilesDir().getAbsolutePath() + File.separator + WRDATA + File.separator + version;
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
        return "";
    }

    /**
     * Prepares the same directories as getSubFilePath, but on the default data path instead of a
     * named subfolder.
     */
    public String getFilePath() {
        try {
            String rootPath = getDefaultDataPath();
            File root = new File(rootPath);
            if (!(root.exists() && root.isDirectory())) {
                root.mkdirs();
            }
            String filePath = rootPath + "/wffrdb";
            File file = new File(filePath);
            String fileExPath = rootPath + "/wffrdbpc";
            File fileEx = new File(fileExPath);

            if (!file.isDirectory()) {
                file.mkdirs();
            }
            if (!fileEx.isDirectory()) {
                fileEx.mkdirs();
            }
            Log.d("JNI File Path", rootPath);
            return rootPath;
        } catch (Exception e) {
            Log.e("JNI ", "Error while getting file path");
            e.printStackTrace();
        }
        return "";
    }

    public String getFilePath(String string) {
        try {
            String rootPath = getDataPath(string);
            File root = new File(rootPath);
            if (!(root.exists() && root.isDirectory())) {
                root.mkdirs();
            }
            String filePath = rootPath + "/wffrdb";
            File file = new File(filePath);
            String fileExPath = rootPath + "/wffrdbpc";
            File fileEx = new File(fileExPath);

            if (!file.isDirectory()) {
                file.mkdirs();
            }
            if (!fileEx.isDirectory()) {
                fileEx.mkdirs();
            }
            Log.d("JNI File Path", rootPath);
            return rootPath;
        } catch (Exception e) {
            Log.e("JNI ", "Error while getting file path");
            e.printStackTrace();
        }
        return "";
    }


    /**
     * A single try block covers every version and file, so the first exception, such as a missing
     * asset, stops all remaining copying and is only logged.
     */
    public void copySources() {
        try {
            File filesDir = context.getFilesDir();
            AssetManager assets = context.getAssets();
            for (String version : Constant.VERSION_SUPPORTS) {
                LogUtil.d(LOG_TAG, "copy.source.version: " + version);
                // This is the shared sources root, not a per-version folder. copyInputStreamToFile
                // creates the version, bin and lib subfolders as it writes.
                File file = new File(filesDir.getAbsolutePath() + File.separator + "sources" + File.separator);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String[] binSource = SOURCE_BIN_MAP.get(version);
                for (String assetBin : binSource) {
                    // The suffix starts with File.separator, so the same string serves both the
                    // stored file under sources and the asset name after the "sources" prefix. For
                    // v741 and b1.bin, the asset is sources/v741/bin/b1.bin.
                    String binPatn = File.separator + version + "/bin/" + assetBin;
                    File binFile = new File(file.getAbsolutePath() + binPatn);
                    if (binFile.exists()) {
                        LogUtil.i(LOG_TAG, binFile.getAbsolutePath() + " already existed");
                        // An existing file is kept only when its MD5 matches the bundled asset. A
                        // changed asset after an update therefore replaces the stored copy, while
                        // an unchanged one is not rewritten.
                        String recordMd5 = CryptoUtil.md5File(binFile);
                        String md5 = CryptoUtil.md5File(assets.open("sources" + binPatn));

                        if (!recordMd5.equals(md5)) {
                            LogUtil.i(LOG_TAG, "recopy bin to: " + binFile.getAbsolutePath());
                            FileUtils.copyInputStreamToFile(assets.open("sources" + binPatn), binFile);
                        }
                    } else {
                        LogUtil.i(LOG_TAG, "copy bin to: " + binFile.getAbsolutePath());
                        FileUtils.copyInputStreamToFile(assets.open("sources" + binPatn), binFile);
                    }
                }
                // Each entry under sources/<version>/libs is treated as a folder, and every name
                // from SOURCE_LIB_MAP is copied from it. A null listing skips the libraries for
                // this version.
                String[] libs = assets.list("sources/" + version + File.separator + "libs");
                if (libs == null) {
                    continue;
                }

                for (String libVer : libs) {
                    String[] libSource = SOURCE_LIB_MAP.get(version);
                    for (String assetLib : libSource) {
                        // For v741, a listed folder x and libwffr.so give
                        // sources/v741/libs/x/libwffr.so on both the asset side and the storage
                        // side.
                        String libPatn = File.separator + version + "/libs/" + libVer + File.separator + assetLib;
                        File libFile = new File(file.getAbsolutePath() + libPatn);
                        if (libFile.exists()) {
                            LogUtil.i(LOG_TAG, libFile.getAbsolutePath() + " already existed");
                            String recordMd5 = CryptoUtil.md5File(libFile);
                            String md5 = CryptoUtil.md5File(assets.open("sources" + libPatn));

                            if (!recordMd5.equals(md5)) {
                                LogUtil.i(LOG_TAG, "recopy lib to: " + libFile.getAbsolutePath());
                                FileUtils.copyInputStreamToFile(assets.open("sources" + libPatn), libFile);
                            }
                        } else {
                            LogUtil.i(LOG_TAG, "copy lib to: " + libFile.getAbsolutePath());
                            FileUtils.copyInputStreamToFile(assets.open("sources" + libPatn), libFile);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e);
        }
    }

}
