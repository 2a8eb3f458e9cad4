package cn.quatavan.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226) with HmacSHA1 and its time-based form TOTP (RFC 6238), as used by the sound-wave
 * and settings codes: 6 digits, a time step given by the caller (300 s), the shared secret taken
 * as its UTF-8 bytes.
 */
public class HOTP {

    /**
     * Time-step offsets tried when the device is online: the current step and the one before and
     * after it.
     */
    public static final int[] ONLINE_RANGE_OFFSET = {0, -1, 1};

    /**
     * Offsets tried offline, where the clock may have drifted further: two steps either way.
     */
    public static final int[] OFFLINE_RANGE_OFFSET = {0, -1, 1, -2, 2};

    private static final int DIGITS = 6;

    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * TOTP of the secret for a time in milliseconds: the counter is (time / 1000) / step, so step
     * is in seconds. Returns the code zero-padded to 6 digits.
     */
    public static String generateAccurateTOTP(String secret, long time, long step)
            throws InvalidKeyException, NoSuchAlgorithmException {
        long counter = (time / 1000L) / step;
        return generateOTP(secret.getBytes(StandardCharsets.UTF_8), counter, DIGITS);
    }

    /**
     * RFC 4226: HMAC-SHA1 of the 8-byte big-endian counter, dynamic truncation, modulo 10^digits.
     */
    private static String generateOTP(byte[] key, long counter, int digits)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        StringBuilder result = new StringBuilder(Integer.toString(binary % DIGITS_POWER[digits]));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }
}
