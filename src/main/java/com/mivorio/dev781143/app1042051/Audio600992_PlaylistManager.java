/*
 * Runs playlist loading, expansion and saving as queued requests, one at a time on the service's
 * worker thread, and reports each outcome through local broadcasts. A LOAD reads a named file,
 * accepts it only if it is recent enough and makes it the shared current playlist. An EXPAND
 * builds a new playlist from the current one plus string-array resources and may then save it; a
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context. A CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the service and marking the running loader or expander cancelled, which the worker
 * thread checks after its work.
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

public class Audio600992_PlaylistManager extends IntentService {

    /**
     * Prefix of every action and broadcast name below; the extra keys use a different prefix and
     * are not built from it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.";
    /**
     * Name of the private preferences file used by both setStatus and the static getStatus, so the
     * static checks see what the service wrote.
     */
    private static final String PREFS_NAME = "com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Each broadcast is sent through the local broadcaster with the default category added, so
     * listeners match on these names within the app.
     */
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for rejected requests, save and expand failures and cancellations, carrying
     * EXTRA_STATUS and, where known, the file name or playlist id; a load that finds no usable
     * file sends PLAYLIST_NOT_LOADED instead.
     */
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS";

    /* Maximum age of a playlist, in milliseconds. Currently one day. */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String STATUS_PREF = "STATUS";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both reading and writing; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker thread runs it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the expander of the most recent EXPAND and stays set afterwards, so its cancelled
     * state is also checked by later LOAD requests.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand and read by the LOAD and EXPAND handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, which runs before any request is handled, so every broadcast path can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives one service instance and is shared with callers of the static getter
     * and setter; here it is replaced only by a successful LOAD or EXPAND and read by EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;


    public Audio600992_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio600992_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept a file of any age, so the one-day default never
        // applies to intents built here.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio600992_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the file through a new loader kept in the field so a CANCEL can reach it, and returns
     * the playlist only when the read completes and is fresh enough; otherwise null with the
     * status telling why. AudioService learns of an accepted playlist here, before the caller's
     * own cancellation check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist p = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {

            try {
                // Taken before reading, so the measured age does not include the time spent
                // reading the file.
                long now = System.currentTimeMillis();

                playlistLoader.read(this, filename);

                // A cancelled load returns null and leaves the status unchanged, normally LOADING;
                // a failed one sets ERROR_LOADING.
                if (!playlistLoader.isCancelled()) {

                    if (!playlistLoader.hasFailed()) {

                        // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
                        // before now is STALE; a timestamp later than now gives a negative age,
                        // accepted only when the maximum is non-positive.
                        long age = now - playlistLoader.timestamp;

                        // A non-positive maximum age accepts a playlist of any age.
                        if ((maxAgeMillisecs <= 0L) || (age >= 0L && age <= maxAgeMillisecs)) {
                            p = playlistLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(p);

                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                }

            } catch (FileNotFoundException e) {
                // Caught before the more general IOException, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                p = null;

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                p = null;
            }

        }

        return p;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise writes through
     * a loader wrapping the playlist, kept in the field so onDestroy can tell a save is running.
     * Success leaves SAVED and sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {

                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast success.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }

        }

    }

    /**
     * Updates the in-memory status and persists its enum name; commit writes before returning, so
     * a later static status check reads the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF, s.name());
                editor.commit();
            }

        }

    }

    /**
     * Reads the status field, so callers set the status first, and every call here does; null
     * arguments are simply left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast the error with the current status.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * Reads the persisted status rather than a field, so it works from any context without a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return (s == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return (s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains(STATUS_PREF)) {

                s = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }

        }

        return s;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a running load, unless a save is in progress.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {

            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        // Cancel a running expansion.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always sets 0, meaning
                // no age limit.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A load counts as cancelled if the service was flagged or the loader or last
                    // expander was marked cancelled; then CANCELLED_LOADING is reported even if a
                    // playlist was read, and currentPlaylist keeps its old value.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (playlist != null) {

                            // Broadcast success.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);

                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                int filesResId, titlesResId, descriptionsResId, typesResId;
                boolean save = false;
                String filename = null;

                Playlist playlist = null;
                // Expansion starts from the shared current playlist; without one the request ends
                // with ERROR_EXPANDING and an error carrying no id.
                Playlist p = currentPlaylist;

                if (p != null) {
                    playlistID = p.id;

                    // Missing resource-id extras default to 0; each of the four must name an
                    // existing string-array resource for getStringArray to succeed.
                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, so with the flag set saving
                    // is attempted and savePlaylist ends in ERROR_SAVING; an empty name turns
                    // saving off.
                    save = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived earlier ends the request here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;

                    } else {

                        if (p != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // The new playlist keeps the id and name of the current one, and
                                // title, author, description and version are copied across below;
                                // only the tracks come from the resources.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(p.id, p.name);

                                if (playlistExpander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    playlistExpander.title = p.title;
                                    playlistExpander.author = p.author;
                                    playlistExpander.description = p.description;
                                    playlistExpander.version = p.version;
                                    playlist = playlistExpander.addTracks(files, titles, descs, types)
                                            .build();
                                }

                            }

                        }

                    }

                    // The expander's cancelled state decides between this branch and
                    // CANCELLED_EXPANDING; a null result that was not cancelled gives
                    // ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {

                        if (playlist != null) {
                            // On success AudioService is notified with the previous playlist p,
                            // then currentPlaylist is replaced and PLAYLIST_EXPANDED sent; a
                            // requested save follows, moving the status through SAVING to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(p);

                            if (playlist != null) {

                                // Broadcast success.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            if (save) {
                                savePlaylist(playlist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here so status checks see the request at once; savePlaylist sets it again,
                // or ERROR_SAVING when there is no current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which again marks unfinished loader and expander
                // work cancelled.
                stopSelf();
            }

        }

        // The CANCEL intent is still passed on and queued, reaching onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
