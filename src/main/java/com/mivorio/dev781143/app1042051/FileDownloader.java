package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles the downloading of file URIs to the specified path.
 */
public class FileDownloader extends IntentService {

    /**
     * Download the data from a resource identified by fromUri, and write it to the file designated
     * by toPath. If the toPath argument represents an existing directory then the filename will be
     * guessed using {@link URLUtil#guessFileName(String, String, String)}.
     *
     * @param fromUri               the URI from which to download.
     * @param toPath                the local file to be downloaded to.
     * @param acceptHeader          comma-separated list of MIME types to be accepted.
     * @param unacceptableMimeTypes MIME types which are not to be downloaded.
     * @param overwriteExisting     whether an existing file should be replaced.
     * @param intent                the intent that requested the download; its extras are added to broadcasts.
     * @return the file downloaded, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwriteExisting,
                              Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // When the destination is a directory, the file name comes from the URI; an underivable
        // name is an argument error, not an IOException, so it propagates instead of being
        // broadcast.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file is reported as downloaded without touching the network, as is any
        // result when overwriting is off.
        if (!overwriteExisting && toFile.exists()) {
            return toFile;
        }
        final WifiManager.WifiLock wifiLock =
                ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so a single release always frees the lock however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);

                // Some devices do not support a Wi-Fi lock; the error is ignored.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toUri = toFile.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_DOWNLOADING);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Extras of the request intent are copied first so the fixed extras put afterwards
                // override any with the same key.
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, toUri);
            localBroadcastManager.sendBroadcast(broadcast);

            // Download the file, reporting progress to the listener
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            FileDownloadTask.download(
                    fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // The lock is released on every path, including when acquire failed and the lock is
            // not held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Reached also when the download was cancelled; the caller checks the cancelled flag to
        // tell the cases apart.
        return toFile;
    }

    /**
     * @param fromUri The URI that was being downloaded.
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @param fromUri      The URI that was being downloaded.
     * @param errorMessage The message describing the error.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Intent action that can be used to cancel an active download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev781143.app1042051.FileDownloader.action.CANCEL";
    /**
     * Broadcast action sent when the file download has been cancelled.
     */
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.CANCELLED";
    /**
     * Broadcast action sent when the file has been downloaded.
     */
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Broadcast action sent when a file download starts.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Broadcast action sent when an error occurs downloading the file.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast action sent following progress made while downloading the file.
     */
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev781143.app1042051.FileDownloader.broadcast.PROGRESS";

    /**
     * The accept header to pass to servers to request only the required content types.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev781143.app1042051.extra.ACCEPT_HEADER";

    /**
     * MIME types that should not be downloaded.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev781143.app1042051.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The URI from which to download the file.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev781143.app1042051.extra.FROM_URI";

    /**
     * The error message describing the error that occurred in an attempt to download the file.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev781143.app1042051.extra.ERROR_MESSAGE";

    /**
     * The number of bytes that have been downloaded so far.
     * Supplied with broadcast {@link #BROADCAST_PROGRESS}.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev781143.app1042051.extra.PROGRESS_BYTES";

    private final class DownloadProgressListener implements FileDownloadTask.DownloadListener {
        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloadedBytes, totalBytes, intent);
            }
            // Returning true tells the download task to stop; progress is no longer broadcast once
            // cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        volatile boolean cancelled;

        private String fromUri;
        private long   totalBytes;
        private Intent intent;
    }

    /**
     * Broadcasts the progress of a download.
     *
     * @param fromUri        The source URI.
     * @param progressBytes  Total downloaded bytes of the file so far.
     * @param totalBytes     Total size of the file in bytes.
     * @param intent         Original intent.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Determines if existing files should be overwritten. If not, the file will just be returned.
     * Defaults to <code>true</code>.
     */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev781143.app1042051.extra.OVERWRITE";

    /**
     * The local file path to which the data should be written. Can represent an existing file or a
     * directory in which case a filename will be guessed from the URI.
     */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev781143.app1042051.extra.TO_PATH";

    /**
     * The timestamp of a download request. A cancel request whose timestamp is earlier than that of
     * the running download does not cancel it; a missing timestamp always matches.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev781143.app1042051.extra.TIMESTAMP";

    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * The total number of bytes to be downloaded (equivalent to the file size).
     *
     * @see #EXTRA_PROGRESS_BYTES
     */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev781143.app1042051.extra.TOTAL_BYTES";

    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Initializes a new instance of this service.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also aborts any download in progress through the listener's flag.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy only lets the queue run out.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in volatile fields so onStartCommand, running on the main thread, can compare a
        // cancel request against the download in progress on the worker thread. A cancel of an
        // earlier request does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing parameters are reported as an error broadcast rather than thrown, so listeners
        // still learn of the failed request.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwriteExisting, intent);
        // Checked before the result because a cancelled download may still have returned a file;
        // the cancelled broadcast takes precedence over the downloaded one.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    // A zero timestamp on either side matches anything; otherwise the cancel must
                    // be at least as new as the running request, so a stale cancel for an earlier
                    // request of the same URI is ignored.
                    final boolean timestampOK = timestamp == 0L ||
                            this.timestamp == 0L || timestamp >= this.timestamp;
                    // A cancel with no URI stops whatever is running; an empty URI never matches,
                    // and a non-empty one must equal the URI currently being handled.
                    if (fromUri == null || (fromUri.length() > 0 &&
                            fromUri.equals(this.fromUri) &&
                            timestampOK)) {
                        // Both flags are set because the listener reports its own copy to the
                        // download loop, while the service flag is read by onHandleIntent after
                        // downloadFile returns.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast carries the URI being handled, not the one in the cancel
                        // intent, which may be null.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // Cancel intents are also passed on and queued behind the downloads still waiting, so the
        // service stops once the queue is empty and not before.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts a successful download event of a file that was downloaded from <code>fromUri</code>
     * to <code>toUri</code>.
     *
     * @param fromUri The source URI.
     * @param toUri   The destination URI.
     */
    private void broadcastDownloaded(String fromUri, String toUri, Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
