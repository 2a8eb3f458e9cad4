package com.quatavan.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatavan.Device;
import com.quatavan.community.model.OpenLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitorTemperatureTest {

    private final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * In visitor mode a face without a code is let in on the thermometer's reading: a fever is
     * refused with its sound, a normal temperature opens with the reading spoken, and a reading
     * below the range asks the visitor to come closer.
     */
    @Test
    public void aVisitorIsLetInOnTheTemperature() throws Exception {
        new File(System.getProperty("device.root"), "dev/ttyS4.out").delete();
        Device.prefs("temperature_config", "state:int=1", "port=/dev/ttyS4", "visitor_mode_state:int=1");
        Device.boot();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OpenLog log = (OpenLog) intent.getSerializableExtra("openLog");
                seen.add(log != null ? log.getResult() + " " + log.getMessage()
                        : intent.getStringExtra("AudioType") + " " + intent.getStringExtra("AudioText"));
            }
        }, new IntentFilter() {{
            addAction("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION");
            addAction("QUATAVAN_OPEN_AUTH__FAILURE_ACTION");
            addAction("QUATAVAN_PlAY_OPEN_AUDIO");
        }});
        File out = new File(System.getProperty("device.root"), "dev/ttyS4.out");
        for (int i = 0; i < 300 && out.length() == 0; i++) {
            Device.run(0.1);
        }

        // 38.20 °C (0x0eec)
        assertEquals("[Fail 人脸开门: 识别人脸  开门, ErrorTemperature null]", visitor("a555ec0e000000"));
        // 36.50 °C (0x0e42)
        assertEquals("[OkTemperatureTTS 36.5摄氏度, Success 人脸开门: 未授权访客开门]", visitor("a555420e000000"));
        // 35.00 °C (0x0dac): too far from the sensor
        assertEquals("[Fail 人脸开门: 识别人脸  开门, CenterTemperature null]", visitor("a555ac0d000000"));
    }

    /** The thermometer answers, then the camera reports a face without a code. */
    private String visitor(String reply) throws Exception {
        seen.clear();
        Device.serial("/dev/ttyS4", reply);
        Device.run(0.5);
        Device.broadcast(true, "QUATAVAN_RECEIVE_FACE_CODE_ACTION");
        for (int i = 0; i < 30 && seen.size() < 2; i++) {
            Device.run(0.1);
        }
        return seen.toString();
    }
}
