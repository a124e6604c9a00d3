/*
 * Keeps an active cache map of download items keyed by source URI, tied to the cache file name in
 * currentFile, and drives helper services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader persist and read maps by file name, and AudioCacheUpdater records downloads
 * that finished for a cache file that is no longer current. Four inner receivers take those
 * helpers' local broadcasts. They update the map, the pendingDownloads set and the activeDownloads
 * counter, then re-announce the events as AudioCache broadcasts. The service stays in the
 * foreground while activeDownloads is above zero, and when it falls to zero the map is saved if
 * lastChangeTime is past lastSaveTime. onCreate must run before anything broadcasts, because it
 * sets localBroadcaster and registers the receivers.
 */
package com.mivorio.dev781143.app1042051;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio download cache and reports its state through local broadcasts.
 */
public class AudioCacheService extends Service implements ActionTask {

    /**
     * Handles FileDownloader events. Each branch acts only if the event's cache-file name equals
     * currentFile, or if the active map's isDownloaded reports true for the key. Finishing events
     * lower activeDownloads only for downloads this service counts: those for the current file or
     * still in pendingDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.AUDIO_CACHE_FILENAME");
            // startDownload stamps each request with the currentFile of that moment. After a
            // switchFile, events for earlier downloads therefore carry the old name and isCurrent
            // is false; a missing name is never current.
            boolean isCurrent = (file != null && file.equals(currentFile));

            // Adding the key to pendingDownloads makes the later DOWNLOADED, CANCELLED or ERROR
            // event for it count against activeDownloads. Adding a key already in the set changes
            // nothing.
            if ("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(key)) {
                        // Tell UI about it
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            // Tell UI about it
            if ("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded(key)) {

                        String path = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH");
                        // The downloaded flag is set before the state, so anything reacting to the
                        // DOWNLOADED state already sees the flag as true.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // If we got here, the file was downloaded, so if we need to play it, give the PendingIntent a whack
                        if (intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", false)) {
                            PendingIntent resultIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT");
                            if (resultIntent != null) {
                                try {
                                    resultIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // A cancelled intent just means nothing gets played.
                                }
                            }
                        }

                        // Downloads for the current file or started by this service count as active
                        boolean pending = (isCurrent || isPending(key));
                        // The set is dropped to null once it is empty; isPending and
                        // addPendingDownload both handle null.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads started give activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, saves the map if it changed, and stopForeground(true) removes
                        // the notification. The clamp keeps extra events from driving the count
                        // negative.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If this wasn't for the current cache file, let the updater record it in its own file
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH");
                        // All three values must be non-empty, or no updater is started and the key
                        // stays in pendingDownloads.
                        if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.mivorio.dev781143.app1042051.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(key)) {
                        long progress = intent.getLongExtra("com.mivorio.dev781143.app1042051.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev781143.app1042051.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH");
                        // Only the last path segment is shown. "/x/y/a.mp3" gives "a.mp3". A path
                        // with no '/' is searched for a backslash, a path with no separator is
                        // shown whole, and a null path shows empty text.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int ofs = fileName.lastIndexOf('/');
                            if (ofs < 0)
                                ofs = fileName.lastIndexOf('\\');
                            if (ofs >= 0) {
                                fileName = fileName.substring(ofs + 1);
                            }
                        }
                        // The builder is shared, so the text and progress set here stay on it
                        // until startDownload resets the text. The byte counts are narrowed to int
                        // for setProgress, and a missing TOTAL_BYTES gives a maximum of 0.
                        Notification notification = getNotificationBuilder().
                                setContentText(fileName).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // Using the id passed to startForeground replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // Downloads for the current file or started by this service count as active
                        if ((isCurrent || isPending(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the item key in the FILE
                        // extra; without one a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(key, errorMessage);
                        }
                        else {
                            broadcastError();
                        }

                        // Downloads for the current file or started by this service count as active
                        if ((isCurrent || isPending(key))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } // If this was for our cache
                } // This was for somebody
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for the name in savingFile are used, so a
     * result for an earlier save that startSaver has since replaced with another name is ignored.
     * Each outcome clears savingFile, which lets a save of that name start again, and then starts
     * any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // Recording the time the save started makes hasChanged false until a status
                    // change moves lastChangeTime past it, even one made while the saver wrote.
                    lastSaveTime = savingStartTime;
                    // The save is re-announced as an AudioCache SAVED broadcast that carries the
                    // cache file name.
                    final Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(saveIntent);
                    // The name must be cleared, because startSaver ignores requests for a name
                    // equal to savingFile.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            else if ("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results for downloads that finished for a non-current cache file.
     * Keys are matched by the KEY extra only. A key still in pendingDownloads is released from
     * activeDownloads here, because the downloader receiver skipped it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.KEY");
                // Example: a download starts under cache file A and switchFile moves to B.
                // DOWNLOADED arrives with A, isCurrent is false and B's map does not flag the key,
                // so the key stays pending and the updater is started. Its SAVED then lands here,
                // finds the key pending, and lowers the count.
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.PATH");

                    // If we got here, the file was downloaded, so if we need to play it, give the PendingIntent a whack
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", false)) {
                        PendingIntent resultIntent = intent.getParcelableExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT");
                        if (resultIntent != null) {
                            try {
                                resultIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // A cancelled intent just means nothing gets played.
                            }
                        }
                    }

                    // Downloads started by this service count as active
                    if ((isPending(key))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            else if ("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Downloads started by this service count as active
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Downloads started by this service count as active
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                } // If this was for our cache
            } // This was for somebody
        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds. A MERGE_AND_DELETE load, started by
     * loadIfNeeded, folds the active map into the map read from another cache file, makes that map
     * active under currentFile, and retires the other file. A plain load, started by loadFile, is
     * used only when it is for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // A merge load of the current file is ignored, because a map cannot be
                        // merged into itself.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The merge uses whatever map is registered under the loaded name. If
                            // none is registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Merge the current map into 'map' and make it the active one.
                                map.deleteListener = cacheListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;

                                // Have to register cache map for old file name now, so it will be returned when requested
                                registerCacheMap(currentFile, cacheMap);

                                // Delete the source file
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                        @Override
                                        public void onResult(boolean found) {
                                            // Result is ignored on this call
                                        }
                                    }).execute(path);
                                }
                                // The file is marked not found whether or not it existed, so
                                // loadIfNeeded never asks the loader for it again. Its registry
                                // entry is also dropped so the old name no longer returns a map.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }
                        // Only report a load when the maps were merged
                        if (loaded) {
                            // Stamping a change makes hasChanged true, so the merged map is
                            // written under currentFile at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    }
                    else if (filename.equals(currentFile)) {
                        // If no map is registered under the name, activateCache installs an empty
                        // one. Its loadFile call then does nothing, because loadingFile still
                        // holds this name; that is why loadingFile is cleared only afterwards.
                        activateCache(filename, true);

                        // The pending file has now been loaded
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            else if ("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                // Only the load that loadFile is waiting for is re-announced as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            else if ("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                // A merge source that cannot be found is marked so loadIfNeeded skips it from then
                // on; markNotFound ignores a null or empty name. A missing current file gives the
                // generic error.
                if (intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            else if ("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
                // Errors in merge loads are dropped without marking the file, so a later
                // loadIfNeeded tries it again.
                if (!intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }

    }

    // ******************************************************************************
    // Private attributes
    // ******************************************************************************

    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Set in onCreate; every broadcast and receiver registration needs it.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * Field initializers run in source order, so cacheListener, declared above, is already set
     * here. The status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * The cache file that the active map belongs to. An empty value means none, and switchFile's
     * next call then activates the new file directly.
     */
    private String currentFile = "";
    /**
     * A load to start after the running save ends; it is cleared whenever that load starts or
     * completes.
     */
    private String pendingFile = "";
    /**
     * The name of the save in flight, used to drop duplicate requests and to match saver results.
     * It stays null until onCreate sets it to "".
     */
    private String savingFile;
    /**
     * The name of the plain load in flight, used by loadFile to drop duplicates and by the loader
     * receiver to match results. It stays null until onCreate sets it to "".
     */
    private String loadingFile;
    /**
     * The map counts as changed while lastChangeTime is later than lastSaveTime. lastSaveTime only
     * moves to savingStartTime when a save succeeds; all three times start at 0.
     */
    private long lastSaveTime;
    private long savingStartTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads this service started and has not yet seen finish. startDownload raises it and the
     * receivers lower it; reaching 0 saves the map and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Cache maps registered by file name, shared between instances.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Keys of downloads this service still expects to finish; the set is null rather than empty
     * when there are none.
     */
    private Set<String> pendingDownloads;

