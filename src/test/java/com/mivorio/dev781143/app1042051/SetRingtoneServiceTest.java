/*
 * Tests the service that puts a bundled audio asset in media storage and makes it the default
 * ringtone, notification or alarm sound. Each case starts the service through TestSupport.Services
 * with an audio item, a folder and a sound type. It then runs the main looper until one of the two
 * result broadcasts arrives, and checks which action it was.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and result actions are all this prefix plus a short name, and Broadcasts.actions()
     * keeps only the text after the last dot, so results compare as "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1042051.SetRingtoneService.";
    /**
     * Services creates each service class once, so repeated set calls reuse one created service
     * and only deliver new start commands to it.
     */
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Registers itself with LocalBroadcastManager on construction and records only these two
     * actions.
     */
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

    /**
     * Returns the short action name of the first result broadcast for one request. The clear
     * matters because the loop calls this three times, and the wait would otherwise end at once on
     * the earlier result.
     */
    private String set(String uri, int type) {
        broadcasts.received.clear();
        services.start(SetRingtoneService.class, new Intent(TestSupport.context(), SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", type));
        // The result may come from a worker thread, so waitFor idles the main looper every 10 ms,
        // for up to 10 seconds, until a broadcast is recorded.
        TestSupport.waitFor(() -> !broadcasts.received.isEmpty());
        return broadcasts.actions().get(0);
    }

    @Test
    public void setsEachTypeOfSound() throws Exception {
        // types and folders are parallel arrays: index i pairs a sound type with the standard
        // directory its copy must be filed under.
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", set("silence1.wav", types[i]));
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(TestSupport.context(), types[i]);
            assertNotNull(sound);
            try (InputStream copy = TestSupport.context().getContentResolver().openInputStream(sound);
                 Cursor row = TestSupport.context().getContentResolver().query(sound,
                         new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                int length = 0;
                while (copy.read() != -1) {
                    length++;
                }
                // The stored copy must be exactly 4044 bytes long, counted by reading the stream
                // one byte at a time to its end.
                assertEquals(4044, length);
                assertTrue(row.moveToFirst());
                // RELATIVE_PATH is matched only by prefix, so a path below the standard directory
                // also passes.
                assertTrue(row.getString(0).startsWith(folders[i]));
            }
        }
    }

    @Test
    public void aMissingAssetSetsNothing() {
        // A missing asset must give the ERROR broadcast and leave the alarm default unset.
        assertEquals("ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(TestSupport.context(), RingtoneManager.TYPE_ALARM));
    }
}
