/*
 * Deletes the file named by the first path on AsyncTask's worker thread, then passes the outcome
 * to the callback on the main thread.
 */
package com.mivorio.dev781143.app1042051;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    interface FileCheckCallback {
        void onResult(boolean success);
    }

    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        final File file = new File(paths[0]);
        // A failed delete still counts as success when the file is absent, so a path that never
        // existed also gives true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
