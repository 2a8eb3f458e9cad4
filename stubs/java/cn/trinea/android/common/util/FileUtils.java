// Stand-in for FileUtils of the trinea android-common library (not served by any registry):
// only the members the app calls.
package cn.trinea.android.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * File name without folder and extension: "/a/b/202401011200.txt" gives "202401011200".
     */
    public static String getFileNameWithoutExtension(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return filePath;
        }
        String name = filePath.substring(filePath.lastIndexOf(File.separatorChar) + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Writes the text (UTF-8) to the file, replacing it and creating its folders. Failure to
     * write is thrown unchecked.
     */
    public static void writeFile(String filePath, String content) {
        File file = new File(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("writeFile " + filePath + " failed", e);
        }
    }
}
