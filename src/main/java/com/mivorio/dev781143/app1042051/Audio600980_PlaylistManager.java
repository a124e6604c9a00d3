/*
 * IntentService that loads, expands and saves playlists on its worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so static helpers such as isLoading can read progress from other
 * components. Results go out through LocalBroadcastManager as PLAYLIST_* or ERROR broadcasts. A
 * loaded or expanded playlist is held in the static currentPlaylist, which EXPAND and SAVE take as
 * input, so a LOAD or setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand
 * on the main thread, which cancels the loader and expander that onHandleIntent is using.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600980_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared with the static accessors; it is set after a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing here clears it for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The current worker objects are replaced on each request and kept in fields so that CANCEL and
   * onDestroy can reach them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last value passed to setStatus; broadcasts read the status name from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio600980_PlaylistManager()
  {
    super("Audio600980_PlaylistManager");
  }
  
  /**
   * Returns the playlist only if the read was not cancelled, did not fail and is not older than
   * maxAge; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING set.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is taken before the read, so the age is measured from the start of loading.
        long currAge = System.currentTimeMillis();
        this.loader.read(this, filename);
        if (!this.loader.isCancelled())
        {
          boolean loadError = this.loader.hasFailed();
          if (!loadError)
          {
            long loadedAge = currAge - this.loader.timestamp;
            // A maxAge of 0 turns the age check off, and a timestamp in the future also counts as
            // stale. Example: a one-day maxAge of 86400000 and data saved 25 hours ago give
            // 90000000, which is STALE.
            if ((maxAge > 0L) && ((loadedAge < 0L) || (loadedAge > maxAge)))
            {
              setStatus(PlaylistStatus.STALE);
              return null;
            }
            Playlist playlist = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          }
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    // A cancelled read returns null without setting a status; the caller reports the cancel.
    return null;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename; bad input or an IOException leads to ERROR_SAVING and an
   * ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writing loader is stored in the field while the status is SAVING, so onDestroy leaves
      // it running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every action and broadcast string in this class starts with this prefix; the extras use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.";
  }
  
  /**
   * Builds an explicit LOAD intent with MAX_AGE 0, which turns the staleness check off; an intent
   * without that extra gets one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.LOAD", null, context, Audio600980_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * commit() writes synchronously, so readStatus in another component sees the value straight
   * away; the stored value outlives the service until a later setStatus overwrites it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The filename and playlist id extras are added only when they are non-null, so receivers must
   * allow for them to be missing.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    // EXPANDING counts as loading in isLoading and as saving in isSaving.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
   * name that is not a PlaylistStatus constant.
   */
  private static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast call depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while the status is SAVING, so a write in progress continues; an
    // active expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread and handles one queued intent at a time.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded before the filename is checked, so even a missing filename briefly
        // shows as loading.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the three cancel signals turns the result into CANCELLED_LOADING, even when a
        // playlist was read.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // PLAYLIST_NOT_LOADED carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
        // so receivers can tell why it failed.
        if (playlist == null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        else if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      else
      {
        if ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND builds a new playlist from currentPlaylist plus the tracks given in resources;
          // with no current playlist it fails with ERROR_EXPANDING and no id.
          Playlist source = currentPlaylist;
          if (source != null)
          {
            String sourceId = source.id;
            String filename;
            Playlist playlist = null;
            // The four resource ids name the string arrays passed to addTracks as urls, titles,
            // descriptions and track types.
            int filesResId = intent.getIntExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpand;
            // An empty filename turns saving after expansion off; a null filename does not, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
              saveAfterExpand = false;
            } else {
              saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            if (this.cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, source.id);
              return;
            }
            else if (source != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // The expander goes into the field before the build, so a CANCEL arriving on the
                // main thread can stop it mid-build.
                this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                if (this.expander != null)
                {
                  String[] urls = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(typesResId);
                  // The id and name go in through the constructor; the other metadata is copied
                  // from the source here.
                  this.expander.author = source.author;
                  this.expander.imageUrl = source.imageUrl;
                  this.expander.description = source.description;
                  this.expander.webUrl = source.webUrl;
                  playlist = this.expander.addTracks(urls, titles, descriptions, trackTypes).build();
                }
              }
            }
            // A cancel during the build takes priority over any playlist that was built.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, source.id);
              return;
            }
            if (playlist != null)
            {
              // Order: EXPANDED is set, AudioService is told about the source playlist,
              // currentPlaylist is replaced, PLAYLIST_EXPANDED is sent, and then the optional save
              // moves the status on to SAVING and SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(source);
              if (playlist != null)
              {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = playlist;
                broadcast.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
              }
              if (saveAfterExpand) {
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, sourceId);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.SAVE".equals(action))
        {
          String filename;
          // Saves currentPlaylist under the FILENAME extra; SAVING is set here, and set again
          // inside savePlaylist when the inputs are valid.
          Playlist playlist = currentPlaylist;
          setStatus(PlaylistStatus.SAVING);
          filename = intent.getStringExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME");
          savePlaylist(playlist, filename);
        }
        else
        {
          "com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.CANCEL".equals(action);
        }
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while an earlier intent is still running; the intent is still passed to super, which queues
    // it like any other.
    if ((intent != null) && ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
