/*
 * Tests the three playlist manager services, Audio600980, Audio600992 and Audio600989, by starting
 * them with action intents and reading the first broadcast that comes back. Before calling send, a
 * test sets prefix to the manager's getActionPrefix(); send uses it both for the action names and
 * for the broadcast names it listens to. Expansion works on the manager's static current playlist,
 * so a test calls setCurrentPlaylist before expanding. Saving and loading go through
 * test_playlist.json in the app's files directory.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this fixed prefix for all three managers; only actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Replaced in each send before the service starts, so its received list begins empty for that
     * request. cancelStopsTheExpansion keeps the previous collector to see what arrives later.
     */
    private TestSupport.Broadcasts broadcasts;
    private String prefix;

    /**
     * Builds the action from prefix, for example prefix + "action.LOAD", starts the manager
     * through services, waits until at least one broadcast has arrived and returns the first. Any
     * broadcasts that come later stay in broadcasts.received.
     */
    private Intent send(Class<? extends Service> manager, String action, Intent extras) {
        broadcasts = new TestSupport.Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        services.start(manager, extras.setAction(prefix + "action." + action));
        services.waitFor(() -> !broadcasts.received.isEmpty());
        return broadcasts.received.get(0);
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, while 1 makes a file a few milliseconds old
     * STALE.
     */
    private Intent load(Class<? extends Service> manager, String file, long maxAge) {
        return send(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Every manager expands the same Audio600980 resource arrays. SAVE_AFTER_EXPANDING makes
     * PLAYLIST_SAVED follow PLAYLIST_EXPANDED.
     */
    private Intent expand(Class<? extends Service> manager) {
        return send(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600980_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600980_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600980_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600980_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * A playlist with a name and no tracks. LOAD later reports this name as PLAYLIST_ID.
     */
    private static Playlist empty() {
        final Playlist.Builder builder = new Playlist.Builder(TestSupport.context());
        builder.name = "Audio600980/test";
        return builder.build();
    }

    /**
     * The text after the last dot, so "...broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
     */
    private static String action(Intent intent) {
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    /** A saved file that is not a playlist ends the load in ERROR_LOADING, not in LOADING. */
    private void loadOfABrokenFile(Class<? extends Service> manager) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any saved playlist with the text "not
        // json".
        try (java.io.OutputStream out = TestSupport.context().openFileOutput(FILE, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        final Intent broken = load(manager, FILE, 0L);
        assertEquals("PLAYLIST_NOT_LOADED", action(broken));
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    /** A cancelled expansion sends one error: the next request's error comes right after it. */
    private void cancelStopsTheExpansion(Class<? extends Service> manager) {
        // The cancel is sent before the expand, and it still makes that expand end in an error.
        services.start(manager, new Intent(prefix + "action.CANCEL"));
        final Intent error = expand(manager);
        assertEquals("ERROR", action(error));
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // Kept because the next send replaces broadcasts with a new collector.
        final TestSupport.Broadcasts afterCancel = broadcasts;
        send(manager, "LOAD", new Intent());
        // Two entries, the cancelled expansion's ERROR and the LOAD's error, show that the cancel
        // produced no further broadcast.
        assertEquals(2, afterCancel.received.size());
        assertEquals("ERROR_LOADING", afterCancel.received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    /** EXPAND with saving, then LOAD of what it saved, for one manager. */
    private void expandSaveAndLoad(Class<? extends Service> manager) {
        assertEquals("PLAYLIST_EXPANDED", action(expand(manager)));
        // The expand's first broadcast has already been checked; this waits for the save that
        // follows it.
        services.waitFor(() -> broadcasts.received.size() == 2);
        assertEquals("PLAYLIST_SAVED", action(broadcasts.received.get(1)));
        final Intent loaded = load(manager, FILE, 86400000L);
        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertEquals("Audio600980/test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void audio600980ManagerLoadsExpandsAndSaves() throws Exception {
        prefix = Audio600980_PlaylistManager.getActionPrefix();
        // With no saved file, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        final Intent missing = load(Audio600980_PlaylistManager.class, FILE, 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        loadOfABrokenFile(Audio600980_PlaylistManager.class);
        // A failed load must clear the loading flag.
        assertFalse(Audio600980_PlaylistManager.isLoading(TestSupport.context()));

        Audio600980_PlaylistManager.setCurrentPlaylist(empty());
        expandSaveAndLoad(Audio600980_PlaylistManager.class);
        final Playlist expanded = Audio600980_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The third entry of the resource arrays is a live stream at the local server's root.
        assertEquals("http://localhost:8000/", expanded.getItemUri(2));
        assertTrue(expanded.getItem(2).trackType.isLiveStream());
        assertFalse(Audio600980_PlaylistManager.isLoading(TestSupport.context()));
        assertFalse(Audio600980_PlaylistManager.isSaving(TestSupport.context()));

        // Makes the saved file older than the 1 ms maxAge used next.
        Thread.sleep(5);
        final Intent stale = load(Audio600980_PlaylistManager.class, FILE, 1L);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // LOAD without FILENAME ends in an ERROR broadcast, not in PLAYLIST_NOT_LOADED.
        final Intent noName = send(Audio600980_PlaylistManager.class, "LOAD", new Intent());
        assertEquals("ERROR", action(noName));
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));

        TestSupport.context().deleteFile(FILE);
        // SAVE writes the current playlist again after the file has been deleted.
        assertEquals("PLAYLIST_SAVED", action(send(Audio600980_PlaylistManager.class, "SAVE",
                new Intent().putExtra(EXTRA + "FILENAME", FILE))));
        assertTrue(TestSupport.context().getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsTheExpansion() {
        prefix = Audio600980_PlaylistManager.getActionPrefix();
        Audio600980_PlaylistManager.setCurrentPlaylist(empty());
        cancelStopsTheExpansion(Audio600980_PlaylistManager.class);
        // Only the first manager's expanding flag is checked after a cancel.
        assertFalse(Audio600980_PlaylistManager.isExpanding(TestSupport.context()));

        prefix = Audio600992_PlaylistManager.getActionPrefix();
        Audio600992_PlaylistManager.setCurrentPlaylist(empty());
        cancelStopsTheExpansion(Audio600992_PlaylistManager.class);

        prefix = Audio600989_PlaylistManager.getActionPrefix();
        Audio600989_PlaylistManager.setCurrentPlaylist(empty());
        cancelStopsTheExpansion(Audio600989_PlaylistManager.class);
    }

    @Test
    public void theOtherManagersExpandSaveAndLoad() throws Exception {
        prefix = Audio600992_PlaylistManager.getActionPrefix();
        // Each manager starts by failing on a broken file, then expands, saves and reloads.
        loadOfABrokenFile(Audio600992_PlaylistManager.class);
        Audio600992_PlaylistManager.setCurrentPlaylist(empty());
        expandSaveAndLoad(Audio600992_PlaylistManager.class);
        assertEquals(3, Audio600992_PlaylistManager.getCurrentPlaylist().size());

        prefix = Audio600989_PlaylistManager.getActionPrefix();
        loadOfABrokenFile(Audio600989_PlaylistManager.class);
        Audio600989_PlaylistManager.setCurrentPlaylist(empty());
        expandSaveAndLoad(Audio600989_PlaylistManager.class);
        assertEquals(3, Audio600989_PlaylistManager.getCurrentPlaylist().size());
    }
}
