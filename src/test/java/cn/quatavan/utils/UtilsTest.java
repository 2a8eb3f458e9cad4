/*
 * Checks the shared utilities against fixed expectations: time-based codes against the RFC test
 * vectors and the window tolerance the code offsets allow, the GsonUtil getters' fallback to
 * defaults, and DateUtil's day, weekday, format and parse results. The helpers code and accepted
 * rebuild the code and try each offset of a HOTP offset array, so the tolerance test exercises
 * those arrays directly. The day test changes the JVM default time zone and restores it in
 * finally, because every other test in the same JVM reads that default.
 */
package cn.quatavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/** The rules the shared utilities rest on: sound-wave codes, JSON defaults, day boundaries. */
public class UtilsTest {

    /**
     * The key the RFC appendix vectors were computed with, so the expected codes below hold only
     * if generateAccurateTOTP uses it the way those appendices do.
     */
    private static final String RFC_SECRET = "12345678901234567890";

    /** RFC 4226 appendix D: the 6-digit HOTP of counters 0 to 9. */
    private static final String[] RFC4226 = {"755224", "287082", "359152", "969429", "338314",
            "254676", "287922", "162583", "399871", "520489"};

    /** As WaveService does: the code of the window offsetRange steps of 300 s away from now. */
    private static String code(String secret, long now, int offsetRange) throws Exception {
        // The shift is int arithmetic before it is added to the long: offsetRange -2 gives -600000
        // ms, and the product stays in int range only while offsetRange is within about ±7158.
        return HOTP.generateAccurateTOTP(secret, now + offsetRange * 300 * 1000, 300L);
    }

    /** As WaveService.verifyTotpInRange does: the code matches in one of the windows tried. */
    private static boolean accepted(int[] offsetRanges, String secret, long now, String code) throws Exception {
        // Stops at the first window whose code matches, so the order of offsets does not change
        // the result; an empty array always yields false.
        for (int offsetRange : offsetRanges) {
            if (code(secret, now, offsetRange).equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counter n covers milliseconds n·300000 through n·300000+299999, so both ends of a window
     * must yield the same code: counter 1 spans 300000 to 599999 and gives the second vector.
     */
    @Test
    public void totpCodesChangeAtEachWindowEdge() throws Exception {
        for (int counter = 0; counter < RFC4226.length; counter++) {
            long start = counter * 300_000L;
            assertEquals(RFC4226[counter], HOTP.generateAccurateTOTP(RFC_SECRET, start, 300L));
            assertEquals(RFC4226[counter], HOTP.generateAccurateTOTP(RFC_SECRET, start + 299_999L, 300L));
        }
        // RFC 6238 appendix B (SHA-1, 30 s steps), last six digits: the 64-bit counter and zero padding
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < seconds.length; i++) {
            // Seconds are turned into milliseconds as a long, since 20000000000·1000 far exceeds
            // the int range.
            assertEquals(codes[i], HOTP.generateAccurateTOTP(RFC_SECRET, seconds[i] * 1000L, 30L));
        }
    }

    @Test
    public void onlineCodesAreTriedOneWindowEitherWayOfflineTwo() throws Exception {
        String secret = "123456C1";
        // 1700000150 s is 5666667·300 + 50, so now sits 50 s into its window and each away step
        // moves by whole windows.
        long now = 1700000150_000L;
        for (int away = -3; away <= 3; away++) {
            String code = code(secret, now, away);
            // For away from -3 to 3, the online offsets must accept exactly the codes at most one
            // window off, and the offline offsets those at most two off.
            assertEquals("online, " + away + " windows away", Math.abs(away) <= 1, accepted(HOTP.ONLINE_RANGE_OFFSET, secret, now, code));
            assertEquals("offline, " + away + " windows away", Math.abs(away) <= 2, accepted(HOTP.OFFLINE_RANGE_OFFSET, secret, now, code));
        }
        // A code made with a different secret must fail in every offline window.
        assertFalse(accepted(HOTP.OFFLINE_RANGE_OFFSET, "another", now, code(secret, now, 0)));
    }

    @Test
    public void gsonGettersGiveTheDefaultForMissingAndNullMembers() {
        // v is present but JSON null and "missing" is absent; the loop below requires both to give
        // the default. L is larger than an int can hold, so getLong must read it as a long.
        JsonObject json = GsonUtil.toJsonObject("{\"v\":null,\"S\":\"x\",\"I\":7,\"L\":8000000000,\"B\":true,\"O\":{},\"A\":[1]}");
        JsonObject object = new JsonObject();
        JsonArray array = new JsonArray();
        for (String key : new String[]{"v", "missing"}) {
            assertEquals("d", GsonUtil.getString(json, key, "d"));
            assertEquals(Integer.valueOf(3), GsonUtil.getInt(json, key, 3));
            assertEquals(Long.valueOf(4L), GsonUtil.getLong(json, key, 4L));
            assertTrue(GsonUtil.getBoolean(json, key, true));
            // assertSame requires the very default instance back, not an equal one.
            assertSame(object, GsonUtil.getJsonObject(json, key, object));
            assertSame(array, GsonUtil.getJsonArray(json, key, array));
        }
        // A null object yields the default, here null.
        assertNull(GsonUtil.getString(null, "S", null));
        assertEquals("x", GsonUtil.getString(json, "S", "d"));
        assertEquals(Integer.valueOf(7), GsonUtil.getInt(json, "I", 0));
        assertEquals(Long.valueOf(8000000000L), GsonUtil.getLong(json, "L", 0L));
        assertTrue(GsonUtil.getBoolean(json, "B", false));
        assertEquals(0, GsonUtil.getJsonObject(json, "O", null).size());
        assertEquals(1, GsonUtil.getJsonArray(json, "A", null).size());
    }

    @Test
    public void dayBoundariesFollowTheLocalZone() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
            ZoneId zone = ZoneId.of("Asia/Shanghai");
            // Midnight is read before and after the call, so a day change during the call still
            // matches one of them.
            long before = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
            int begin = DateUtil.getTodayBeginTime();
            long after = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
            assertTrue(begin == before || begin == after);
            assertEquals(LocalDate.now(zone).toString(), DateUtil.today());
            // Sunday 2024-01-07 23:59:59 and Monday 2024-01-08 00:00:00 in Shanghai
            assertEquals("星期日", DateUtil.getWeek2(1704643199_000L));
            // One second after the previous instant; Shanghai is UTC+8, so the weekday must change
            // at 16:00 UTC exactly.
            assertEquals("星期一", DateUtil.getWeek2(1704643200_000L));
            assertEquals("2024-01-08 00:00:00", DateUtil.formatNormalDateString(1704643200_000L));
            // 1704643140 is 60 s before the midnight instant above, so the pattern is read in the
            // default zone with seconds set to zero.
            assertEquals(1704643140_000L, DateUtil.parse("202401072359", "yyyyMMddHHmm").getTime());
            try {
                // Minute 60 must throw ParseException, so parsing must reject an out-of-range
                // field rather than roll it into the next hour.
                DateUtil.parse("202401072360", "yyyyMMddHHmm");
                fail("minute 60 parsed");
            } catch (ParseException expected) {
            }
        } finally {
            // Restored even when an assertion fails, so later tests see the zone they started
            // with.
            TimeZone.setDefault(saved);
        }
    }
}
