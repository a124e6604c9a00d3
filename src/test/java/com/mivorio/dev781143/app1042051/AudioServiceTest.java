/*
 * Exercises AudioService under Robolectric: it is built directly, given a playlist from resource
 * arrays, and sent play, pause, stop, skip and rewind intents through its ServiceController.
 * ShadowMediaPlayer is set so every source prepares in 10 ms and plays for 1000 ms, and the main
 * looper is advanced by hand, so the test clock decides when preparation ends and when a track
 * finishes. Assertions read the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts along
 * with the state of the service and playlist.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(PACKAGE + "broadcast.STATE_CHANGED",
            PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED", PACKAGE + "broadcast.ERROR");
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    /** Every source plays for one second after preparing for 10 ms. */
    static void mediaLastsOneSecond() {
        // MediaInfo(1000, 10) means 1000 ms of media and a 10 ms preparation delay, which is why
        // send idles 20 ms and the track-end test idles 1010 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    }

    static Playlist tracks() {
        final Playlist.Builder builder = new Playlist.Builder(TestSupport.context());
        builder.name = "tracks";
        // A fresh Playlist on each call; the tests rely on its second track being titled "Track
        // two" and on there being at least three tracks.
        return builder.addTracks(TestSupport.context(), R.array.Audio600992_track_files,
                R.array.Audio600992_track_titles, R.array.Audio600992_track_descriptions,
                R.array.Audio600992_track_types).build();
    }

    static void idle(int ms) {
        // Advances the paused main looper by ms, running any callbacks that fall due, such as the
        // end of preparation or of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Before
    public void startService() {
        mediaLastsOneSecond();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = tracks();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // startCommand(0, 1) delivers the intent to onStartCommand; the 20 ms idle that follows
        // covers the 10 ms preparation.
        controller.withIntent(new Intent(action).putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        idle(20);
    }

    private List<String> states() {
        // Collects the STATE extra of each STATE_CHANGED broadcast in the order received.
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesAndStopsAnAssetTrack() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Track two", broadcasts.find(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT"));
        // The duration comes from the shadow's 1000 ms media info.
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // After stop the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void skipAndRewindMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        // Skip moves from index 0 to 1 and rewind back to 0, and playback goes on throughout.
        send(service.getSkipAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track two", service.getNowPlayingText());
        send(service.getRewindAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // 1010 ms goes past the 1000 ms track end, so with the playlist's initial repeat mode
        // playback moves from index 1 to 2 and keeps playing.
        idle(1010);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // ONE_TRACK replays index 2, ALL_TRACKS then wraps to index 0, and with OFF, playback
        // started again on track 2 stops at its end without moving.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        idle(1010);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        idle(1010);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        idle(1010);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManager() {
        final Intent load = new Intent(TestSupport.context(), SoundboardService.class).setAction("load");
        // A play for playlist "other" does not start at once: the service fires the
        // PLAYLIST_LOAD_INTENT, which shows up as the started "load" service, and broadcasts no
        // state.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + "extra.PLAYLIST_ID", "other")
                .putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", PACKAGE + "Test.PlaylistManager.")
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(TestSupport.context(), 1, load, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        idle(20);
        assertEquals("load", shadowOf(TestSupport.context()).getNextStartedService().getAction());
        assertTrue(states().isEmpty());

        final Playlist other = tracks();
        other.id = "other";
        // The loaded playlist is handed to the service, then PLAYLIST_LOADED is broadcast under
        // the manager prefix given in the play intent, which makes the service switch to that list
        // and play track index 1.
        AudioService.onPlaylistLoaded(other);
        LocalBroadcastManager.getInstance(TestSupport.context()).sendBroadcast(
                new Intent(PACKAGE + "Test.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle(20);
        assertTrue(service.getPlaylist().isSameList(other));
        assertEquals(1, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError() {
        // Pointing track 0 at an asset that does not exist makes playback fail: the ERROR message
        // names the uri and the state ends as Stopped.
        playlist.getItem(0).uri = "missing.wav";
        send(service.getPlayAction(), 0);
        assertTrue(broadcasts.find(PACKAGE + "broadcast.ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE")
                .contains("missing.wav"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
