/*
 * Unit tests of Playlist: how the current index moves at the ends under each repeat mode, how
 * shuffling behaves, how PlaylistLoader writes and reads a playlist, and how PlaylistExpander
 * replaces .pls and .m3u entries with the tracks they list. Each test mutates its own three-track
 * playlist from AudioServiceTest.tracks(). The expander tests serve the playlist texts from a
 * local HTTP server and also read assets of the app.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh copy of the three
     * tracks.
     */
    private final Playlist playlist = AudioServiceTest.tracks();

    /**
     * The URIs in index order, which lets the tests compare order with toString().
     */
    private static List<String> uris(Playlist playlist) {
        final List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItemUri(i));
        }
        return uris;
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        // Index 2 is the last track. Before any mode is set, a manual next there fails and leaves
        // the index unchanged.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays the same index when a track completes, but a manual next at the end
        // still fails.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        // ALL_TRACKS wraps around in both directions: next goes from 2 to 0, and previous goes
        // from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // With OFF, previous at index 0 stays at 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsEveryItemAndTheCurrentOne() {
        final List<String> before = uris(playlist);
        playlist.setCurrentIndex(1);
        final AudioItem current = playlist.getCurrentItem();
        final Playlist same = AudioServiceTest.tracks();
        // A separate instance holding the same tracks starts out in the same order.
        assertTrue(same.isSameOrder(playlist));
        // Twenty shuffles of three items, so that the isSameList check below does not rest on a
        // single random draw.
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
        }
        final List<String> after = uris(playlist);
        assertTrue(after.containsAll(before) && after.size() == before.size());
        // A reference comparison: the current item stays the same object after shuffling.
        assertTrue(current == playlist.getCurrentItem());
        // matches still holds after shuffling, but stops holding once the ids differ.
        assertTrue(same.matches(playlist));
        assertFalse(same.isSameList(playlist));
        same.id = "other";
        assertFalse(same.matches(playlist));
    }

    @Test
    public void theLoaderWritesAndReadsThePlaylistWithItsSaveTime() throws Exception {
        playlist.title = "Title";
        final long before = System.currentTimeMillis();
        // The loader records the save time; the read timestamp must lie between before and the
        // moment of reading.
        new Playlist.PlaylistLoader(playlist).write(TestSupport.context(), "test.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(TestSupport.context(), "test.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        final Playlist read = loader.createPlaylist(TestSupport.context());
        assertTrue(read.isSameOrder(playlist));
        assertTrue(read.matches(playlist));
        assertEquals("Title", read.title);
        assertEquals("Track two", read.getItem(1).title);
        assertTrue(read.getItem(2).trackType.isLiveStream());
        try {
            new Playlist.PlaylistLoader().read(TestSupport.context(), "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // a missing file is told apart from other errors
        }
    }

    /**
     * Two parallel four-array entries: "a.wav" as an asset and the given file as a playlist,
     * titled A and B with descriptions first and second.
     */
    private static Playlist.PlaylistExpander expand(String file) {
        return new Playlist.PlaylistExpander("id", "name").addTracks(new String[]{"a.wav", file},
                new String[]{"A", "B"}, new String[]{"first", "second"}, new String[]{"asset", "playlist"});
    }

    @Test
    public void theExpanderTurnsPlsAndM3uFilesIntoTheirEntries() throws Exception {
        new Playlist.Builder(TestSupport.context());
        // Two entries: the first has length -1 and becomes a live stream, the second has length
        // 120 and no title.
        final String pls = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8000/\nTitle1=Live\nLength1=-1\n"
                + "File2=http://localhost:8000/a.mp3\nLength2=120\nVersion=2\n";
        final String m3u = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8000/live\n#EXTINF:200,Song\nsong.mp3\n";
        final HttpServer server = TestSupport.server(exchange -> {
            // Paths ending in .pls get the PLS text and all others get the M3U text.
            final byte[] body = (exchange.getRequestURI().getPath().endsWith(".pls") ? pls : m3u)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            final Playlist fromPls = expand(TestSupport.url(server, "/list.pls")).build();
            // The playlist entry is replaced by its two entries, so two tracks become three.
            assertEquals("[a.wav, http://localhost:8000/, http://localhost:8000/a.mp3]", uris(fromPls).toString());
            assertEquals("Live", fromPls.getItem(1).title);
            assertTrue(fromPls.getItem(1).trackType.isLiveStream());
            // An entry without a title of its own gets the playlist entry's title B and
            // description second.
            assertEquals("B", fromPls.getItem(2).title);
            assertEquals(AudioItem.TrackType.FILE, fromPls.getItem(2).trackType);
            assertEquals("second", fromPls.getItem(2).description);

            final Playlist fromM3u = expand(TestSupport.url(server, "/list.m3u")).build();
            // The relative entry song.mp3 is kept as written.
            assertEquals("[a.wav, http://localhost:8000/live, song.mp3]", uris(fromM3u).toString());
            assertEquals("Radio", fromM3u.getItem(1).title);
            assertTrue(fromM3u.getItem(1).trackType.isLiveStream());
            assertEquals(AudioItem.TrackType.FILE, fromM3u.getItem(2).trackType);
            // The id comes from the expander's constructor.
            assertEquals("id", fromM3u.id);
        } finally {
            server.stop(0);
        }
        // the app's own playlist asset, and a missing one
        assertEquals("http://localhost:8000/", expand("stream.pls").build().getItemUri(1));
        // A playlist asset that does not exist makes build return null.
        assertNull(expand("missing.pls").build());
    }

    @Test
    public void aCancelledExpanderBuildsNothing() {
        // A new expander reports pending before anything has happened.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        assertTrue(expander.isPending());
        // A cancel made before addTracks still makes build return null.
        expander.cancel();
        expander.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"a"}, new String[]{"asset"});
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }
}
