package com.quatavan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.quatavan.utils.CryptoUtil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatavan.Cloud;
import com.quatavan.Device;
import com.quatavan.db.DBService;
import com.quatavan.db.OfflineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * The offline data sync as the app runs it: DownloadOfflineDataIntentServiceV2, started at boot, runs
 * its chain from its timer against the cloud stand-in answering from stubs/cloud/data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineSyncTest {

    static final String[] ACTIONS = {"JlbControl.DownloadIdentityStateOfflineDataV2", "Community.GetHousesOfflineDatasV5",
            "Community.GetKeysOfflineDatasV5", "Community.GetResidentsOfflineDatasV3", "JlbControl.GetUnsyncFullFaces"};

    /** The example community of stubs/cloud/data; the app is then booted with face recognition on. */
    static OfflineManager bootWithExampleCommunity(Cloud cloud) throws Exception {
        for (String action : ACTIONS) {
            cloud.reply(action, Files.readString(new File("stubs/cloud/data", action + ".json").toPath()));
        }
        cloud.provision();
        Device.prefs("face_config", "state:int=1");
        Device.boot();
        // what the service sends itself 30 s after it starts; its 5 s timer then runs the chain
        Device.broadcast(true, DownloadOfflineDataIntentServiceV2.OFFLINE_SERVICE_START_INIT_ACTION);
        return OfflineManager.getInstance();
    }

    static void await(Cloud cloud, String text, int times) {
        for (int i = 0; i < 150 && cloud.requests(text).size() < times; i++) {
            Device.run(0.2);
        }
        assertEquals(text, times, cloud.requests(text).size());
        Device.run(1);
    }

    /** A card as card.EntranceService checks it. */
    static boolean card(String number) {
        return OfflineManager.getInstance().hasPermissionByOfflineKey(CryptoUtil.md5Code(number));
    }

    /** A recognised face's account as UserFaceService checks it offline. */
    static boolean face(long accountId) {
        OfflineManager m = OfflineManager.getInstance();
        return m.hasPermissionByOfflineAccountId(accountId) != null && m.hasIdentityByAccountId(accountId);
    }

    @Test
    public void syncStoresEachKindThenAsksOnlyForNewerRowsAndTheClearBroadcastWipesThem() throws Exception {
        try (Cloud cloud = new Cloud()) {
            OfflineManager m = bootWithExampleCommunity(cloud);
            await(cloud, "\"imageTime\":\"1700000400\"", 1);
            assertEquals(2, m.countHouses());
            assertEquals(2, m.countKeys());
            assertEquals(2, m.countResidents());
            assertEquals(1700000000000001L, m.getIdentityUpdateState().getLastedDownloadTime());
            assertEquals(1700000101000002L, m.getHouseUpdateState().getLastedDownloadTime());
            assertEquals(1700000201000002L, m.getKeyUpdateState().getLastedDownloadTime());
            assertEquals(1700000301000002L, m.getHouseMemberUpdateState().getLastedDownloadTime());
            assertEquals(1700000400, m.getUserFaceByFaceCode("F10001").getImageTime());
            assertEquals(OfflineManager.RECORD_STATE_NORMAL, m.getUserFaceByFaceCode("F10001").getRecordState());
            assertTrue(card("12345678"));
            assertTrue(face(10001));
            assertFalse(face(10002)); // its entrance service expired in 2020

            // the server deletes key 501 and lets member 301's entrance service expire
            cloud.reply(ACTIONS[2], "[{\"when\":{\"lastedUpdateTime\":1700000201000002},\"data\":{\"keyBit\":{\"bits\":32,\"hexBits\":8},"
                    + "\"keys\":[{\"id\":501,\"keyMd5\":\"25d55ad283aa400af464c76d713c07ad\",\"state\":1,\"deleted\":2,\"updateMicroTime\":1700000202000003}]}},"
                    + "{\"data\":{\"keyBit\":{\"bits\":32,\"hexBits\":8},\"keys\":[]}}]");
            cloud.reply(ACTIONS[3], "[{\"when\":{\"lastedUpdateTime\":1700000301000002},\"data\":{\"houseMembers\":[{\"id\":301,\"type\":2,"
                    + "\"houseIds\":[101],\"accountId\":10001,\"state\":1,\"entranceServiceExpiredTime\":1600000000,\"updateMicroTime\":1700000302000003}]}},"
                    + "{\"data\":{\"houseMembers\":[]}}]");
            // as HomeV2Activity.onResume and the WebSocket's OfflineUpdate ask for a download now
            Device.broadcast(true, DownloadOfflineDataIntentServiceV2.OFFLINE_SERVICE_START_RUNNING_ACTION);
            await(cloud, "\"lastedUpdateTime\":\"1700000302000003\"", 1);
            assertEquals(3, cloud.requests("\"lastedUpdateTime\":\"0\"").size()); // houses, keys, residents: once each
            assertFalse(card("12345678"));
            assertFalse(face(10001));
            assertTrue(card("87654321"));

            // the server no longer has any of it: only a wipe removes what the app holds
            for (String action : ACTIONS) {
                cloud.reply(action, "{}");
            }
            DBService.getInstance().insertOpenLog("open-1", "QTV0000000000000000000001", new Date(), 1, "", "{}", 1);
            Device.broadcast(false, "QUATAVAN_COMMUNITY_SERVICE_CLEAR_OLDER_DATA");
            await(cloud, "\"imageTime\":\"0\"", 2);
            assertEquals(0, DBService.getInstance().findOpenLogByOpenId("open-1").size());
            assertEquals(0, m.countHouses() + m.countKeys() + m.countResidents());
            assertNull(m.getUserFaceByFaceCode("F10001"));
            assertFalse(card("87654321"));

            // a face row without a face code is skipped: the page is asked for once and the sync goes on past it
            JsonArray cases = JsonParser.parseString(Files.readString(new File("stubs/cloud/data", ACTIONS[4] + ".json").toPath())).getAsJsonArray();
            JsonObject data = cases.get(0).getAsJsonObject().getAsJsonObject("data");
            JsonArray faces = new JsonArray();
            faces.add(JsonParser.parseString("{\"faceCode\":\"\",\"imageTime\":1700000399}"));
            faces.addAll(data.getAsJsonArray("faces"));
            data.add("faces", faces);
            cloud.reply(ACTIONS[4], cases.toString());
            Device.broadcast(true, DownloadOfflineDataIntentServiceV2.OFFLINE_SERVICE_START_RUNNING_ACTION);
            await(cloud, "\"imageTime\":\"1700000400\"", 3);
            assertEquals(3, cloud.requests("\"imageTime\":\"0\"").size());
        }
    }
}
