/*
 * Reads a cache file's JSON table on a worker thread with AudioCacheMap.read. Unless the service
 * was destroyed meanwhile, it registers the map with AudioCacheService under the file name. It
 * reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as the last part of a local broadcast action,
 * with the file name and the request's MERGE_AND_DELETE flag, false when absent.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(PACKAGE + "extra.FILENAME");
        String result;
        try {
            final AudioCacheMap map = AudioCacheMap.read(this, file);
            // Checked after the read, so a map read while the service is being destroyed is not
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PACKAGE + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + "extra.FILENAME", file)
                .putExtra(PACKAGE + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PACKAGE + "extra.MERGE_AND_DELETE", false)));
    }
}
