/*
 * Drives AudioCacheService under Robolectric through its intents, against a local HTTP server from
 * TestSupport, and checks its broadcasts, item states, cache files and foreground state. The
 * server answers /missing.mp3 with 404 and sends any other path as ten bytes in two writes; for
 * /slow.mp3 it holds back the second write until the release latch opens. Each test starts from a
 * freshly switched cache file with its start-up broadcasts cleared. The teardown releases any held
 * response, stops the services and the server and registers null for the cache file.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    private static final String CACHE = PACKAGE + "AudioCache.";
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Records only these six cache result broadcasts, which the tests look up by full action.
     */
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(CACHE + "broadcast.DOWNLOADED",
            CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
            CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
    /**
     * Keeps the second half of /slow.mp3 back so a download can be caught in DOWNLOADING; stop
     * counts it down so no server thread stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        server = TestSupport.server(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 10 is "audio" plus "bytes"; the flush sends the first five bytes before the
            // slow path starts waiting.
            exchange.sendResponseHeaders(200, 10);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("audio".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write("bytes".getBytes(StandardCharsets.US_ASCII));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        url = TestSupport.url(server, "/song.mp3");
        cache = services.start(AudioCacheService.class, new Intent(CACHE + "action.START"));
        cache.switchFile("audio_cache.dat");
        // Waits for the ERROR broadcast the service sends after the cache file is switched, then
        // clears the record so each test sees only its own broadcasts.
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.ERROR") != null);
        broadcasts.received.clear();
    }

    @After
    public void stop() {
        release.countDown();
        services.destroy();
        server.stop(0);
        // Registers null under the cache file name, the same step the first test uses before
        // reloading, so no map carries into the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /**
     * AUTOPLAY is true exactly when a PendingIntent is given, and that PendingIntent goes in
     * AUTOPLAY_INTENT.
     */
    private void download(String uri, PendingIntent autoplay) {
        services.start(AudioCacheService.class, new Intent(CACHE + "action.DOWNLOAD")
                .putExtra(PACKAGE + "extra.FROM_URI", uri).putExtra(PACKAGE + "extra.AUTOPLAY", autoplay != null)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
    }

    private boolean inForeground() {
        // The shadow keeps the last startForeground notification and whether stopForeground was
        // called; foreground here means a notification was posted and not stopped since.
        return !shadowOf(cache).isForegroundStopped() && shadowOf(cache).getLastForegroundNotification() != null;
    }

    @Test
    public void downloadsPlaysSavesAndLoadsBack() throws Exception {
        final Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, TestSupport.context(), AudioService.class);
        // The autoplay PendingIntent starts AudioService with the play action, so a finished
        // download should leave AudioService running.
        download(url, PendingIntent.getService(TestSupport.context(), 1, play, PendingIntent.FLAG_IMMUTABLE));
        // The service enters the foreground as soon as the download starts, before the transfer
        // finishes.
        assertTrue(inForeground());
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.SAVED") != null);
        assertEquals("[DOWNLOADED, SAVED]", broadcasts.actions().toString());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.getItem(url).cacheActive);
        // The cached file must hold both halves the server wrote.
        assertEquals("audiobytes", new String(Files.readAllBytes(new File(cache.getCachePath(url)).toPath()),
                StandardCharsets.US_ASCII));
        // The path worked out from the url and the path from the item's file name must be the same
        // file.
        assertEquals(cache.getCachePath(url), cache.getCacheFilePath(cache.getItem(url).fileName));
        assertNotNull(services.running.get(AudioService.class.getName()));
        assertFalse(inForeground());

        // the saved map is read back by the loader
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache.setItemState(url, CacheItem.CacheState.NONE);
        services.start(AudioCacheService.class, new Intent(CACHE + "action.LOAD_CACHE"));
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.LOADED") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void anItemAlreadyInTheCacheIsNotDownloadedAgain() {
        download(url, null);
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.SAVED") != null);
        // A second download of a saved item is answered with ALREADY_IN_CACHE, leaves the item
        // READY and never enters the foreground.
        download(url, null);
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertFalse(inForeground());
    }

    @Test
    public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
        cache.setItemState(url, CacheItem.CacheState.QUEUED);
        final File file = TestSupport.context().getFileStreamPath("audio_cache.dat");
        services.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE"));
        services.deliver();
        // Waits up to about 10 s (2000 polls of 5 ms) for the saver to create the file, then
        // changes the item while it may still be writing.
        for (int wait = 0; !file.exists() && wait < 2000; wait++) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        cache.setItemState(url, CacheItem.CacheState.ERROR);
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.SAVED") != null);
        broadcasts.received.clear();
        // ONLY_IF_CHANGED must still lead to SAVED, which shows the change made during the first
        // write was not counted as already saved.
        services.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.SAVED") != null);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        // After a delete the file is gone, cacheActive is false and the state is READY, not NONE.
        download(url, null);
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.SAVED") != null);
        final File file = new File(cache.getCachePath(url));
        services.start(AudioCacheService.class, new Intent(CACHE + "action.DELETE").putExtra(PACKAGE + "extra.FROM_URI", url));
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).cacheActive);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void anErrorAndACancelEndTheForegroundState() {
        // A 404 ends in ERROR and out of the foreground; the slow path is then caught mid-transfer
        // in the foreground, and cancelDownload turns it to CANCELLED and out of the foreground.
        final String missing = TestSupport.url(server, "/missing.mp3");
        download(missing, null);
        services.waitFor(() -> cache.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(inForeground());

        final String slow = TestSupport.url(server, "/slow.mp3");
        download(slow, null);
        services.waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(inForeground());
        cache.cancelDownload(slow);
        services.waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(inForeground());
    }

    @Test
    public void loadIfNeededMergesAnOlderCacheFileAndDeletesIt() throws Exception {
        // A separate cache file holding one DOWNLOADED item, which loadIfNeeded should merge in.
        final AudioCacheMap older = new AudioCacheMap(null);
        older.setState("http://localhost:8000/old.mp3", CacheItem.CacheState.DOWNLOADED);
        older.write(TestSupport.context(), "Audio600980_cache.dat");
        cache.setItemState(url, CacheItem.CacheState.QUEUED);
        // The merge adds the older file's item while the QUEUED state set just before is kept, and
        // the older file is deleted afterwards.
        cache.loadIfNeeded("Audio600980_cache.dat");
        services.waitFor(() -> broadcasts.find(CACHE + "broadcast.LOADED") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem("http://localhost:8000/old.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        services.waitFor(() -> !TestSupport.context().getFileStreamPath("Audio600980_cache.dat").exists());
        // With the older file gone, a second call starts no service.
        cache.loadIfNeeded("Audio600980_cache.dat");
        assertEquals(null, shadowOf(TestSupport.context()).getNextStartedService());
    }
}
