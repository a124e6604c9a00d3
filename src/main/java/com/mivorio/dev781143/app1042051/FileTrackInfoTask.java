/*
 * Reads a track's tags with MediaMetadataRetriever on AsyncTask's worker thread, then hands the
 * result to the listener on the main thread. A completed task calls onTrackInfoComplete; a
 * cancelled one calls onCancel instead.
 */
package com.mivorio.dev781143.app1042051;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, by path or URL.
 */
class FileTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
    private final TrackInfo.TrackInfoCompleteListener listener;

    FileTrackInfoTask(TrackInfo.TrackInfoCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote paths go through the overload that takes a request-header map, which here is
            // empty.
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // release can throw when setDataSource failed, and an exception thrown from finally
            // would replace the result already chosen.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing was opened
            }
        }
    }

    /** The title, artist, album, year and bitrate tags, or empty() when there are none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // When all five tags are missing, the result is empty() and not a TrackInfo full of nulls.
        if (title == null && info.artist == null && info.album == null && info.year == null && bitrate == null) {
            return TrackInfo.empty();
        }
        info.streamTitle = title != null ? title : "";
        // The tag is in bits per second and is stored in kbps with the remainder dropped: "128000"
        // gives 128, and "127999" gives 127.
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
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
