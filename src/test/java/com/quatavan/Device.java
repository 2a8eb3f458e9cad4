/*
 * Plays the part of the device for the app under Robolectric: boot resets device state, launches
 * the launcher intent and pumps; pump repeatedly starts and stops the services and activities the
 * app requested, fires due alarms, idles the main looper and gives or takes SurfaceView surfaces
 * until a round changes nothing. run lets real time and looper time pass together in 50 ms slices,
 * pumping after each. Each input method (tap, keys, serial, camera, bluetooth, broadcast, choose,
 * seek, dialog…) injects one event and then pumps or runs. command maps a script line onto these
 * calls and screen reports the top activity. The static collections and flags are shared by all of
 * them and reset only in prepare, so each run must boot before anything else.
 */
package com.quatavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lztek.toolkit.Lztek;
import com.quatavan.bluetooth.BToothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The start: Robolectric is the phone. Boots the app as Android would (the Application from the
 * manifest, the launcher activity, the services and activities the app starts itself), then runs
 * the lines of the script named by the system property device.script and prints what happens.
 * Run with: mvn -B test -Dtest=Device -Ddevice.script=examples/home.txt
 * The tests use its static methods to run the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /**
     * Keyed by service class name, so a second start intent for the same class reaches the same
     * controller; insertion order is the order services are destroyed at the end of run.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The head is the most recently launched activity; top() skips those already finishing.
     */
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * Incremented before each startCommand, so every start gets a fresh id beginning at 1.
     */
    private static int startId = 0;
    /**
     * How many toasts screen has already reported, so each new toast is printed once.
     */
    private static int toastsSeen = 0;
    /**
     * Views that currently hold a surface; surfaces() compares this with what is laid out now.
     */
    private static final List<SurfaceView> surfaced = new ArrayList<>();
    /** Whether an activity outside the app (Android's home) is on top. */
    private static boolean outside = false;

    @Test
    public void run() throws Exception {
        // Android log output goes to stdout, interleaved with the script echo.
        ShadowLog.stream = System.out;
        boolean booted = false;
        for (String line : Files.readAllLines(new File(System.getProperty("device.script")).toPath())) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // settings given before anything else are provisioned before the launcher starts
            if (!booted && !line.startsWith("pref ")) {
                System.out.println("> (boot)");
                boot();
                booted = true;
            }
            System.out.println("> " + line);
            command(line);
        }
        // the run ends as the device powers off: the app's services stop, and their timers with them
        for (ServiceController<? extends Service> c : services.values()) {
            // Each service is destroyed on its own; a failure in one onDestroy does not stop the
            // others.
            try {
                c.destroy();
            } catch (Throwable ignore) {
            }
        }
    }

    /** The device before the app starts: its camera, and the device files of the board stand-in. */
    public static void prepare() {
        // Requires the device.root system property; the dev folder is emptied so bytes written in
        // an earlier run do not reach this one.
        File dev = new File(System.getProperty("device.root"), "dev");
        deleteTree(dev);
        dev.mkdirs();
        // the terminal is on Ethernet
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Active network is a connected Ethernet link.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // the device's media player plays every sound the app has
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // One back-facing camera at index 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Static state from an earlier run in the same JVM is dropped here.
        services.clear();
        activities.clear();
        toastsSeen = 0;
        surfaced.clear();
        outside = false;
    }

    private static void deleteTree(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory; listFiles
        // returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Starts the launcher activity, as the home screen does at boot, and what it starts. */
    public static Activity boot() {
        prepare();
        Application app = RuntimeEnvironment.getApplication();
        // The same intent the package manager gives a home screen for this package.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump();
        return top();
    }

    public static Activity top() {
        // Walks from the newest entry and returns the first not finishing; null when the stack is
        // empty or every entry is finishing.
        for (ActivityController<? extends Activity> c : activities) {
            if (!c.get().isFinishing()) {
                return c.get();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // Null for a service never started or already stopped.
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Starts every service and activity the app asked for, and runs the main looper, until calm. */
    public static void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // At most 50 rounds, ending at the first round in which no queued start, stop, launch or
        // finish was handled and no surface changed; due alarms and looper work do not by
        // themselves count as busy.
        for (int round = 0; round < 50; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = app.getNextStoppedService()) != null) {
                // A stop for a service not in the map is consumed and ignored.
                ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
                busy = true;
            }
            while ((intent = app.getNextStartedActivity()) != null) {
                launch(intent);
                busy = true;
            }
            // Only finishing activities at the head are torn down, in the order pause, stop,
            // destroy.
            while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                busy = true;
            }
            fireDueAlarms();
            shadowOf(Looper.getMainLooper()).idle();
            // A surface change marks the round busy, so work its callbacks post is run in the next
            // round.
            busy |= surfaces();
            if (!busy) {
                return;
            }
        }
    }

    /** Alarms whose time has come go off (paho's MQTT keep-alive pings, the log rotation). */
    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC_WAKEUP and RTC are below ELAPSED_REALTIME in value, so those two types compare
            // with the wall clock and the elapsed types with time since boot.
            long now = alarm.getType() <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * The window system's part: each SurfaceView laid out on the top activity gets its surface,
     * one that is no longer there loses it. A GLSurfaceView is left out: it would need EGL, which
     * the host lacks.
     */
    private static boolean surfaces() {
        List<View> found = new ArrayList<>();
        // While outside is set nothing is found, so every held surface is destroyed below.
        if (!outside && top() != null) {
            find(top().getWindow().getDecorView(), SurfaceView.class, found);
        }
        List<SurfaceView> shown = new ArrayList<>();
        for (View v : found) {
            // A view counts only when shown and laid out with a nonzero width.
            if (!(v instanceof GLSurfaceView) && v.isShown() && v.getWidth() > 0) {
                shown.add((SurfaceView) v);
            }
        }
        boolean changed = false;
        // Iterates a copy because entries are removed inside the loop; removals are handled before
        // new surfaces are created.
        for (SurfaceView v : new ArrayList<>(surfaced)) {
            if (!shown.contains(v)) {
                surfaced.remove(v);
                for (SurfaceHolder.Callback c : callbacks(v)) {
                    c.surfaceDestroyed(v.getHolder());
                }
                changed = true;
            }
        }
        for (SurfaceView v : shown) {
            if (!surfaced.contains(v)) {
                surfaced.add(v);
                for (SurfaceHolder.Callback c : callbacks(v)) {
                    c.surfaceCreated(v.getHolder());
                    // Each new surface is announced as RGBA_8888 at the view's current size, right
                    // after creation.
                    c.surfaceChanged(v.getHolder(), PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
                }
                changed = true;
            }
        }
        return changed;
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView v) {
        // A copy, so a callback that adds or removes callbacks while being called does not disturb
        // the loop.
        return new ArrayList<>(((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder().getCallbacks());
    }

    /** Whether the app's process is in the foreground, as the activity manager reports it. */
    private static void foreground(boolean on) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Adjusts the first reported process and installs it as the only one.
        ActivityManager.RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
        process.importance = on ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(process));
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        // The class named in the intent's component; an intent without one would throw here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            // The controller is built and created once per class; every later start only delivers
            // onStartCommand.
            try {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (Throwable e) {
                // Failure is printed, not thrown, so pumping goes on; nothing is stored, so the
                // next start of that class tries again.
                System.out.println("service " + name + " failed to start: " + e);
                return;
            }
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        ActivityController<? extends Activity> top = activities.peek();
        // The previous top is paused and stopped unless it is finishing or was already stopped
        // when an outside activity came up.
        if (top != null && !top.get().isFinishing() && !outside) {
            top.pause().stop();
        }
        // an activity outside the app (Android's home) puts the app's process in the background
        outside = intent.getComponent() == null;
        foreground(!outside);
        if (outside) {
            System.out.println("activity outside the app: " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and becoming visible before
            // it is pushed.
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Real time passes while the main looper runs. */
    public static void run(double seconds) {
        // Nothing happens for a zero or negative duration; run(0.15) gives about three slices.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            // The looper's clock advances by the same 50 ms that was slept, so delayed messages
            // come due in step with wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
        }
    }

    public static View view(String idName) {
        Activity activity = top();
        // getIdentifier returns 0 for an unknown name, which is turned into an exception naming
        // the current activity.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View v = id == 0 ? null : activity.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return v;
    }

    /** A tap, and the moment a finger takes before the next one. */
    public static void tap(String idName) {
        view(idName).performClick();
        // The 0.15 s lets posted and delayed work after the click run before the next command.
        run(0.15);
    }

    /** Key events as the keyboard-wedge scanner types them, then Enter. */
    public static void keys(String text) {
        // The virtual keyboard map turns each character into its key down and up events, all sent
        // to the top activity.
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent e : map.getEvents(text.toCharArray())) {
            top().dispatchKeyEvent(e);
        }
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        pump();
    }

    /**
     * Each entry is key=value, split at the first '=', so values may contain '='; an optional
     * :type after the key picks the setter. Example: "volume:int=5" becomes putInt("volume", 5)
     * and "tags:set=a,b" a set of a and b; an unknown type is stored as a string under the key
     * without its suffix. An entry without '=' throws from substring.
     */
    public static void prefs(String file, String... entries) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        for (String entry : entries) {
            int eq = entry.indexOf('=');
            String key = entry.substring(0, eq);
            String value = entry.substring(eq + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "string";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            switch (type) {
                case "int": editor.putInt(key, Integer.parseInt(value)); break;
                case "long": editor.putLong(key, Long.parseLong(value)); break;
                case "float": editor.putFloat(key, Float.parseFloat(value)); break;
                case "bool": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
                case "set": editor.putStringSet(key, new HashSet<>(Arrays.asList(value.split(",")))); break;
                default: editor.putString(key, value);
            }
        }
        // commit writes synchronously, so the values are in place before the next command reads
        // them.
        editor.commit();
    }

    /** Bytes that arrive on a serial port of the board stand-in. */
    public static void serial(String path, String hex) throws Exception {
        // The path is appended directly to device.root, so it must begin with a separator.
        File port = new File(System.getProperty("device.root") + path);
        port.getParentFile().mkdirs();
        // Two hex digits per byte, with a trailing odd digit ignored: "0aFF" gives 0x0A, 0xFF.
        // Empty text only creates the file.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Opened in append mode, so successive commands add to what is already in the port file.
        try (FileOutputStream out = new FileOutputStream(port, true)) {
            out.write(bytes);
        }
    }

    /** A level on a GPIO pin of the board (door sensor, body sensor). */
    public static void gpio(int pin, int level) {
        Lztek.create(RuntimeEnvironment.getApplication()).setGpioValue(pin, level);
    }

    /** Frames made from the image, handed to the preview callback of the open camera. */
    public static void camera(File jpeg) throws Exception {
        java.awt.image.BufferedImage image = ImageIO.read(jpeg);
        // Each open camera gets one frame, built at its own preview size.
        for (Camera camera : openCameras()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(nv21(image, size.width, size.height));
        }
        pump();
    }

    private static List<Camera> openCameras() {
        java.util.List<Camera> found = new java.util.ArrayList<>();
        // Services are searched before the top activity.
        for (ServiceController<? extends Service> c : services.values()) {
            collectCameras(c.get(), found, 0);
        }
        Activity activity = top();
        if (activity != null) {
            collectCameras(activity, found, 0);
        }
        return found;
    }

    /** Finds the android.hardware.Camera objects the app holds (through its own camera classes). */
    private static void collectCameras(Object o, List<Camera> found, int depth) {
        // The depth limit stops the search three objects below the starting object, which also
        // ends reference cycles.
        if (o == null || depth > 3) {
            return;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // Only fields declared by the app's own classes are read; inherited platform fields
            // are skipped.
            if (!c.getName().startsWith("com.quatavan")) {
                continue;
            }
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    // Released cameras are left out, and a camera reachable through several fields
                    // is listed once.
                    if (v instanceof Camera && !shadowOf((Camera) v).isReleased() && !found.contains(v)) {
                        found.add((Camera) v);
                    } else if (v != null && v.getClass().getName().startsWith("com.quatavan.camera")) {
                        collectCameras(v, found, depth + 1);
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /** The image scaled to the frame size, in NV21 (Y plane, then interleaved V and U). */
    static byte[] nv21(java.awt.image.BufferedImage image, int width, int height) {
        // A full-size Y plane plus a half-size interleaved chroma plane: 640×480 gives 460800
        // bytes.
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Nearest-neighbour sampling maps each frame pixel back to a source pixel.
                int rgb = image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                // + binds tighter than >>, so the sum is shifted as a whole: white gives
                // (220·255+128)>>8 = 219, plus 16 is 235; black gives 16.
                out[y * width + x] = (byte) Math.max(0, Math.min(255, (66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                // One chroma pair per 2×2 block, taken from its top-left pixel.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    // x is even here, so V lands on an even offset within the chroma row and U
                    // right after it.
                    int i = width * height + (y / 2) * width + x;
                    out[i] = (byte) Math.max(0, Math.min(255, (112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                    out[i + 1] = (byte) Math.max(0, Math.min(255, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                }
            }
        }
        return out;
    }

    /** Every local broadcast of these actions from now on, in order (the open results, the prompts…). */
    public static List<Intent> record(String... actions) {
        // The returned list keeps growing as matching broadcasts arrive; the receiver is never
        // unregistered, so it records for the rest of the run.
        List<Intent> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** What a list of open results says, as "<result> <type>" each. */
    public static List<String> opens(List<Intent> results) {
        List<String> out = new java.util.ArrayList<>();
        for (Intent intent : results) {
            // Each intent must carry an OpenLog under the extra openLog.
            com.quatavan.community.model.OpenLog log = (com.quatavan.community.model.OpenLog) intent.getSerializableExtra("openLog");
            out.add(log.getResult() + " " + log.getType());
        }
        return out;
    }

    public static void broadcast(boolean local, String action, String... extras) {
        Intent intent = new Intent(action);
        for (String extra : extras) {
            // Extras are key=value strings split at the first '=' and sent as strings.
            int eq = extra.indexOf('=');
            intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
        }
        if (local) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        } else {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
        pump();
    }

    /** The top activity with its extras, the visible texts of it, its dialogs and toasts; the picture to a PNG. */
    public static String screen(String name) throws Exception {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        // The header lists the intent's extras sorted by key.
        out.append("[").append(activity.getClass().getSimpleName());
        android.os.Bundle extras = activity.getIntent().getExtras();
        for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
            out.append(" ").append(key).append("=").append(extras.get(key));
        }
        out.append("]\n");
        if (outside) {
            out.append("(an activity outside the app is on top)\n");
        }
        View decor = activity.getWindow().getDecorView();
        texts(decor, out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("[dialog]\n");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            out.append("[overlay]\n");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // A toast line appears only when toasts were shown since the last screen call, and it
        // gives only the latest toast's text.
        if (toasts.size() > toastsSeen) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        toastsSeen = toasts.size();
        // The PNG is written only when a name is given and the window has been laid out.
        if (name != null && decor.getWidth() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screens/" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            out.append("(saved ").append(png).append(")\n");
        }
        return out.toString();
    }

    /** Whether some of the view lies inside each of its parents (pages of a pager off screen do not). */
    private static boolean onScreen(View v) {
        android.graphics.Rect rect = rect(v);
        // Rect.intersect shrinks rect to the overlap, so each parent is checked against the part
        // still visible; the climb stops at the first parent that is not a View.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (!rect.intersect(rect((View) p))) {
                return false;
            }
        }
        return true;
    }

    private static android.graphics.Rect rect(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden or clipped view is skipped with its whole subtree.
        if (!v.isShown() || !onScreen(v)) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = v instanceof EditText ? ((EditText) v).getText() : ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                // The resource id's entry name when the view has one, else a generic label.
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : (v instanceof Button ? "button" : "text");
                out.append("  ").append(id).append(": ").append(text.toString().replace('\n', ' ')).append("\n");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    public static void command(String line) throws Exception {
        String[] w = line.split("\\s+");
        // rest is the line from where the second word first appears, holding the text for commands
        // that take free text.
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1])) : "";
        switch (w[0]) {
            case "pref": prefs(w[1], Arrays.copyOfRange(w, 2, w.length)); break;
            case "tap": tap(w[1]); break;
            case "type":
                if ("dialog".equals(w[1])) {
                    typeDialog(rest.substring(w[1].length()).trim());
                } else {
                    ((EditText) view(w[1])).setText(rest.substring(w[1].length()).trim());
                    pump();
                }
                break;
            case "choose": choose(rest); break;
            case "seek": seek(w[1], Integer.parseInt(w[2])); break;
            // time HH:MM sets the shown dialog, which must be a TimePickerDialog.
            case "time": ((TimePickerDialog) shownDialog()).updateTime(Integer.parseInt(w[1].split(":")[0]), Integer.parseInt(w[1].split(":")[1])); break;
            case "bluetooth": bluetooth(rest); break;
            case "back": top().onBackPressed(); pump(); break;
            case "dialog": dialog(rest); break;
            case "key": keys(rest); break;
            // With no hex given, the port file is only created.
            case "serial": serial(w[1], w.length > 2 ? w[2] : ""); break;
            case "gpio": gpio(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
            case "camera": camera(new File(w[1])); break;
            case "broadcast":
                // A second word of local sends through LocalBroadcastManager and shifts the action
                // to the third word.
                boolean local = "local".equals(w[1]);
                int at = local ? 2 : 1;
                broadcast(local, w[at], Arrays.copyOfRange(w, at + 1, w.length));
                break;
            case "start":
                // start names a component by class name, with key=value string extras; it is
                // launched at once rather than through the started-activity queue.
                Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), w[1]));
                for (int i = 2; i < w.length; i++) {
                    intent.putExtra(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
                }
                launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                pump();
                break;
            case "wait": run(Double.parseDouble(w[1])); break;
            case "screen": System.out.print(screen(w.length > 1 ? w[1] : null)); break;
            // An unknown command is printed and the script goes on.
            default: System.out.println("unknown command: " + w[0]);
        }
    }

    /** The dialog on top, of those shown. */
    public static Dialog shownDialog() {
        Dialog shown = null;
        // The last showing dialog in shown order is taken as the top one; null when none is
        // showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown = dialog;
            }
        }
        return shown;
    }

    /** Types into the text field of the shown dialog. */
    public static void typeDialog(String text) {
        List<View> fields = new ArrayList<>();
        // The text goes into the first EditText found in the dialog, in depth-first order.
        find(shownDialog().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(text);
        pump();
    }

    private static void find(View v, Class<?> type, List<View> found) {
        // Pre-order, depth first: a parent comes before its children.
        if (type.isInstance(v)) {
            found.add(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            find(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** Picks the item with that text in the shown dialog's list, else in a list or Spinner of the top activity. */
    public static void choose(String text) {
        Dialog dialog = shownDialog();
        List<View> lists = new ArrayList<>();
        // When the shown dialog has a list, only that list is searched; otherwise every
        // AdapterView in the top activity.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            lists.add(((AlertDialog) dialog).getListView());
        } else {
            find(top().getWindow().getDecorView(), AdapterView.class, lists);
        }
        for (View v : lists) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Matches on the item's string form; only the first match is picked.
                if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    // A spinner only changes its selection; other lists get a full item click, as
                    // a tap would give.
                    if (list instanceof AbsSpinner) {
                        list.setSelection(i);
                    } else {
                        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                    }
                    pump();
                    return;
                }
            }
        }
        System.out.println("no item " + text);
    }

    /** Moves the seek bar to the value by touch, as a finger does. */
    public static void seek(String idName, int value) {
        SeekBar bar = (SeekBar) view(idName);
        // The track is the width without padding: a 200 px track, min 0, max 100 and value 25 give
        // x = paddingLeft + 50.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        // Down and up at the same point 10 ms apart, halfway up the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        pump();
    }

    /** A phone connects over RFCOMM to the app's Bluetooth server and sends the text. */
    public static void bluetooth(String text) throws Exception {
        // Reads the private accept thread and its server socket of the running BToothService, so
        // that service must already be started.
        Object accept = ReflectionHelpers.getField(service(BToothService.class), "mAcceptThread");
        BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
        // A remote device at a fixed address connects, giving the socket the app's accept loop
        // receives.
        BluetoothSocket socket = shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        // 0.3 s for the app's reading thread to take in the bytes and act on them.
        run(0.3);
    }

    private static void dialog(String buttonText) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            if (dialog instanceof AlertDialog) {
                // Of the first showing AlertDialog with a matching button, the positive, negative
                // and neutral buttons are tried in that order; only the first match is clicked.
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) dialog).getButton(which);
                    if (b != null && buttonText.contentEquals(b.getText())) {
                        b.performClick();
                        pump();
                        return;
                    }
                }
            }
        }
        System.out.println("no dialog button " + buttonText);
    }
}
