package com.quatavan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cloud stand-in (stubs/cloud/CloudStandIn.java) run for a test as README's start runs it: a
 * process on a free loopback port, answering from a data folder of the test's own, with the app's
 * settings pointed at it. Its request log is kept for the test to read.
 */
public class Cloud implements AutoCloseable {

    public final File data;
    public final int port;
    private final Process process;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public Cloud() throws Exception {
        data = Files.createTempDirectory("cloud").toFile();
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/cloud/CloudStandIn.java", data.getPath(), String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[cloud] " + line);
                    log.add(line);
                }
            } catch (IOException ignore) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("cloud stand-in did not start");
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Writes the reply of an action (or path) into the data folder. */
    public Cloud reply(String name, String json) throws IOException {
        File file = new File(data, name + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Points the app's server settings at the stand-in, with a provisioned device identity. */
    public void provision() {
        Device.prefs("quatavan_conf", "device_id=QTV0000000000000000000001", "auth_id=A1", "auth_key=K1",
                "community_code=C1", "control_api_url=" + url() + "/api", "api_url=" + url() + "/community/api",
                "ads_api_host=" + url());
    }

    /** The log lines so far that contain the text. */
    public List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        synchronized (log) {
            for (String line : log) {
                if (line.contains(text)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Runs the app until the stand-in has logged a line with the text, or the time is up. */
    public boolean await(String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (requests(text).isEmpty() && System.currentTimeMillis() < end) {
            Device.run(0.2);
        }
        return !requests(text).isEmpty();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
