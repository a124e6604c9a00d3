/*
 * Drives SoundboardService directly through onStartCommand with its soundboard action strings, and
 * checks the playback state it reports after each one. Media timing and the playlist come from
 * AudioServiceTest helpers, and every test sets the playlist before sending any action. Between
 * steps the tests wait with AudioServiceTest.idle, so that playback can move on.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Every action is this prefix plus a name such as PLAY or SKIP.
     */
    private static final String ACTION = "com.mivorio.dev781143.app1042051.soundboard.action.";
    /**
     * Built and created through Robolectric for each test object, so no system start or bind is
     * involved.
     */
    private final SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();

    private AudioService.PlaybackState send(String action) {
        return send(new Intent(ACTION + action));
    }

    /**
     * Every intent carries track index 0 under the AudioService extra key, with flags 0 and start
     * id 1. The state is read after idle(20).
     */
    private AudioService.PlaybackState send(Intent intent) {
        service.onStartCommand(intent.putExtra(AudioServiceTest.PACKAGE + "extra.TRACK_INDEX", 0), 0, 1);
        AudioServiceTest.idle(20);
        return service.getState();
    }

    @Test
    public void takesEachOfItsActions() {
        AudioServiceTest.mediaLastsOneSecond();
        service.setPlaylist(AudioServiceTest.tracks());
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY"));
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE"));
        // The conditional actions are sent only in states where they act: PLAY_IF_PAUSED right
        // after PAUSE, and PAUSE_IF_PLAYING right after it resumes.
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING"));
        assertEquals(AudioService.PlaybackState.Playing, send("SKIP"));
        // SKIP moves the playlist from index 0 to 1, and the REWIND below is expected to bring it
        // back to 0.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, send("REWIND"));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, send("STOP"));
        // The URL action carries the stream address as intent data and a TITLE extra, which must
        // become the now-playing text.
        assertEquals(AudioService.PlaybackState.Playing,
                send(new Intent(ACTION + "URL", Uri.parse("http://localhost:8000/")).putExtra(
                        AudioServiceTest.PACKAGE + "extra.TITLE", "Live")));
        assertEquals("Live", service.getNowPlayingText());
    }

    @Test
    public void playWhilePlayingStartsAgainFromTheStart() {
        AudioServiceTest.mediaLastsOneSecond();
        service.setPlaylist(AudioServiceTest.tracks());
        send("PLAY");
        AudioServiceTest.idle(500);
        // After playing for 500 ms the position must have reached at least 500.
        assertTrue(service.getPosition() >= 500);
        send("PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A second PLAY restarts the track, so the position falls back within the 20 ms that send
        // waits.
        assertTrue(service.getPosition() <= 20);
    }

    @Test
    public void becomingNoisyPausesIt() {
        AudioServiceTest.mediaLastsOneSecond();
        service.setPlaylist(AudioServiceTest.tracks());
        send("PLAY");
        // Sent as a global broadcast on the application context, not through
        // LocalBroadcastManager, and the playing service is expected to pause on it.
        TestSupport.context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle(20);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }
}
