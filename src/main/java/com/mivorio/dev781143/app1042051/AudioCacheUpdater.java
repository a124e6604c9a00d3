/*
 * Handles only the SET_DOWNLOADED action, in the foreground. It takes the cache file name, key and
 * path from the intent and uses the map AudioCacheService holds for that file. Failing that, it
 * reads the map from disk, or starts an empty one when the file does not exist. It records the
 * key's file name, downloaded flag and DOWNLOADED state, then writes the file. A local broadcast
 * reports SAVED, CANCELLED or ERROR with the key; only SAVED also carries the path and the
 * request's AUTOPLAY flag and pending intent.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a key as downloaded at a path in a cache file other than the current one, and saves that
 * file, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 4 keeps this notification apart from the saver's 3.
        AudioCacheSaver.startForeground(this, 4);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!(PACKAGE + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        final String file = intent.getStringExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(PACKAGE + "extra.KEY");
        final String path = intent.getStringExtra(PACKAGE + "extra.PATH");
        final Intent result = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + "extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    // A map read here is changed and written but not registered with
                    // AudioCacheService.
                    map = AudioCacheMap.read(this, file);
                } catch (FileNotFoundException e) {
                    // No file yet: an empty map without a delete listener, which the write below
                    // creates on disk.
                    map = new AudioCacheMap(null);
                }
            }
            // The file name is set before the state, so a status listener told of DOWNLOADED
            // already finds the key in the cache.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // On cancel the in-memory changes to a registered map remain; only the write is
            // skipped.
            if (cancelled) {
                result.setAction(PACKAGE + "AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                map.write(this, file);
                result.setAction(PACKAGE + "AudioCacheUpdater.broadcast.SAVED").putExtra(PACKAGE + "extra.PATH", path)
                        .putExtra(PACKAGE + "extra.AUTOPLAY", intent.getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false))
                        .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT",
                                (PendingIntent) intent.getParcelableExtra(PACKAGE + "extra.AUTOPLAY_INTENT"));
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result.setAction(PACKAGE + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
