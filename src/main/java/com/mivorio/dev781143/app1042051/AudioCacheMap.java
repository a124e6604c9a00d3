/*
 * Keeps one cache file's table as a concurrent map from key to CacheItem. Each setter creates the
 * item on first use, and lookups of unknown keys answer with CacheItem.empty() rather than null.
 * Cached audio lies under Android/data/<package>/cache/audio on external storage, and only the
 * bare file name is stored per item; full paths are rebuilt against that folder. read and write
 * move the table to and from a JSON object in the app's private files, and mergeFrom joins two
 * tables, reporting deletions to the DeleteListener.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key-to-item table of one cache file. The cached audio files lie in the app's external cache
 * folder; the table itself is read and written as JSON in the app's files folder.
 */
public class AudioCacheMap {

    /**
     * Told of each file that mergeFrom tries to delete, and whether the file is gone afterwards.
     */
    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Called by setState with every new state; when null, state changes are not reported.
     */
    StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys, so the lookups below check the key for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Because this inserts a fresh CacheItem for an unknown key, every setter that uses it adds an
     * entry, which makes isDownloaded true for that key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Whether the map has an entry for the key. */
    boolean isDownloaded(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether a cached file is recorded for the key. */
    boolean isInCache(String key) {
        // An entry can exist without a file: a null or empty file name counts as not cached.
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        // Sets only the cacheActive flag; the state is left as it was.
        item(key).cacheActive = downloaded;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    String getDirectory() {
        // Built from the external storage root, e.g.
        // <root>/Android/data/com.mivorio.dev781143.app1042051/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** A path in the cache directory for the key's file. */
    String createCachePath(String key) {
        // The hash prefix keeps apart keys that end in the same file name; a key ending in
        // /song.mp3 gives something like 1a2b3c4d_song.mp3, and a negative hash gives eight hex
        // digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    void setPath(String key, String path) {
        // Only the name is kept, and getCachePath joins it back onto getDirectory(), so the path
        // is expected to lie in that folder.
        item(key).fileName = new File(path).getName();
    }

    String getCachePath(String key) {
        return isInCache(key) ? new File(getDirectory(), items.get(key).fileName).getAbsolutePath() : null;
    }

    /**
     * Takes in the other map's items that this one lacks. Where both have a file for the same key,
     * this map's file stays and the other's is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        // A key missing here takes the other map's CacheItem object itself, not a copy.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            final String theirs = entry.getValue().fileName;
            if (mine == null) {
                items.put(entry.getKey(), entry.getValue());
            } else if (theirs != null && mine.fileName != null && !theirs.equals(mine.fileName)) {
                final File file = new File(getDirectory(), theirs);
                // Counts as deleted when the delete succeeds or the file was already absent.
                final boolean deleted = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /** @throws java.io.FileNotFoundException when there is no such cache file */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file; the loader reports it as
        // FILE_NOT_FOUND and the updater starts an empty map instead.
        try (InputStream in = context.openFileInput(file)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        final AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            final JSONObject entry = json.getJSONObject(key);
            final CacheItem item = map.item(key);
            // state, cacheActive and progress are required and throw JSONException when missing;
            // fileName is optional.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cacheActive = entry.getBoolean("cacheActive");
            item.fileName = entry.optString("fileName", null);
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    void write(Context context, String file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // org.json's put with a null value removes the key, so a null file name is written as
            // absent and read back as null.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("cacheActive", item.cacheActive).put("fileName", item.fileName).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces the whole file with the new JSON.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
