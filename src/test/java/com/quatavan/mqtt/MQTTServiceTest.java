/*
 * Starts a real mosquitto broker on a free local port, which requires the mosquitto executable on
 * the PATH, and reads its verbose log into a list. A Paho client acts as the platform, subscribes
 * to everything under $sys/P1/D1, and records what arrives. The Cloud's settings reply hands the
 * device the MQTT credentials, and the device is pointed at the local broker. The test then checks
 * a reboot command round trip and the data points published after an upgrade check. All waits go
 * through await, which runs the device between polls.
 */
package com.quatavan.mqtt;

import static org.junit.Assert.assertTrue;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MQTTServiceTest {

    /**
     * Broker output lines, appended from the reader thread and read by the test thread, hence
     * synchronized.
     */
    private final List<String> broker = Collections.synchronizedList(new ArrayList<>());
    /**
     * Topic and payload of each message the platform client receives.
     */
    private final List<String> onenet = Collections.synchronizedList(new ArrayList<>());

    /**
     * With the login from the server's mqttSetting, the device connects to a local mosquitto: a
     * reboot command on its command topic reboots the board and is answered, and an upgrade check
     * publishes its time and the location as data points.
     */
    @Test
    public void theCloudRebootsTheDeviceAndGetsItsDataPoints() throws Exception {
        int port;
        // Port 0 asks the system for any free port, and the socket is closed so that mosquitto can
        // bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // -v makes the broker log connects and subscriptions, which the test waits on; stderr is
        // merged into the same stream.
        Process mosquitto = new ProcessBuilder("mosquitto", "-v", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        // Drains the broker's output into the list; the loop ends when the stream closes after
        // destroy.
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(mosquitto.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    broker.add(line);
                }
            } catch (Exception ignore) {
            }
        }).start();
        try (Cloud cloud = new Cloud()) {
            // The broker is ready once its log shows "running".
            assertTrue(await(() -> broker.toString().contains("running"), 10));
            MqttClient platform = new MqttClient("tcp://127.0.0.1:" + port, "platform", new MemoryPersistence());
            platform.setCallback(new MqttCallback() {
                public void connectionLost(Throwable cause) {
                }

                public void messageArrived(String topic, MqttMessage message) {
                    onenet.add(topic + " " + new String(message.getPayload()));
                }

                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            platform.connect();
            // The # wildcard catches both command responses and data points for device D1.
            platform.subscribe("$sys/P1/D1/#");

            // state 1 with appId P1 and cloudDeviceId D1 gives the $sys/P1/D1 topics the test
            // subscribes to and waits on.
            cloud.reply("JlbControl.GetEntranceDeviceRelated", "{\"result\":\"OK\",\"device\":{\"adsApiHost\":\"" + cloud.url()
                    + "\",\"mqttSetting\":{\"state\":1,\"appId\":\"P1\",\"cloudDeviceId\":\"D1\",\"passwordToken\":\"T1\"}}}");
            cloud.provision();
            Device.prefs("mqtt_config", "broker_url=tcp://127.0.0.1:" + port);
            // The expected data point joins these as longitude:latitude:radius:coor_type, with
            // radius printed as a float, so the result is 113.95:22.54:30.0:bd09ll.
            Device.prefs("baidu_location", "latitude=22.54", "longitude=113.95", "radius:float=30", "coor_type=bd09ll");
            Device.boot();
            // The device is connected once the broker logs its subscription to the command topic
            // with the + wildcard.
            assertTrue(await(() -> broker.toString().contains("$sys/P1/D1/cmd/request/+"), 30));

            // Request id 7 must come back in the response topic, cmd/response/7.
            platform.publish("$sys/P1/D1/cmd/request/7", "{\"cmd\":\"reboot\"}".getBytes(), 0, false);
            // A successful reboot shows up as Lztek logging "soft reboot".
            assertTrue(await(() -> ShadowLog.getLogsForTag("Lztek").stream().anyMatch(l -> l.msg.equals("soft reboot")), 10));
            assertTrue(await(() -> onenet.contains("$sys/P1/D1/cmd/response/7 message arrived"), 10));

            Device.broadcast(false, "QUATAVAN_APP_UPGRADE_CHECK_ACTION");
            assertTrue(await(() -> onenet.toString().contains("\"coordinate\":[{\"v\":\"113.95:22.54:30.0:bd09ll\"}]"), 10));
            assertTrue(onenet.toString().contains("\"app_upgrade_check_time\":[{\"v\":"));
            platform.disconnect();
        } finally {
            // Stops the broker even when an assertion fails.
            mosquitto.destroy();
        }
    }

    /**
     * Checks the condition and runs the device 0.2 s per round until it holds or the wall-clock
     * deadline passes, then returns a final check.
     */
    private static boolean await(Supplier<Boolean> done, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.get() && System.currentTimeMillis() < end) {
            Device.run(0.2);
        }
        return done.get();
    }
}
