/*
 * Fetches the /7.html status page from the host of a stream URL on a background thread, strips its
 * HTML tags and splits the comma list into a TrackInfo. Any I/O or parse failure yields the shared
 * empty TrackInfo instead of an exception. AsyncTask then hands the result to the
 * TrackInfoCompleteListener on the main thread through onPostExecute, or calls onCancel instead
 * when the task was cancelled.
 */
package com.mivorio.dev781143.app1042051;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's status page, 7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,title".
 */
class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {

    /** Told of a stream's status page and of the statistics read from it. */
    interface TrackListener {
        void onLocationReady(String html, int status);

        void onTrackResolved(TrackInfo info);
    }

    private final TrackInfo.TrackInfoCompleteListener listener;

    RemoteTrackInfoTask(TrackInfo.TrackInfoCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            final URL stream = new URL(urls[0]);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself to anything but a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int read;
                // Checking isCancelled before each 1024-byte read stops the download soon after a
                // cancel; AsyncTask then calls onCancelled rather than onPostExecute, so a partial
                // page never reaches the listener.
                while (!isCancelled() && (read = in.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                }
                return parse(page.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackInfo.empty();
        }
    }

    private static TrackInfo parse(String page) {
        // The split limit of 7 keeps commas inside the title in the last field:
        // "<body>3,1,5,100,2,128,Song, live</body>" becomes listeners 3, status 1, peak 5, max
        // 100, unique 2, bitrate 128 and title "Song, live". The (?s) flag lets a tag that spans
        // lines be removed too.
        final String[] fields = page.replaceAll("(?s)<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not the expected list.
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        final TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoComplete(info);
    }

    @Override
    protected void onCancelled(TrackInfo info) {
        listener.onCancel();
    }
}
