package cn.quatavan.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as upper-case hex, the form the request signs and the file checks compare with.
 */
public class CryptoUtil {

    /**
     * MD5 of the UTF-8 bytes of the text, e.g. "abc" gives "900150983CD24FB0D6963F7D28E17F72".
     */
    public static String md5Code(String text) {
        MessageDigest md = newMd5();
        return toHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String md5File(File file) throws FileNotFoundException {
        return md5File(new FileInputStream(file));
    }

    /**
     * Reads the stream to its end and closes it. A read error is thrown unchecked.
     */
    public static String md5File(InputStream in) {
        MessageDigest md = newMd5();
        byte[] buffer = new byte[8192];
        try (InputStream stream = in) {
            int n;
            while ((n = stream.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return toHex(md.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
