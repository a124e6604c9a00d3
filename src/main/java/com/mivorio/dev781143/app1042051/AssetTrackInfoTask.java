/*
 * Reads a track's tags on a background thread from an asset's file descriptor, using
 * FileTrackInfoTask.read. The result goes to the listener on the main thread, or an empty
 * TrackInfo when the retriever throws. A cancelled task calls the listener's onCancel instead.
 */
package com.mivorio.dev781143.app1042051;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets.
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancellableTask {
    private final TrackInfo.TrackInfoCompleteListener listener;

    AssetTrackInfoTask(TrackInfo.TrackInfoCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; the offset and length pick out the asset's bytes
            // inside the file that holds it.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return FileTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Runs on success and on failure, so the retriever is released and the descriptor
            // closed either way.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
                // the file stays open until the app ends
            }
        }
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
