/*
 * Exercises six board settings screens. Each test boots the app against one Cloud shared by the
 * class, opens a screen from the menu as technician T1 through Dialogs.open, enters values in its
 * dialogs and saves with the top bar's right button. It then checks the setting where the running
 * app uses it: the relay time and card reader output, DoorManager's config, the command written to
 * the elevator port, the screen saver interval, TemperatureManager and the audio players. Invalid
 * entries come first in most dialogs and must raise a toast before a valid value is accepted.
 */
package com.quatavan.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lztek.toolkit.Lztek;
import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.audio.AudioService;
import com.quatavan.base.elevator.EleJinBoApi;
import com.quatavan.base.quatavan.JlbControlApi;
import com.quatavan.common.AudioManager;
import com.quatavan.common.QuatavanApplication;
import com.quatavan.door.DoorConfig;
import com.quatavan.door.DoorManager;
import com.quatavan.nfc.NFCService;
import com.quatavan.openAudio.AudioUpdateService;
import com.quatavan.temperature.TemperatureManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The board settings screens (jobs 44-49), each opened from the menu, set through its dialogs, and used by the service that reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferenceSetHardwareTest {

    /** One stand-in for the class: the app keeps its server address from its first start. */
    private static Cloud cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Created once before all tests and closed after them; each test still calls provision
        // before it boots the app.
        cloud = new Cloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    private static int relay() {
        return Lztek.create(RuntimeEnvironment.getApplication()).getGpioValue(221);
    }

    @Test
    public void switchScreenSetsTheOpenDelayAndCardReaderTheAppUses() throws Exception {
        // The stored delay starts at 2 so the test can see the screen replace it with 4.
        Device.prefs("switch_config", "open_delay:int=2");
        cloud.provision();
        Device.boot();
        // Sets up /dev/ttyS3 with empty input before the screen opens; the card port chosen below
        // is this device.
        Device.serial("/dev/ttyS3", "");
        Dialogs.open("linear_preference_set_switch", "T1");

        Device.tap("linear_preference_set_open_delay");
        // Zero fails the rule that the delay is a whole number above 0; the 4 typed next in the
        // same dialog is accepted.
        Device.typeDialog("0");
        Dialogs.press(BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("格式错误，请输入大于0的整数"));
        Device.typeDialog("4");
        Dialogs.press(BUTTON_POSITIVE);
        Device.tap("linear_preference_set_card_reader1");
        Device.choose("7303A");
        Device.tap("linear_preference_set_card_port1");
        Device.choose("serial(/dev/ttyS3)");
        Device.tap("linear_common_top_bar_right");

        // Collects every card number the NFC service broadcasts locally, so the test sees what the
        // configured reader produced.
        List<String> cards = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cards.add(intent.getStringExtra(NFCService.NFCModule_DATA));
            }
        }, new IntentFilter("QUATAVAN_NFC_LISTENER_ACTION"));
        Device.run(1);
        // The reader is fed this frame on the chosen port and must broadcast exactly one card,
        // 43405557070; the loop waits up to 3 s for it.
        Device.serial("/dev/ttyS3", "020A010A1B2C3D4E4503");
        for (int i = 0; i < 30 && cards.isEmpty(); i++) {
            Device.run(0.1);
        }
        assertEquals(List.of("43405557070"), cards);

        // With the saved delay of 4 the relay is still on 3.5 s after the authorisation broadcast
        // and off by 4.5 s, which brackets the 4 s.
        Device.broadcast(true, "QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
        Device.run(3.5);
        assertEquals(1, relay());
        Device.run(1);
        assertEquals(0, relay());
    }

    @Test
    public void doorScreenSyncsStateAndTimeoutThatTheDoorServiceReads() throws Exception {
        // The sync reply returns state 1 and timeout 5, which the door service then applies.
        cloud.reply("JlbControl.SyncDeviceSetting", "{\"result\":\"OK\",\"device\":{\"doorSetting\":{\"state\":1,\"timeout\":5}}}");
        cloud.provision();
        Device.boot();
        Device.serial("/dev/ttyGS1", "");
        Dialogs.open("linear_preference_set_door", "T1");
        Device.tap("toggle_preference_set_door_enabled");
        Device.tap("linear_preference_set_door_port");
        Device.choose("g_serial(/dev/ttyGS1)");
        Device.tap("linear_preference_set_door_timeout");
        // -5 fails the above-zero check. 99999999999 is beyond the int range and gets the same
        // toast, so it is checked with getTextOfLatestToast, since showedToast would already be
        // true from -5.
        Device.typeDialog("-5");
        Dialogs.press(BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("格式错误，请输入大于0的整数"));
        Device.tap("linear_preference_set_door_timeout");
        Device.typeDialog("99999999999");
        Dialogs.press(BUTTON_POSITIVE);
        assertEquals("格式错误，请输入大于0的整数", ShadowToast.getTextOfLatestToast());
        Device.tap("linear_preference_set_door_timeout");
        Device.typeDialog("5");
        Dialogs.press(BUTTON_POSITIVE);
        Device.tap("linear_common_top_bar_right");

        assertTrue(cloud.await("JlbControl.SyncDeviceSetting", 10));
        Device.run(0.5);
        DoorConfig config = DoorManager.getInstance().getConfig();
        // State, port and timeout as DoorManager holds them after the sync.
        assertEquals(List.of(1, 1, 5), List.of(config.getState(), config.getPort(), config.getTimeout()));

        // a control server that answers with an empty body: the save is reported as failed
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the headers with no body, so the app gets an empty answer to
            // its sync.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        silent.start();
        // The control API address is a static field, so it is saved here and restored in finally;
        // a failure then cannot leave later tests calling the stopped server.
        String controlUrl = JlbControlApi.API_URL;
        // Port 0 let the system pick a free port, so the real one is read back from the server's
        // address.
        JlbControlApi.API_URL = "http://127.0.0.1:" + silent.getAddress().getPort() + "/api";
        try {
            Device.tap("linear_common_top_bar_right");
            // Waits up to 3 s for the failure toast after the second save.
            for (int i = 0; i < 30 && !ShadowToast.showedToast("保存失败"); i++) {
                Device.run(0.1);
            }
            assertTrue(ShadowToast.showedToast("保存失败"));
        } finally {
            JlbControlApi.API_URL = controlUrl;
            silent.stop(0);
        }
    }

    @Test
    public void elevatorScreenRegistersTheControllerOnThePortItSaves() throws Exception {
        cloud.provision();
        Device.boot();
        Device.serial("/dev/ttyS5", "");
        Dialogs.open("linear_preference_set_elevator", "T1");
        Device.tap("radio_preference_set_elevator_enable");
        Device.tap("linear_preference_set_elevator_port");
        Device.choose("serial(/dev/ttyS5)");
        // without a baud rate nothing is saved, and the screen says so
        Device.tap("linear_common_top_bar_right");
        // An empty getAll shows that the save without a baud rate wrote no key at all.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("elevator_config", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(ShadowToast.showedToast("保存失败"));

        Dialogs.open("linear_preference_set_elevator", "T1");
        Device.tap("radio_preference_set_elevator_enable");
        Device.tap("linear_preference_set_elevator_port");
        Device.choose("serial(/dev/ttyS5)");
        Device.tap("linear_preference_set_elevator_baudrate");
        Device.choose("9600");
        Device.tap("linear_preference_set_elevator_default_floor");
        // 0201 becomes the default floor that appears in the controller's commands below.
        Device.choose("0201");
        Device.tap("linear_common_top_bar_right");
        assertTrue(ShadowToast.showedToast("注册梯控端口成功"));
        // the 485 line left unset is not saved
        assertEquals(Map.of("elevator_enabled", 1, "elevator_port", "/dev/ttyS5", "elevator_baudrate", 9600, "elevator_default_floor", "0201"),
                RuntimeEnvironment.getApplication().getSharedPreferences("elevator_config", Context.MODE_PRIVATE).getAll());

        // The call with "3" and "01" must write one line to the file kept for ttyS5 output under
        // device.root, carrying the saved default floor 0201; the loop waits up to 3 s for the
        // file.
        assertTrue(EleJinBoApi.getInstance().call("3", "01"));
        File out = new File(System.getProperty("device.root"), "dev/ttyS5.out");
        for (int i = 0; i < 30 && !out.exists(); i++) {
            Device.run(0.1);
        }
        assertEquals("CALL 0201 301\r\n", Files.readString(out.toPath()));
    }

    @Test
    public void screenSaverDelayIsWhatTheIdleTimerWaits() throws Exception {
        cloud.provision();
        Device.boot();
        Dialogs.open("linear_preference_set_screen_saver", "T1");
        Device.tap("linear_preference_set_screen_saver_delay");
        // An empty entry is refused; the 45 seconds typed next is stored and read by the
        // application as 45000 ms.
        Device.typeDialog("");
        Dialogs.press(BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("保存失败"));
        Device.typeDialog("45");
        Dialogs.press(BUTTON_POSITIVE);
        assertEquals(45000L, (long) QuatavanApplication.getInstance().getScreenSaverInterval());
    }

    @Test
    public void temperatureScreenSetsTheThermometerTheServiceReads() throws Exception {
        cloud.provision();
        Device.boot();
        Device.serial("/dev/ttyS4", "");
        // the service has started and read its settings
        Device.run(5.5);
        Dialogs.open("linear_preference_set_temperature", "T1");
        Device.tap("toggle_preference_set_temperature_enabled");
        Device.tap("linear_preference_set_temperature_port");
        Device.choose("serial(/dev/ttyS4)");
        Device.tap("linear_preference_set_temperature_max");
        // A single space is refused like an empty entry; 37.8 is then accepted, saved and read by
        // TemperatureManager as a float.
        Device.typeDialog(" ");
        Dialogs.press(BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("保存失败"));
        Device.typeDialog("37.8");
        Dialogs.press(BUTTON_POSITIVE);
        Device.tap("linear_common_top_bar_right");
        Device.tap("linear_common_top_bar_left");

        TemperatureManager temperature = TemperatureManager.getInstance();
        assertTrue(temperature.isTemperatureEnabled());
        assertEquals(37.8f, temperature.getMaxTemperature(), 0.001);
    }

    @Test
    public void volumeScreenSetsTheVolumesAndOpenSoundTheAppPlays() throws Exception {
        // Seeds one downloaded sound with id 7 and a file path, so the open sound dialog can offer
        // it by name and the service can use its path.
        RuntimeEnvironment.getApplication().getSharedPreferences("audio_config", Context.MODE_PRIVATE).edit()
                .putStringSet("audio_list", Set.of("{\"id\":\"7\",\"name\":\"叮咚\",\"isDownloaded\":true,\"targetPath\":\"/sdcard/ding.mp3\"}")).commit();
        cloud.provision();
        Device.boot();
        Dialogs.open("linear_preference_set_volume", "T1");
        // the night starts and ends at the same hour: no night
        Device.tap("night_begintime");
        Device.command("time 22:00");
        Dialogs.press(BUTTON_POSITIVE);
        Device.tap("night_endtime");
        Device.command("time 22:00");
        Dialogs.press(BUTTON_POSITIVE);
        // Day volume 60 on the seek bar becomes a media volume of 0.6, which is the current one
        // because there is no night.
        Device.seek("day_media_volume", 60);
        Device.tap("linear_preference_set_open_video");
        Device.choose("叮咚");

        assertEquals(0.6f, AudioManager.getInstance().getCurrentMediaVolume(RuntimeEnvironment.getApplication()), 0.001);
        assertEquals("/sdcard/ding.mp3", AudioUpdateService.getInstance().getCurrentOpenAudioPath());

        // a second prompt starts while the first (300 ms) plays: the first one's end leaves it playing
        AudioService audio = AudioService.getInstance();
        // The first player starts, and 100 ms later the second. After another 250 ms, 350 ms in
        // all, the first's 300 ms are over, yet the second must be a different player and still be
        // playing.
        MediaPlayer first = playOpenSound(audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MediaPlayer second = playOpenSound(audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotSame(first, second);
        assertTrue(second.isPlaying());
    }

    /** The open sound, once the prompt timer has started its player. */
    private static MediaPlayer playOpenSound(AudioService audio) throws InterruptedException {
        // Keeps the current player so the new one can be told apart. The loop polls every 20 ms
        // for up to 2 s, and the extra 100 ms lets the new player start.
        Object before = ReflectionHelpers.getField(audio, "mediaPlayer");
        audio.playOpenAudio();
        for (int i = 0; i < 100 && ReflectionHelpers.getField(audio, "mediaPlayer") == before; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return ReflectionHelpers.getField(audio, "mediaPlayer");
    }
}
