package com.quatavan.base.quatavan;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class QuatavanApiRequestTest {

    /** The control server's rule: MD5 of the values in key order (action, authId, params, time, version) plus auth_key, upper-case hex. */
    @Test
    public void controlRequestIsSignedWithTheSortedValuesAndAuthKey() throws Exception {
        QuatavanApiRequest request = QuatavanApiRequest.createWithDefaultValue(JlbControlApi.API_GET_CLIENT, "A1", "K1");
        request.addData("deviceId", "QTV1");
        JsonObject inner = new JsonObject();
        inner.addProperty("n", 2);
        request.addData("extra", inner);

        Map<String, Object> map = request.getRequestMap();

        String text = "JlbControl.GetClient" + "A1" + "{\"deviceId\":\"QTV1\",\"extra\":{\"n\":2}}" + request.getTime() + "0.1" + "K1";
        StringBuilder expected = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            expected.append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), map.get("sign"));
        assertEquals("A1", map.get("authId"));
        assertEquals(JlbControlApi.API_GET_CLIENT, map.get("action"));
    }
}
