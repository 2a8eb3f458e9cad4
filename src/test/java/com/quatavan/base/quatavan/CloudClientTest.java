/*
 * Exercises the cloud client against the local stub in three ways: a signed control call, a
 * community call that ends in success or in a connection failure, and a file download. The call
 * helper bridges the callback style by stepping the device clock until exactly one listener method
 * fires, and returns what it heard. Config is reloaded after provision and after each preference
 * change, because the API settings are static.
 */
package com.quatavan.base.quatavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.base.common.OkHttpClientUtil;
import com.quatavan.base.common.OnDownloadListener;
import com.quatavan.community.QuatavanApiService;
import com.quatavan.control.JlbControlApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The cloud client: the signed envelope, the listeners of the API services, and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudClientTest {

    @Test
    public void controlCallIsSignedAndItsDataStringParsed() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // The reply carries the device data that the client parses and hands to onSuccess.
            cloud.reply("JlbControl.GetEntranceDevice", "{\"result\":\"OK\",\"device\":{\"faceState\":1,\"faceVersion\":\"v741\"}}");
            cloud.provision();
            // the API's settings are static: an earlier test in this JVM may have loaded others
            JlbControlApi.loadConfig();

            // Returns the JsonObject passed to onSuccess, or "onFailure <state>" if the call
            // failed.
            Object heard = call(listener -> JlbControlApiService.getInstance().getDevice(listener));

            assertEquals(1, ((JsonObject) heard).getAsJsonObject("device").get("faceState").getAsInt());
            // In the stub's logged request line, groups 1 to 4 capture the action, the params
            // JSON, the time and the sign, separated by spaces.
            Matcher sent = Pattern.compile(" (JlbControl.GetEntranceDevice) (\\{.*}) time=(\\d+) sign=(\\S+) ")
                    .matcher(cloud.requests("JlbControl.GetEntranceDevice").get(0));
            assertTrue(sent.find());
            // the rule: MD5 (upper-case hex) over the values sorted by key (action, authId, params,
            // time, version), then auth_key
            String signed = sent.group(1) + "A1" + sent.group(2) + sent.group(3) + "0.1" + "K1";
            // With "%032X" the unsigned digest is padded to 32 upper-case hex digits, so a digest
            // starting below 0x10 keeps its leading zero and still equals the sent sign.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
            assertEquals(String.format("%032X", new BigInteger(1, md5)), sent.group(4));
        }
    }

    @Test
    public void communityCallReportsTheAnswerOrTheFailureToItsListener() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // OK with floors ["3"] only for password 123456; any other password gets NO.
            cloud.reply("Community.VerifyPassword", "[{\"when\":{\"password\":\"123456\"},\"data\":{\"result\":\"OK\",\"floors\":[\"3\"]}},"
                    + "{\"data\":{\"result\":\"NO\"}}]");
            cloud.provision();
            QuatavanApi.loadConfig();
            QuatavanApiService service = QuatavanApiService.getInstance();

            JsonObject ok = (JsonObject) call(listener -> service.verifyPassword("123456", listener));
            assertEquals("OK", ok.get("result").getAsString());
            assertEquals("3", ok.getAsJsonArray("floors").get(0).getAsString());
            // A refusal still arrives through onSuccess, carried in the result field, not through
            // onFailure.
            JsonObject no = (JsonObject) call(listener -> service.verifyPassword("654321", listener));
            assertEquals("NO", no.get("result").getAsString());

            int closed;
            // Port 0 picks a free port; closing the socket leaves nothing listening there, so
            // calls to it fail to connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            // Points api_url at the closed port; loadConfig must run again for the client to read
            // it.
            Device.prefs("quatavan_conf", "api_url=http://127.0.0.1:" + closed + "/community/api");
            QuatavanApi.loadConfig();
            // A connection failure reaches onFailure with state ERROR.
            assertEquals("onFailure ERROR", call(listener -> service.verifyPassword("123456", listener)));
        }
    }

    @Test
    public void downloadLandsTheFileAndReportsProgress() throws Exception {
        try (Cloud cloud = new Cloud()) {
            // 200 000 bytes from a fixed seed: large enough for several progress reports, and the
            // same content on every run.
            byte[] content = new byte[200_000];
            new Random(1).nextBytes(content);
            new File(cloud.data, "files").mkdirs();
            Files.write(new File(cloud.data, "files/app.apk").toPath(), content);
            // Only the temp folder is created here; the "apk" subfolder under it is not.
            String dir = Files.createTempDirectory("download") + "/apk";
            List<Object> heard = new ArrayList<>();
            OnDownloadListener listener = new OnDownloadListener() {
                public void onDownloadSuccess(File file) {
                    heard.add(file);
                }

                public void onDownloading(int progress) {
                    heard.add(progress);
                }

                public void onDownloadFailed(Exception e) {
                    heard.add("failed");
                }
            };

            OkHttpClientUtil.create().download(cloud.url() + "/files/app.apk", dir, "app.apk", listener);
            // The asserts follow the call directly, so the listener has been told everything
            // before download returns; the last call is onDownloadSuccess with the saved file.
            assertArrayEquals(content, Files.readAllBytes(((File) heard.get(heard.size() - 1)).toPath()));
            // The report just before success is 100.
            assertEquals(100, heard.get(heard.size() - 2));
            // More than three calls in all, with the first progress below 100, so progress came in
            // steps.
            assertTrue(heard.size() > 3 && (Integer) heard.get(0) < 100);

            heard.clear();
            OkHttpClientUtil.create().download(cloud.url() + "/files/missing.apk", dir, "missing.apk", listener);
            // A missing file gives a single failure call with no progress, and leaves no file
            // behind.
            assertEquals(List.of("failed"), heard);
            assertFalse(new File(dir, "missing.apk").exists());
        }
    }

    /** Makes the call and runs the app until its listener hears: the data, or "onFailure <state>". */
    private static Object call(Consumer<QuatavanApiRequest.ApiCallbackListener<JsonObject>> call) {
        List<Object> heard = new ArrayList<>();
        call.accept(new QuatavanApiRequest.ApiCallbackListener<JsonObject>() {
            public void onSuccess(JsonObject data) {
                heard.add(data);
            }

            public void onFailure(String state, String errorCode, String errorMsg) {
                heard.add("onFailure " + state);
            }
        });
        // Up to 100 steps of 0.1 s, that is 10 s, stopping at the first callback.
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Device.run(0.1);
        }
        // Exactly one callback: a call that reported both success and failure would fail here.
        assertEquals(1, heard.size());
        return heard.get(0);
    }
}
