/*
 * Tests the background tasks that build a TrackInfo: one fetches a stream's statistics page over
 * HTTP, and the others read tags from a file path or from an asset descriptor. All of them report
 * through one listener, which stores the result or a cancel flag in one-element arrays. Each check
 * runs the main looper until one of those is set. The remote cases run against a local HTTP server
 * whose reply bodies a latch can hold back, so that cancelling can be tested.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * One-element arrays let the anonymous listener write results. Tests reset result[0] to null
     * before reusing it, because each wait looks for a non-null value.
     */
    private final TrackInfo[] result = new TrackInfo[1];
    private final boolean[] cancelled = new boolean[1];
    private final TrackInfo.TrackInfoCompleteListener listener = new TrackInfo.TrackInfoCompleteListener() {
        @Override
        public void onTrackInfoComplete(TrackInfo info) {
            result[0] = info;
        }

        @Override
        public void onCancel() {
            cancelled[0] = true;
        }
    };

    /**
     * Serves page for a request to /7.html and the word "stream" for any other path, starts the
     * task on a URL ending in /;stream.mp3, and returns what the listener got, or null once
     * cancelled. With a latch count of zero the server answers at once. With a count of one the
     * task is cancelled right after it starts, and only then is the body released.
     */
    private TrackInfo remote(String page, CountDownLatch release) throws Exception {
        final HttpServer server = TestSupport.server(exchange -> {
            final byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") ? page : "stream")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Headers are already sent, and the body waits here on the latch for up to 10
                // seconds.
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            task.execute(TestSupport.url(server, "/;stream.mp3"));
            if (release.getCount() > 0) {
                task.cancel(true);
                release.countDown();
            }
            TestSupport.waitFor(() -> result[0] != null || cancelled[0]);
            return result[0];
        } finally {
            // In finally, so a failing task still frees the port; stop(0) stops with no delay.
            server.stop(0);
        }
    }

    @Test
    public void remoteTaskReadsTheStreamStatistics() throws Exception {
        // The body holds seven comma-separated fields: current listeners, status, peak, max,
        // unique, bitrate, then the title. The title keeps its own comma, so
        // "12,1,30,100,9,128,Artist - Song, live" gives bitrate 128 and the title "Artist - Song,
        // live".
        final TrackInfo info = remote("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist - Song, live</body></html>", new CountDownLatch(0));
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getStreamTitle());
    }

    @Test
    public void remoteTaskGivesEmptyForAnotherPageAndCancels() throws Exception {
        // A page without the statistics body gives the shared empty instance, checked by identity.
        assertSame(TrackInfo.empty(), remote("<html><body>Not found</body></html>", new CountDownLatch(0)));
        // Cleared so the cancelled run below cannot see the previous result.
        result[0] = null;
        // A count of one takes the cancel path, so the listener's onCancel must fire.
        remote("1,1,1,1,1,1,x", new CountDownLatch(1));
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileAndAssetTasksReadTheTags() throws Exception {
        final File file = new File(TestSupport.context().getCacheDir(), "song.mp3");
        final String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Metadata bitrate is in bits per second, and the expected 128 means the task divides
        // 128000 by 1000.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        new FileTrackInfoTask(listener).execute(path);
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("Song", result[0].getStreamTitle());
        assertEquals("Artist", result[0].artist);
        assertEquals("Album", result[0].album);
        assertEquals("1999", result[0].year);
        assertEquals(128, result[0].bitrate);

        // Asset metadata is keyed by file descriptor, start offset and length, so the task must
        // hand the retriever that same triple.
        final AssetFileDescriptor asset = TestSupport.context().getAssets().openFd("audio/silence1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        result[0] = null;
        new AssetTrackInfoTask(listener).execute(asset);
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("Nobody", result[0].artist);
        // With only an artist registered, the title reads as an empty string.
        assertEquals("", result[0].getStreamTitle());

        result[0] = null;
        // silence2 has no metadata registered, so the task must report the shared empty instance.
        new AssetTrackInfoTask(listener).execute(TestSupport.context().getAssets().openFd("audio/silence2.wav"));
        TestSupport.waitFor(() -> result[0] != null);
        assertSame(TrackInfo.empty(), result[0]);
    }
}
