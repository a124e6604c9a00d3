/*
 * Tests the FileDownloader service under Robolectric against a local HTTP server that each test
 * builds through TestSupport, judging the result by the broadcasts collected in broadcasts and by
 * the file left at toFile. A test installs a handler in server, starts the service through
 * download, and then blocks on broadcasts.await for the action it expects before asserting. For
 * the cancel tests, serveTrackUntilCancelled makes the handler stall halfway through the body, so
 * cancel commands reach the service while a download is still running. stopServer needs every test
 * to have assigned server.
 */
package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The prefix of every broadcast action. The assertions on broadcasts.actions() compare only
     * the part after it, such as "DOWNLOADING".
     */
    private static final String BROADCAST = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.";
    /**
     * Built as a field, so each test instance has its collector for the five actions before any
     * download starts.
     */
    private final TestSupport.Broadcasts broadcasts = new TestSupport.Broadcasts(BROADCAST + "DOWNLOADING",
            BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    /**
     * Assigned by every test; stopServer dereferences it with no null check.
     */
    private HttpServer server;
    /**
     * The target file in the app's cache directory; the tests check both its content and whether
     * it exists.
     */
    private final File toFile = new File(TestSupport.context().getCacheDir(), "track.mp3");

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ServiceController<FileDownloader> download(boolean overwrite) {
        final Intent intent = new Intent(TestSupport.context(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/track.mp3"))
                .putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getAbsolutePath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")))
                .putExtra(FileDownloader.EXTRA_OVERWRITE, overwrite)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 5L);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        final byte[] body = "ID3 audio bytes".getBytes(StandardCharsets.US_ASCII);
        // A one-element array, because the handler lambda can capture only effectively final
        // locals and runs on the server's thread.
        final String[] accept = new String[1];
        server = TestSupport.server(exchange -> {
            accept[0] = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 15 bytes is the total that the PROGRESS broadcast has to
            // report.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        download(true);
        final Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(toFile.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(5L, downloaded.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0));
        // The exact sequence: a 15-byte body yields a single PROGRESS between DOWNLOADING and
        // DOWNLOADED.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", broadcasts.actions().toString());
        final Intent progress = broadcasts.find(BROADCAST + "PROGRESS");
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("audio/*", accept[0]);
        assertEquals("ID3 audio bytes", new String(Files.readAllBytes(toFile.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        // The response type carries a charset parameter and is still refused, because the test
        // expects ERROR whose message contains "text/html".
        server = TestSupport.server("text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.US_ASCII));
        download(true);
        final Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        // A refused download must not leave even a partial file behind.
        assertFalse(toFile.exists());
    }

    @Test
    public void keepsAnExistingFileWhenNotOverwriting() throws Exception {
        // Puts a file in place before the download starts; download(false) must leave it alone.
        Files.write(toFile.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        final int[] requests = new int[1];
        server = TestSupport.server(exchange -> {
            requests[0]++;
            // Any request would fail with a 500 and no body. A request count of 0 shows that the
            // service skipped the network entirely.
            exchange.sendResponseHeaders(500, -1);
        });
        download(false);
        // Keeping an existing file still ends in DOWNLOADED, not in an error.
        broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(0, requests[0]);
        assertEquals("old", new String(Files.readAllBytes(toFile.toPath()), StandardCharsets.US_ASCII));
    }

    /**
     * started is counted down by the handler once /track.mp3 has sent its first 4 bytes; cancelled
     * is counted down by the test to release the rest of the body.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch cancelled = new CountDownLatch(1);

    /** Serves 8 bytes a file; /track.mp3 stops after 4 of them until the test counts down cancelled. */
    private void serveTrackUntilCancelled() throws Exception {
        server = TestSupport.server(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 8);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4]);
                out.flush();
                // Only /track.mp3 stalls. Any other path, such as /next.mp3, gets all 8 bytes at
                // once.
                if (exchange.getRequestURI().getPath().equals("/track.mp3")) {
                    started.countDown();
                    // The wait is bounded at 10 seconds so that a failing test cannot hold the
                    // server thread forever.
                    cancelled.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[4]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void cancelOfTheRunningUriEndsInCancelled() throws Exception {
        serveTrackUntilCancelled();
        final ServiceController<FileDownloader> controller = download(true);
        // From here on the service is known to be mid-download.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The cancel goes to the same controller and names the running URI and timestamp, with
        // startId 2.
        controller.withIntent(new Intent("com.mivorio.dev781143.app1042051.FileDownloader.action.CANCEL")
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/track.mp3"))
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 5L)).startCommand(0, 2);
        cancelled.countDown();
        // the cancel's own broadcast, then the worker's once the download has stopped
        TestSupport.waitFor(() -> broadcasts.actions().lastIndexOf("CANCELLED") > broadcasts.actions().indexOf("CANCELLED"));
        assertNull(broadcasts.find(BROADCAST + "DOWNLOADED"));
        assertFalse(toFile.exists());
    }

    @Test
    public void aCancelWithoutExtrasStopsTheRunningDownloadAndKeepsTheQueue() throws Exception {
        serveTrackUntilCancelled();
        final ServiceController<FileDownloader> controller = download(true);
        // The queued request carries only a URI and a path, so it uses the service's defaults for
        // the other extras.
        final File queuedFile = new File(TestSupport.context().getCacheDir(), "next.mp3");
        final Intent queued = new Intent(TestSupport.context(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/next.mp3"))
                .putExtra(FileDownloader.EXTRA_TO_PATH, queuedFile.getAbsolutePath());
        // Queued behind /track.mp3, which is still downloading when the cancel arrives.
        controller.withIntent(queued).startCommand(0, 2);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A cancel with no extras must stop the running download but not the queued one.
        controller.withIntent(new Intent("com.mivorio.dev781143.app1042051.FileDownloader.action.CANCEL"))
                .startCommand(0, 3);
        // a request after the cancel, so that the cancel has been handled once it is downloaded
        controller.withIntent(queued).startCommand(0, 4);
        cancelled.countDown();
        // Two DOWNLOADED broadcasts mean that both queued requests for /next.mp3 have finished.
        TestSupport.waitFor(() -> broadcasts.actions().lastIndexOf("DOWNLOADED") > broadcasts.actions().indexOf("DOWNLOADED"));
        // CANCELLED names the stalled URI, not the queued one.
        assertEquals(TestSupport.url(server, "/track.mp3"),
                broadcasts.find(BROADCAST + "CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(TestSupport.url(server, "/next.mp3"),
                broadcasts.find(BROADCAST + "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertNull(broadcasts.find(BROADCAST + "ERROR"));
        assertFalse(toFile.exists());
        // 8 is the full body served for any path other than /track.mp3.
        assertEquals(8, queuedFile.length());
    }
}
