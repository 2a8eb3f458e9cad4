package cn.quatavan.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    /**
     * Size in bytes of a file, or of all files under a directory; 0 when it does not exist.
     */
    public static long getFileSize(File file) {
        long size = 0;
        for (File f : listFiles(file)) {
            size += f.length();
        }
        return size;
    }

    /**
     * Every file under the directory (sub-directories included, directories themselves left out),
     * oldest first by modification time. A plain file gives itself.
     */
    public static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File l, File r) {
                return Long.compare(l.lastModified(), r.lastModified());
            }
        });
        return files;
    }

    private static void collect(File file, List<File> files) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            files.add(file);
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, files);
            }
        }
    }

    /**
     * Compresses one file into a zip next to it, named after it with ".zip" in place of its
     * extension: /a/logcat-x.log gives /a/logcat-x.zip. The source file is kept.
     */
    public static void zip(String path) throws IOException {
        File src = new File(path);
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File zipFile = new File(src.getParentFile(), base + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
             InputStream in = new FileInputStream(src)) {
            out.putNextEntry(new ZipEntry(name));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.closeEntry();
        }
    }
}
