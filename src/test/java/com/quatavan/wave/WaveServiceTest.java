package com.quatavan.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.community.model.Floor;
import com.quatavan.ui.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import cn.quatavan.utils.HOTP;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveServiceTest {

    private List<Intent> results;

    /** Each result with the floors it opens, as "<result> <type> <floors>". */
    private List<String> withFloors() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            Collection<Floor> floors = (Collection<Floor>) results.get(i).getSerializableExtra("floors");
            out.add(Device.opens(results).get(i) + " "
                    + (floors == null ? null : floors.stream().map(Floor::getFloor).collect(Collectors.toList())));
        }
        return out;
    }

    private void wave(String code) {
        results.clear();
        Device.broadcast(false, "QUATAVAN_RECEIVE_WAVE_CODE", "code=" + code);
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            Device.run(0.1);
        }
    }

    @Test
    public void soundWaveCodesOpenOnlineAndOfflineAndOpenSettings() throws Exception {
        try (Cloud cloud = new Cloud()) {
            cloud.reply("Community.VerifyWavePassword", "[{\"when\":{\"password\":\"66409051\"},"
                    + "\"data\":{\"result\":\"OK\",\"purposeType\":1,\"phone\":\"13800000000\",\"floors\":[\"0301\"]}},"
                    + "{\"data\":{\"result\":\"NO\",\"purposeType\":1}}]");
            cloud.reply("JlbEntrance.GetSonicEngineerId", "{\"result\":\"OK\",\"engineerId\":\"77\"}");
            cloud.provision();
            Device.boot();
            results = Device.record("QUATAVAN_OPEN_AUTH__SUCCESS_ACTION", "QUATAVAN_OPEN_AUTH__FAILURE_ACTION");

            // an online code opens with the floors the server gives
            wave("66409051");
            assertEquals(1, results.size());
            assertEquals(List.of("Success WavePassword [0301]"), withFloors());

            // an offline "DO" code opens when its TOTP holds for this device (last six of device_id and the community)
            String totp = HOTP.generateAccurateTOTP("000001C1", System.currentTimeMillis(), 300L);
            wave("DO000001" + totp);
            assertEquals(List.of("Success WavePassword null"), withFloors());
            assertTrue(cloud.requests("DO000001").isEmpty());

            // a code whose TOTP doesn't hold goes to the server, which refuses it
            String wrong = String.format("%06d", (Integer.parseInt(totp) + 1) % 1000000);
            wave("DO000001" + wrong);
            assertTrue(cloud.await("DO000001" + wrong, 5));
            assertEquals(List.of("Fail WavePassword null"), withFloors());

            // an "ST" code whose TOTP holds for the device id opens Settings with the engineer the server names
            String st = HOTP.generateAccurateTOTP("QTV0000000000000000000001", System.currentTimeMillis(), 300L);
            Device.broadcast(false, "QUATAVAN_RECEIVE_WAVE_CODE", "code=ST000001" + st);
            for (int i = 0; i < 50 && !(Device.top() instanceof PreferenceActivity); i++) {
                Device.run(0.1);
            }
            assertTrue(Device.top() instanceof PreferenceActivity);
            assertEquals("77", Device.top().getIntent().getStringExtra("techId"));
        }
    }
}
