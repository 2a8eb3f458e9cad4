package com.quatavan.openAudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatavan.Cloud;
import com.quatavan.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioUpdateServiceTest {

    /**
     * The ads server's prompt sounds are downloaded and kept only when their MD5 matches; the
     * sound list the device settings push is downloaded too, without the entries that fail.
     */
    @Test
    public void promptSoundsAreDownloadedAndChecked() throws Exception {
        try (Cloud cloud = new Cloud()) {
            new File(cloud.data, "files").mkdirs();
            Files.write(new File(cloud.data, "files/a31.mp3").toPath(), "thirty-one".getBytes());
            Files.write(new File(cloud.data, "files/a32.mp3").toPath(), "thirty-two".getBytes());
            Files.write(new File(cloud.data, "files/a41.mp3").toPath(), "forty-one".getBytes());
            // the MD5 of "thirty-one" (lower case, as servers send it); 32's is wrong
            cloud.reply("EntranceDevice/audioAd", "{\"result\":\"OK\",\"audios\":["
                    + "{\"id\":\"31\",\"ext\":\"mp3\",\"url\":\"http://{host}/files/a31.mp3\",\"md5\":\"a72a4e80bd1f6223f5b56c2ad5c1beab\"},"
                    + "{\"id\":\"32\",\"ext\":\"mp3\",\"url\":\"http://{host}/files/a32.mp3\",\"md5\":\"00000000000000000000000000000000\"}]}");
            cloud.provision();
            Device.boot();

            // the first poll, 2 s after start
            assertTrue(cloud.await("GET /files/a32.mp3", 10));
            Device.run(0.5);
            File dir = RuntimeEnvironment.getApplication().getFilesDir();
            // The file for 32 is on disk even though its checksum does not match; what shows it
            // was rejected is its absence from the saved list.
            assertTrue(new File(dir, "audios/adList/32.mp3").exists());
            assertEquals("[31]", ids("audio_ad_list"));
            // With 31 the only accepted entry, its downloaded file becomes the current open sound.
            assertEquals(new File(dir, "audios/adList/31.mp3").getPath(), AudioUpdateService.getInstance().getCurrentOpenAudioPath());

            // the device settings push a sound list; 42 is not on the server
            Device.broadcast(true, "QUATAVAN_OPEN_SAVE_AUDIO_LIST", "list=["
                    + "{\"id\":\"41\",\"ext\":\"mp3\",\"url\":\"" + cloud.url() + "/files/a41.mp3\",\"isDefaultRewardAudio\":true},"
                    + "{\"id\":\"42\",\"ext\":\"mp3\",\"url\":\"" + cloud.url() + "/files/a42.mp3\"}]");
            // The request for 42 is awaited even though the server has no such file; only 41 is
            // then expected in the saved list.
            assertTrue(cloud.await("GET /files/a42.mp3", 5));
            Device.run(0.5);
            assertEquals("[41]", ids("audio_list"));
            // 41 carries isDefaultRewardAudio, so its file becomes the reward sound path.
            assertEquals(new File(dir, "audios/list/41.mp3").getPath(), AudioUpdateService.getInstance().getCurrentRewardAudioPath());
        }
    }

    /**
     * Reads a string set from the audio_config preferences, with an empty set when the key is
     * missing, and pulls each entry's id out of its JSON text with a regex. An entry without an id
     * field stays whole, because replaceAll leaves unmatched text as it is. The TreeSet sorts and
     * removes repeats, so two entries for 41 still give "[41]".
     */
    private static String ids(String key) {
        Set<String> ids = new TreeSet<>();
        for (String entry : RuntimeEnvironment.getApplication().getSharedPreferences("audio_config", Context.MODE_PRIVATE).getStringSet(key, Set.of())) {
            ids.add(entry.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1"));
        }
        return ids.toString();
    }
}
