package cn.quatavan.utils;

import com.quatavan.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP download of one file; call it off the main thread.
 */
public class DownLoadUtil {

    private static final String TAG = "DownLoadUtil";

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Downloads url to dir/fileName, creating dir when needed, and returns the saved file's
     * absolute path. Returns null when the request fails or the server does not answer 2xx; a
     * partly written file is deleted then.
     */
    public static String downloadFile(String url, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                LogUtil.e(TAG, "download " + url + " failed: HTTP " + response.code());
                return null;
            }
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            LogUtil.e(TAG, "download " + url + " failed: " + e);
            file.delete();
            return null;
        }
    }
}
