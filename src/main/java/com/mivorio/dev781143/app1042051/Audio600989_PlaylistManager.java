/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, driven by the
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome as a local
 * broadcast. The static currentPlaylist carries data between requests: a successful load or expand
 * replaces it, and save and expand read it. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static isLoading, isSaving and isExpanding checks can
 * read it without a service instance. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, so it can flag tasks that the worker thread is running.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600989_PlaylistManager extends IntentService {

    /**
     * ACTION_CANCEL has no branch in onHandleIntent; it only takes effect in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.broadcast.ERROR";

    /**
     * The extras use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 hours; a load uses it only when the intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;

    /**
     * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
     * they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each short-lived service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * once set, it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader during a load and the writer during a save, so cancelling it can interrupt
     * either one.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio600989_PlaylistManager() {
        super("Audio600989_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio600989_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh enough, and tells
     * AudioService about it; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                long start = System.currentTimeMillis();
                loadTask.read(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Measured against the moment the read began; for example, a file stamped
                    // 1,000 ms before start gives an age of 1,000.
                    long age = start - loadTask.timestamp;
                    // With a positive maxAge, a timestamp later than start gives a negative age
                    // and counts as STALE, as does any age over the limit.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a loader built from the playlist; a null or empty filename, a null playlist
     * or a write error all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a static getStatus call made right afterwards sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager",
                    Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(error);
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored name that matches no constant makes valueOf
     * throw.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev781143.app1042051.Audio600989.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load task is cancelled on destroy, but not while saving, so a file write in progress
        // is not cut short.
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                loadTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to the 24-hour limit, while createLoadIntent passes 0 to
            // disable it.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_MILLISECS);
             if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                 Playlist newPlaylist = loadPlaylist(filename, maxAge);
                 // Cancellation takes priority over the result, so a playlist read just before a
                 // cancel is dropped and never becomes current.
                 if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(filename, null);
                 } else {
                     if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                     } else {
                         Intent broadcast = new Intent();
                         broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                         // Carries STALE, NOT_FOUND or ERROR_LOADING, which loadPlaylist set
                         // before returning null.
                         broadcast.putExtra(EXTRA_STATUS, status.name());
                         broadcast.putExtra(EXTRA_FILENAME, filename);
                         broadcaster.sendBroadcast(broadcast);
                     }
                 }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist; its id is kept for error broadcasts even though
            // currentPlaylist may later be replaced.
            Playlist playlist = currentPlaylist;
            String playlistId = playlist != null ? playlist.id : null;
            Playlist newPlaylist = null;
            if (playlist != null) {
                // The four resource arrays are passed together to addTracks, which receives them
                // as parallel lists of files, titles, descriptions and types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still enables saving when the flag is set; savePlaylist then
                // reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this request ran stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            expandTask.author = playlist.author;
                            expandTask.year = playlist.year;
                            expandTask.album = playlist.album;
                            expandTask.imageUrl = playlist.imageUrl;
                            newPlaylist = expandTask.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a built playlist is discarded if
                // the expander was cancelled meanwhile.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the playlist as it was before expansion and runs before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }


                    // Runs after the EXPANDED broadcast, so receivers see the expanded playlist
                    // before its save result arrives.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Expanding needs a loaded playlist; with none there is no id to include in the
                // error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the time this request runs, which may be null
            // and then gives ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag tasks that
        // onHandleIntent is running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loadTask != null) {
                loadTask.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }

            if (expandTask != null) {
                expandTask.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent ignores it because
        // no action branch matches.
        return super.onStartCommand(intent, flags, startId);
    }
}
