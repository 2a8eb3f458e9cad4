package cn.quatavan.utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompressUtil {

    /**
     * Extracts the whole archive into destDir (created if needed), using the password when the
     * archive is encrypted and the password is not empty. Returns the extracted files, directories
     * left out. A missing or invalid archive throws ZipException.
     */
    public static File[] unzip(File zip, String destDir, String password) throws ZipException {
        ZipFile zipFile = new ZipFile(zip);
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("invalid zip file: " + zip.getAbsolutePath());
        }
        File dest = new File(destDir);
        if (!dest.exists()) {
            dest.mkdirs();
        }
        if (zipFile.isEncrypted() && password != null && !password.isEmpty()) {
            zipFile.setPassword(password.toCharArray());
        }
        zipFile.extractAll(destDir);

        List<File> files = new ArrayList<>();
        for (Object header : zipFile.getFileHeaders()) {
            FileHeader fileHeader = (FileHeader) header;
            if (!fileHeader.isDirectory()) {
                files.add(new File(dest, fileHeader.getFileName()));
            }
        }
        return files.toArray(new File[0]);
    }
}
