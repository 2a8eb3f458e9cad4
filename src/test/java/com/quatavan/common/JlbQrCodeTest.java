/*
 * Tests JlbQrCode parsing and signature checks with a plain Application and no device boot. A
 * valid code splits into action, params and signature, and sign(key) accepts only the right key
 * over unchanged params. Each malformed input must raise ParseException with its exact message.
 */
package com.quatavan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.quatavan.utils.CryptoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JlbQrCodeTest {

    @Test
    public void settingCodeIsParsedAndSignedOverActionAndParams() throws Exception {
        String signed = "setting?c=1&d=QTV1&e=9&t=2000000000";
        // The signature is the MD5 of the action-and-query text with the key appended.
        String sign = CryptoUtil.md5Code(signed + "K1");

        // The signature is passed lower-cased and is still expected to verify.
        JlbQrCode code = JlbQrCode.parse(signed + "#" + sign.toLowerCase());

        assertEquals(JlbQrCode.ACTION_SETTING, code.getAction());
        assertEquals(Map.of("c", "1", "d", "QTV1", "e", "9", "t", "2000000000"), code.getParams());
        assertTrue(code.sign("K1"));
        assertFalse(code.sign("K2"));
        // Changing c from 1 to 2 while keeping the old signature must fail, which shows the params
        // are covered by the signature.
        assertFalse(JlbQrCode.parse("setting?c=2&d=QTV1&e=9&t=2000000000#" + sign).sign("K1"));
    }

    @Test
    public void malformedCodesAreRefused() {
        // Each pair holds an input and its expected message: blank input, a missing '#' or '?',
        // then an empty action, sign or params.
        String[][] cases = {
                {" ", "code is empty"},
                {"setting?c=1", "code is unknown"},
                {"setting#ABC", "code is unknown"},
                {"setting?c=1#", "parse error: no sign"},
                {"setting?#ABC", "parse error: no action"},
                {" ?c=1#ABC", "action is empty"},
                {"setting?c=1# ", "sign is empty"},
                {"setting?c#ABC", "params is empty"},
        };
        for (String[] c : cases) {
            try {
                JlbQrCode.parse(c[0]);
                fail("parsed: " + c[0]);
            } catch (ParseException e) {
                // The input doubles as the assertion message, so a failing case names itself.
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }
}