    private StatusListener statusListener;

    /**
     * Attached as the active map's status listener. Each change stamps lastChangeTime, which makes
     * hasChanged true, broadcasts STATUS_CHANGE with the key in the FILE extra, and then forwards
     * the change to statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The receivers are null until onCreate and again after onDestroy; the null checks keep
     * registration and unregistration from happening twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A null or empty file name is ignored. A null map removes the entry, and a new map for a name
     * replaces the old one. The registry is static, so maps outlive this service instance.
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap)
    {
        if (file != null && file.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(file, cacheMap);
                } else {
                    audioCacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or for an unregistered
     * name.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return (file != null && file.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(file) : null);
    }

    /**
     * Only the active map under currentFile is saved. startSaver does nothing if currentFile is
     * empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes "notfound_" plus the name into the preferences file named after this class, the same
     * key that loadIfNeeded reads; apply writes in the background. Nothing in this class clears
     * the mark.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putBoolean("notfound_" + fileName, true);
                    spe.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCacheMap returns it for
     * that name. savingStartTime is taken before the start so that changes made during the write
     * are newer than the time that becomes lastSaveTime. A second request for the same running
     * name is dropped; a different name replaces savingFile.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (!fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                intent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", fileName);
                savingFile = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If a map is registered for the file, it becomes active, and the current map is merged in
     * when isDefaultFile is true. Otherwise a fresh empty map is registered and the loader is
     * asked to fill it, and the old map's items are not carried over. Example: with no current
     * file, switchFile("a") where "a" is unregistered installs an empty map and starts loading
     * "a".
     */
    private void activateCache(String file, boolean isDefaultFile)
    {
        AudioCacheMap newCacheMap = getCacheMap(file);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(file, cacheMap);
            loadFile(file);
        }
        else {
            // Installs newCacheMap as active, merging our cacheMap into it when requested
            newCacheMap.deleteListener = cacheListener;
            newCacheMap.statusListener = cacheStatusListener;

            if (isDefaultFile && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        // currentFile changes only after the map is in place, so saves and events see a matching
        // pair.
        currentFile = file;
    }

    private boolean hasChanged() {
        // The comparison is strict, so a change stamped in the same millisecond as the save start
        // does not count.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The builder is built once and reused, so settings applied by callers stay on it. The channel
     * id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).// Can't be dismissed manually
                    setShowWhen(false); // Doesn't need a timestamp
        }
        return notificationBuilder;
    }

    private void saveCacheFile(String file)
    {
        // Saves the active map under the given name, which can differ from currentFile when
        // SAVE_CACHE names another file.
        startSaver(file, cacheMap);
    }

    private void addPendingDownload(String key) {
        // The set is created on first use; the receivers reset it to null when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // ******************************************************************************
    // Private methods
    // ******************************************************************************

    void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.STATUS", status.name()); // Pass CacheState to UI
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILE", file); // Which file this applies to
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Shares its action with broadcastErrorFor; the empty FILE extra is what marks it as a general
     * error rather than one for a single item.
     */
    void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILE", "");
        localBroadcaster.sendBroadcast(statusIntent);
    }

    void broadcastErrorFor(String file, String errorMessage) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.ERROR_MESSAGE", errorMessage);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILE", file); // Which file this applies to
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Like the other broadcast helpers, this goes through LocalBroadcastManager, so only receivers
     * in this process with CATEGORY_DEFAULT in their filter get it.
     */
    void broadcastDownloaded(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    void broadcastDeleted(String key, String path) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Called with cache file names from the saver and loader receivers, despite the parameter
     * name.
     */
    void broadcastCancelled(String path) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", path); // Which file this applies to
        localBroadcaster.sendBroadcast(statusIntent);
    }

    void broadcastLoaded(String path) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    void broadcastDownloading(String key, String path) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
        statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(statusIntent);
    }

    void loadFile(String path) {
        // A request for the name already loading is dropped. currentFile is not checked here; the
        // loader receiver uses the result only if the name is still current when it arrives.
        if (path != null && path.length() > 0 && !path.equals(loadingFile)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", path);
            loadingFile = path;
            startService(loaderIntent);

            // If this was the current pending file, clear it.
            if (path.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Safe to call with a null key or while the set is null; both give false.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    // ******************************************************************************
    // ActionTask interface
    // ******************************************************************************

    @Override
    public boolean download(String key)
    {
        // A plain download, with no forced restart and no playback when it finishes.
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, in which case the counter is not raised again.
     * It also returns true when the cached file still exists, setting READY and broadcasting
     * ALREADY_IN_CACHE, and when a download is queued. It returns false with no map, an empty key,
     * or caching turned off.
     */
    @Override
    public boolean startDownload(String key, boolean restart, boolean play, PendingIntent resultIntent)
    {
        // Don't download a file more than once.
        if (isPending(key)) {
            return true;
        }

        if (cacheMap == null || key == null || key.length() == 0) {
            return false;
        }

        // Don't download a file that's already in the cache unless forced
        if (!restart && cacheMap.isInCache(key))
        {
            final String path = cacheMap.getCachePath(key);

            File cached = new File(path);
            if (cached != null && cached.exists()) {

                cacheMap.setState(key, CacheItem.CacheState.READY);
                final Intent statusIntent = new Intent();
                statusIntent.setAction("com.mivorio.dev781143.app1042051.AudioCache.broadcast.ALREADY_IN_CACHE");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
                statusIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH", path);
                localBroadcaster.sendBroadcast(statusIntent);
                return true;
            }
        }

        // With caching turned off nothing is queued.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        // The counter is raised and the service put in the foreground only for a download that
        // goes ahead, so that its finishing broadcast lowers the count again.
        final Notification notification = getNotificationBuilder().
                setContentText("").
                build();
        // Each increment here is matched by one decrement when the download's finishing event
        // arrives, as long as the key is counted as pending or current by then.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // Past the checks: queue the item in the cache map and kick off the download
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);
        new File(cacheMap.getDirectory()).mkdirs();
        cacheMap.setPath(key, cacheMap.createCachePath(key));
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.TO_PATH", cacheMap.getCachePath(key));
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", play);
        // The cache file name lets the receivers tell, via isCurrent, whether the finished
        // download still belongs to the active map.
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.TIMESTAMP", System.currentTimeMillis());
        if (resultIntent != null) {
            intent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT", resultIntent);
        }

        // OVERWRITE is always false toward the downloader, whatever the restart argument was.
        intent.putExtra("com.mivorio.dev781143.app1042051.extra.OVERWRITE", false);

        // Responses served as text/html are rejected by the downloader
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev781143.app1042051.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // Registering the key makes repeat requests return early and makes its finishing events
        // lower activeDownloads.
        addPendingDownload(key);

        return true;
    }

    @Override
    public CacheItem getItem(String key) {
        // After onDestroy sets cacheMap to null, this and the accessors below return empty or
        // false values instead of failing.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    @Override
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void setItemState(String key, CacheItem.CacheState cacheState) {
        if (cacheMap != null)
            cacheMap.setState(key, cacheState);
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }

    public boolean isDownloaded(String key) {
        return (cacheMap != null ? cacheMap.isDownloaded(key) : false);
    }

    public boolean isInCache(String key) {
        return (cacheMap != null ? cacheMap.isInCache(key) : false);
    }

    public String getCachePath(String key) {
        return (cacheMap != null ? cacheMap.getCachePath(key) : "");
    }

    /**
     * The absolute path of a cache file name; a path that is already absolute is returned as it
     * is.
     */
    public String getCacheFilePath(String fileName) {
        // Example: "a.cache" resolves against AudioCacheMap.EMPTY's directory, while "/x/a.cache"
        // is returned unchanged.
        return new File(fileName).isAbsolute() ? fileName
                : new File(AudioCacheMap.EMPTY.getDirectory(), fileName).getAbsolutePath();
    }

    @Override
    public void switchFile(String file) {
        // An empty name, or the name already current, does nothing. With a current file, its map
        // is registered and saved under the old name, and the new file is activated without
        // merging. With no current file, the new file is activated with the current items merged
        // in. If cacheMap is null, the file is activated without merging.
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, cacheMap);
                    saveCacheFile(currentFile);
                }
                else {
                    activateCache(file, true);
                    return;
                }
            }

            activateCache(file, false);
        }
    }

    @Override
    public void loadIfNeeded(String file) {
        // Starts a merge load for another cache file, unless it was marked not found or is
        // current. The result goes to AudioCacheLoaderReceiver's MERGE_AND_DELETE path.
        // loadingFile is not set, so a cancel of this load is not re-announced.
        if (file.length() > 0) {

            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences sp = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sp != null) {
                    notFound = sp.getBoolean("notfound_" + file, false);
                }
            }

            if (!notFound && !file.equals(currentFile)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FILENAME", file);
                loaderIntent.putExtra("com.mivorio.dev781143.app1042051.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    @Override
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            // Only queued or downloading items are cancelled. The state and counter change later,
            // when the downloader broadcasts CANCELLED.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev781143.app1042051.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev781143.app1042051.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev781143.app1042051.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCachedFile(final String fileName) {
        // The argument is an item key. The result is true whenever the key is in the cache,
        // including when its path is empty; it is false with caching turned off, no map, an empty
        // key, or a key not in the cache.
        if (cacheMap != null && fileName != null && fileName.length() > 0 && CachePreferences.isCacheEnabled()) {

            if (cacheMap.isInCache(fileName)) {
                final String path = cacheMap.getCachePath(fileName);

                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file != null && file.exists()) {

                        // Delete asynchronously and report the result
                        FileCheckTask fileCheckTask = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileCheckTask.execute(path);
                        return true;
                    }
                    else {
                        // The file is already gone, just reset the item
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setState(fileName, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }


    // ******************************************************************************
    // Service overrides
    // ******************************************************************************

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        // Quiet, low-importance channel on Android O and later: hidden on the lock screen,
        // no badge, no lights, no vibration.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                    );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is never used as the working map; a fresh one replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Setup local broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // savingFile and loadingFile become "" only when their receiver is registered, so
                // results can be matched from then on.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Setup local broadcast receivers
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev781143.app1042051.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
}

    @Override
    public void onDestroy() {

        // Unhook broadcast receivers
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Don't risk losing that data!
        saveIfChanged();

        // The map can stay in the static registry, so its listeners are detached to keep it from
        // calling back into this dead service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True means onRebind() is called when clients bind again.
        return true;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Returns an int indicating the status of the start command.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
        // no name is given, DOWNLOAD passes the OVERWRITE extra as restart, and DELETE removes one
        // item. START_NOT_STICKY means the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.START")) {

        }
        else if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.SAVE_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                audioCacheFileName = currentFile;
            }
            // Example: with ONLY_IF_CHANGED true and no status change since the last successful
            // save, the save is skipped; without the flag it always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveCacheFile(audioCacheFileName);
        }
        else if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.LOAD_CACHE")) {
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FILENAME");
            if ((audioCacheFileName == null || audioCacheFileName.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                audioCacheFileName = currentFile;
            }
            loadFile(audioCacheFileName);
        }
        else if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT")
                );
        }
        else if (action.equals("com.mivorio.dev781143.app1042051.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }
}
