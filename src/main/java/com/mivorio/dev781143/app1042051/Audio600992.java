package com.mivorio.dev781143.app1042051;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio600992 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioListListener, PlaylistAdapter.AudioListMenuListener
{	
	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Context menu groups
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each constant is used as the group id of a context menu entry, while the entry's item id
     * carries the playlist index, so onContextItemSelected branches on the group and acts on the
     * index.
     */
    private final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_SET_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_GET_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD_FILE = 12;
    private final static int MENU_GROUP_PAUSE_DOWNLOAD = 13;
    private final static int MENU_GROUP_START_PLAYBACK = 14;
    private final static int MENU_GROUP_PLAY_LATER = 15;
    private final static int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private final static int MENU_GROUP_STOP_PLAYBACK = 17;
    private final static int MENU_GROUP_RESET_PLAYBACK_STATE = 18;
    private final static int MENU_GROUP_DELETE_FILE = 19;

    // Dialogs
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialog API: showDialog triggers onCreateDialog once and then
     * onPrepareDialog on every show, and removeDialog discards the cached instance.
     */
    final static int DIALOG_GET_TRACK_INFO = 3;

    // Sound types passed to SetRingtoneService
    private final static int SOUND_TYPE_RINGTONE = 1;
    /**
     * getSoundTypeName maps these three values to display names and throws for any other value, so
     * callers must pass one of them.
     */
    private final static int SOUND_TYPE_NOTIFICATION = 2;
    private final static int SOUND_TYPE_ALARM = 4;

    /**
     * The text most recently passed to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance state and compared with the no_track string to decide whether the
     * title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop; a null field therefore means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Bundle keys for the track info dialog state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_LAST_BAD_HTML_7 = "LastBad7Html";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Text shown in the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and
     * each section is hidden when its string is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; it stays null until that dialog is
     * first created, so every reader checks it.
     */
    private View trackInfoView;

    /**
     * The item whose details are being fetched. It is non-null while the progress dialog is meant
     * to be up, and it is saved as a Parcelable so that a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    CancellableTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isHtmlChanged: when they are equal, the remote fetch is
     * skipped and empty info is shown. The field is volatile, so a write on one thread is visible
     * to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Bundle keys for the refresh progress and menu state, so that a recreated activity shows the
     * same refresh action and spinner state.
     */
    private final static String KEY_STATUS_TEXT = "StatusText";
    private final static String KEY_PROGRESS_STARTED = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * True when the track resources say the playlist must go through the manager service. It
     * decides whether onStop saves the playlist and whether onRestart resets ads.
     */
    private boolean playlistExpandable;

    private final static String PLAYLIST_FILENAME = "Audio600992_playlist.json";
    /**
     * 86400000 ms is 24 × 60 × 60 × 1000. It is sent as the load's max age unless track info state
     * is being restored, in which case 0 is sent.
     */
    private final static long MAX_PLAYLIST_AGE_MILLISECS = 86400000;     // one day
    private final static String PACKAGE_NAME = "com.mivorio.dev781143.app1042051";
    /**
     * Intent actions and extra keys that this class sends to Audio600992_PlaylistManager for its
     * load, expand and save requests.
     */
    private final static String EXPAND_ACTION = PACKAGE_NAME + ".Audio600992.PlaylistManager.action.EXPAND";
    private final static String LOAD_ACTION = PACKAGE_NAME + ".Audio600992.PlaylistManager.action.LOAD";
    private final static String SAVE_ACTION = PACKAGE_NAME + ".Audio600992.PlaylistManager.action.SAVE";
    private final static String FILES_RES_ID_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILES_RES_ID";
    private final static String TITLES_RES_ID_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String FILENAME_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME";
    private final static String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Obtained in onCreate. All three receivers register through it, so they only get broadcasts
     * sent in-process through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The toolbar swatch color, also applied as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * When true, and autoPlayTrack is not set, track 0 starts once the service connects or the
     * playlist view refreshes; both paths reset it to false after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean resumingFromConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;       // Set in onCreate().
    /**
     * The refresh menu item. It is null before the menu exists and after the refresh action is
     * removed, in which case showRefreshProgress only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was asked for before the menu existed; onCreateOptionsMenu checks it and
     * starts the progress then.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
	 * is saved in the instance state.
	 */
	boolean showingTrackInfo;
	
	// Shuffle / Repeat
	private final static String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Both modes are stored in getAppPrefs as enum names and parsed back with valueOf.
	 */
	private final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	// Playback state
	private final static String KEY_PLAYER_STATE = "playerState";
	/**
	 * Keys in the activity's own getPreferences file, written by savePlaybackState; KEY_LIST_INDEX
	 * is read back by refreshPlaylistView to restore the scroll position.
	 */
	private final static String KEY_CURRENT_TRACK = "currentTrack";
	private final static String KEY_LIST_INDEX = "listIndex";

	/**
	 * -1 until onCreate resolves it through AppNames; it selects the app name used as the fallback
	 * share text.
	 */
	int colorScheme = -1;

	// Playlist
    private Playlist playlist;

    // Playback
    private ActionTask playbackHelper;
    /**
     * Looked up again by bindPlaybackControls on each call and nulled in onStop, so it always
     * refers to the current layout.
     */
    private SeekBar seekBar;
    /**
     * Remember the request code (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * across the asynchronous permission steps; -1 in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
    private ImageButton playButton; 
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick successive messages replace each other's text
     * instead of queueing.
     */
    private Toast toast = null;
	
    /**
     * ARGB defaults of white with alpha 0xDF (223 of 255). applyToolbarTheme overwrites both from
     * the toolbar theme or the swatch text color.
     */
    private int normalColor = 0XDFFFFFFF;
    /**
     * The dimmer color for inactive shuffle and repeat indicators; normalColor marks them active.
     */
    private int tintColor = 0XDFFFFFFF;
	
    /**
     * bindRequested is set as soon as bindService is called and audioServiceBound only on connect;
     * onStop unbinds when either is set, so a bind that never connected is still released.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
	/**
	 * Gate the matching context menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blink runnable on each run to alternate the visibility of the current-time
     * text.
     */
    private boolean timeTextVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is cleared after
     * its first use, so it starts playback at most once.
     */
    private int autoPlayTrack = -1;
    
    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as no
     * service, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;    // Treat unknown as yes

        return hasService;
    }
    
    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, redraws
     * the list, saves the mode name, and shows an optional toast; a null or empty message shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
    	if (playlist != null)
    	{
    		playlist.shuffleMode = playlistMode;
    		// Shuffling reorders the list in place, so the adapter is told the whole data set
    		// changed.
    		if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    			RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
    			if (audioAdapter != null)
    			{
    				audioAdapter.notifyDataSetChanged();
    			}
    		}
    	}
    	
    	Playlist newList = null;
    	if (audioService != null)
    		newList = audioService.getPlaylist();
    	if (newList != null)
    	{
    		newList.shuffleMode = playlistMode;
    		if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			// isSameOrder is checked so that a service list already in the activity's freshly
    			// shuffled order, such as the same object, is not shuffled a second time and made
    			// to differ from what the list shows.
    			if (playlist == null || ! newList.isSameOrder(playlist))
    				newList.shuffle();
    		}
    	}
    
		updateShuffleIndicator(playlistMode);
		
    	// Save playlist mode
    	SharedPreferences audioPreferences = getAppPrefs();
    	if (audioPreferences != null)
    	{
    		SharedPreferences.Editor editor = audioPreferences.edit();
    		if (editor != null)
    		{
    			editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
    			// commit writes synchronously, so the mode is on disk before getPlaylistMode next
    			// reads it.
    			editor.commit();
    		}
    	}
    	
    	if (toastMessage != null && toastMessage.length() > 0)
    		showToast(toastMessage);
    }

    /**
     * Sets the repeat mode on the service first and then on the activity's list, updates the
     * indicator, saves the mode name, and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	if (playlist != null)
    		playlist.repeatMode = repeatMode;
    	
		updateRepeatIndicator(repeatMode);
		
    	// Save repeat mode
    	SharedPreferences audioPreferences = getAppPrefs();
    	if (audioPreferences != null)
    	{
    		SharedPreferences.Editor editor = audioPreferences.edit();
    		if (editor != null)
    		{
    			editor.putString(KEY_REPEAT_MODE, repeatMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (toastMessage != null && toastMessage.length() > 0)
    		showToast(toastMessage);
    }

    /**
     * SEQUENTIAL resets the icon and dims it with tintColor; SHUFFLE keeps the current icon and
     * colors it normalColor; any other value takes the dimmed default and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
    	ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null)
    	{
        	int color;

			switch (playlistMode)
    		{
    		case SEQUENTIAL:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			color = tintColor;
    			break;

    		case SHUFFLE:
    			color = normalColor;
    			break;

    		default:
    			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			return;
    		}

    		shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon, and ALL_TRACKS
     * shows the plain icon; both active modes end with normalColor applied by the last
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
    	ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null)
    	{
    		int color;
    		
    		switch (repeatMode)
    		{
    		case OFF:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			color = tintColor;
    			break;

    		case ONE_TRACK:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			color = normalColor;
    			break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
    			break;

    		default:
    			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    			return;
    		}
    			
    		repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * The pause button shows and the play button hides only when the caller asks to hide play and
     * the service is playing this activity's playlist; in every other case play is shown and pause
     * is hidden.
     */
    private void updatePlayPauseButtons(boolean hidePlayButton)
    {
        boolean playingCurrentPlaylist = hidePlayButton && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingCurrentPlaylist)
            	pauseButton.setVisibility(View.VISIBLE);
            else
            	pauseButton.setVisibility(View.GONE);
        }
    }

	
	/**
	 * Defines callbacks for service binding, passed to bindService() 
	 */
    private ServiceConnection playbackConnection = new ServiceConnection() 
    {
        // On connect, the controls are redrawn, a paused state starts the blink, the activity and
        // the service are made to share one playlist, and any pending auto-play then starts.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Bound to the audio service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceReference, and its get() may give null,
            // so the code below checks audioService before using it.
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            // Run before the playlist sync so the seek bar and times reflect the newly connected
            // service at once.
            bindPlaybackControls();

            if (audioService != null && isPlayingCurrentPlaylist())
            {
	            if (audioService.getState() == AudioService.PlaybackState.Paused)
            	{
                    if (blinkController != null)
                        blinkController.start();
            	}
            }

			// The service's list is only touched when both sides exist; with a null local playlist
			// only the indicators are refreshed.
			if (playlist != null && audioService != null)
			{
                Playlist newList = audioService.getPlaylist();
                // A service with no tracks simply takes the activity's list and is set to start
                // from index 0, unpaused.
                if (newList == null || newList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                }
                else if (playlist.matches(newList))
				{
					// Adopting the service's own instance means track changes the service makes
					// show up in this activity's list and adapter without copying.
					playlist = newList;

					audioService.startIndex = 0;
                    audioService.setStartPaused(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(newList);
				}

                // A specific track from the launching intent takes precedence over the generic
                // pending start of track 0; both flags are cleared so playback starts only once.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
			}

            // The indicators are driven from the saved preferences rather than from the service's
            // current list.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            audioServiceBound = false;
        }
    };
    
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaybackCacheTask cacheTask;
    
    /**
     * Connection callbacks for AudioCacheService; the service comes out of the same ServiceBinder
     * wrapper as the audio service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // Bound to the cache service, get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            // switchFile is called before loadIfNeeded, so the load is asked for after the cache
            // file has been switched.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio600992_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	cacheBound = false;
        	playbackHelper = null;
        }
    };
    
    
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() 
	{
		@Override 
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}

		@Override 
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		// Only user drags act: the service seeks only when it is playing this activity's list, but
		// the current-time label follows the thumb whenever the service exists.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				if (audioService != null)
				{
					if (isPlayingCurrentPlaylist())
						audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
		}
    };
	
    /**
     * Finds the view lazily and caches it; a layout without time_current makes this a no-op.
     */
    private void setCurrentTimeText(String timeText)
    {
    	if (currentTimeView == null)
    		currentTimeView = findViewById(R.id.time_current);
    	
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(timeText);
    	}
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration label.
     */
    private void setTotalTimeText(String timeText)
    {
    	if (totalTimeView == null)
    		totalTimeView = findViewById(R.id.time_total);

    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(timeText);
    	}
    }

    /**
     * Display name for a sound type; any value other than the three SOUND_TYPE constants throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
    	String name = "";
    	switch (type)
    	{
        case SOUND_TYPE_RINGTONE:
        	name = getString(R.string.ringtone);
        	break;
    		
    	case SOUND_TYPE_NOTIFICATION:
        	name = getString(R.string.notification_sound);
        	break;
    		
    	case SOUND_TYPE_ALARM:
        	name = getString(R.string.alarm_sound);
        	break;
    		
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}

    	return name;
    }
    
    /**
     * Validates the request and hands it to SetRingtoneService; every failed check shows a long
     * toast and returns without starting the service.
     */
    private void setAudioAs(int position, int type)
    {
		// Checked first, because without mounted external storage the sound cannot be set at all,
		// whatever the track is.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An out-of-range position leaves audioItem null and reports that the selected item could
        // not be found.
        if (playlist.isValidIndex(position))
            audioItem = playlist.getItem(position);

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no finite file to set, so they are refused for every sound type.
        if (audioItem.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone needs telephony; notification and alarm sounds pass this check on
        // devices without phone service.
        if (!hasPhoneService() && type == SOUND_TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the type travel as extras; completion is broadcast
        // back as RINGTONE_SET or ERROR, which onStart registers SetRingtoneReceiver for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
	{
	    return "Audio";
	}
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio600992_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    /**
     * Delegates to the shared static checker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }
	    
    @Override
    protected boolean isToolbarEnabled()
	{
	    return true;
	}
    
    @Override
    protected boolean isDetailActivity()
	{
	    return false;
	}
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
	    
    @Override
    protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.isEnabled();
    }
	
	/**
	 * A named private preferences file holding the shuffle and repeat modes; it is separate from
	 * getPreferences, which holds list position and player state.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.mivorio.dev781143.app1042051.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Reads the saved repeat mode and defaults to OFF when none is stored. The fallback chain
	 * below applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			final String nameRepeatMode = Playlist.RepeatMode.OFF.name();
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name, so only names written by setRepeatMode should be stored under this
			// key.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, nameRepeatMode));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		
		SharedPreferences preferences = getAppPrefs();
		if (preferences != null)
		{
			final String nameShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
			playlistMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, nameShuffleMode));
		}
		
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}

    /**
     * Saves the list scroll position and, when a playlist exists, its player state and current
     * index; it does nothing before onCreate has set layoutManager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and 0 is stored in its place.
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION)
            {
                visibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, visibleIndex);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so the values are written before onPause returns or
                    // the refresh reload begins.
                    editor.commit();
                }
            }
        }
    }
	
	/**
	 * The common guard for touching playback UI: true only when a service is connected and its
	 * playlist matches this activity's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only with a bound cache service and a non-empty path whose mapped cache file exists on
	 * disk; PlaybackCacheTask calls this from its background thread.
	 */
	private boolean isCacheFilePresent(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCacheFilePath(path)).exists();
	}
	
	/**
	 * Polls the service once per second while it plays and stops reposting itself when playback
	 * stops; bindPlaybackControls starts the chain.
	 */
	private final Runnable timeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 is passed to the bar unchanged, while the label shows "0:00"
                // instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

            	if (audioService.isPlaying())
            		seekBar.postDelayed(timeUpdater, 1000);
            }
        }
    };

    /**
     * Before API 23 (M) there is no per-app write-settings grant, so writing is assumed allowed.
     */
    private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

    /**
     * One listener serves both OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound: it ensures WRITE_EXTERNAL_STORAGE and then calls setAudioAs
     * directly or from onRequestPermissionsResult. Request codes 1, 2 and 3 map to ringtone,
     * notification and alarm.
     */
    private void ensureStoragePermissionThenSet(int request, int position)
	{
		// Stored before anything else because the rationale dialog and the permission callback
		// read these fields later, after this method has returned.
		this.pendingPermissionRequest = request;
		this.pendingPermissionType = position;

		// A denied permission goes through either a rationale dialog or a direct system prompt,
		// and both paths return; only an already granted permission reaches the switch below.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Explain why the permission is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                // The rationale is shown first; only OK goes on to the system prompt, while Cancel
                // or dismissal clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request code comes from the field rather than the
                                    // parameter, since this runs later inside the dialog callback.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show prompt for write permission
                                        ActivityCompat.requestPermissions(Audio600992.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
                return;
			}

            // Show prompt for write permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);

            /*
             * Callback of request is handled in {@link #onRequestPermissionsResult(int, String[], int[])}
             */
            return;
		}

		// Permission already granted
		switch (request)
        {
        // Permission already held: the sound is set at once and the pending fields are cleared
        // below, because no callback will do it.
        case 1:
            setAudioAs(position, SOUND_TYPE_RINGTONE);
            break;

        case 2:
            setAudioAs(position, SOUND_TYPE_NOTIFICATION);
            break;

        case 3:
            setAudioAs(position, SOUND_TYPE_ALARM);
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }
    
    /**
     * First step of setting a sound when the app may not write system settings: after confirmation
     * it opens the system screen for this package, and the outcome returns to onActivityResult
     * under request code 50.
     */
    private void requestWriteSettingsPermission(int request, int position)
    {
        this.pendingPermissionRequest = request;
        this.pendingPermissionType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send user to configure write system permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" scheme with this app's package name makes the
                                // settings screen open directly on this app's toggle.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                // 50 must match the case in onActivityResult, where the write
                                // check is repeated and the storage step continues.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }
	
    /**
     * The menu item id is set to the playlist index and the group to the action, which is how
     * onContextItemSelected recovers both.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
    	// Out-of-range indexes or a missing playlist give an empty menu.
    	if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                String trackTitle = audioItem.title;
                menu.setHeaderTitle(trackTitle);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used and only the sound and share entries remain.
                menu.add(MENU_GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        	// The ringtone entry also needs phone service, matching the check inside setAudioAs.
        	if (ringtoneEnabled && hasPhoneService())
        	{
                menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
        	if (notificationSoundEnabled)
        	{
	        	menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmSoundEnabled)
        	{
	        	menu.add(MENU_GROUP_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /* Handles item selections */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The item id is the playlist index set in onCreateTrackMenu; -1 marks an entry that does
    	// not belong to this menu and is passed to super.
    	int index = item.getItemId();
    	if (index == -1)
			return super.onContextItemSelected(item);

		int group = item.getGroupId();
		// Every group except track info goes through the switch; track info takes the else-branch,
		// which starts a managed progress dialog.
		if (group != MENU_GROUP_GET_TRACK_INFO)
		{
			switch(group)
    		{
            // Each sound entry runs the write-settings step first when needed; otherwise it goes
            // straight to the storage permission step with request codes 1, 2 and 3.
            case MENU_GROUP_SET_RINGTONE:
	        	if (ringtoneEnabled)
	        	{
	        	    if (canWriteSettings())
                        ensureStoragePermissionThenSet(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
	        	}
	        	break;
	
	        case MENU_GROUP_SET_NOTIFICATION_SOUND:
	        	if (notificationSoundEnabled)
	        	{
                    if (canWriteSettings())
	        		    ensureStoragePermissionThenSet(2, index);
	        		else
                        requestWriteSettingsPermission(2, index);
	        	}
	        	break;
	        	
	        case MENU_GROUP_SET_ALARM_SOUND:
	        	if (alarmSoundEnabled)
	        	{
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(3, index);
	        		else
                        requestWriteSettingsPermission(3, index);
				}
	        	break;
            
            // Sharing uses buildNowPlayingText, and an empty result is replaced by "listening to"
            // with the app name; a missing playlist or item shows an error toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    int errorMessageId = -1;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String audioText = buildNowPlayingText(audioItem);
                            if (audioText.length() == 0)
                            {
                                audioText = getString(R.string.listening_to, AppNames.getAppName(this, colorScheme));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                            startActivity(shareIntent);
                        }
                        else
                            errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                    else
                        errorMessageId = R.string.error_no_playlist;

                    if (errorMessageId != -1)
                    {
                        Toast errorToast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
                break;

            // Only remote, non-live tracks can be downloaded; playback is started later by a
            // PendingIntent that the cache service fires once the file is ready.
            case MENU_GROUP_DOWNLOAD_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
                    {
                        // Separate request codes are used for the play and load PendingIntents;
                        // with different codes the platform keeps them as separate PendingIntents
                        // even when their intents are similar.
                        int playRequestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;

                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title, and a PendingIntent that loads
                        // the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev781143.app1042051.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600992_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio600992_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service and carries the same
                            // play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                // Service is not started yet, so run intent to start it
                                Intent downloadAudioCacheIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
                                downloadAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", true);
                                downloadAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadAudioCacheIntent);
                            }
                            getAnalyticsEventCategory();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
    			    		Toast failToast = Toast.makeText(this,
    			    				R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
    			    		failToast.show();
    			    	}
                    }
                }
                break;

            // Same eligibility as download-and-play, but nothing is played when the download
            // finishes.
            case MENU_GROUP_DOWNLOAD_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadAudioCacheIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
                            downloadAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", false);
                            startService(downloadAudioCacheIntent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service, so it does nothing while that
            // service is not connected.
            case MENU_GROUP_PAUSE_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

	        // Both entries start the selected track immediately through playTrackAt.
	        case MENU_GROUP_START_PLAYBACK:
	        case MENU_GROUP_PLAY_LATER:
				playTrackAt(index);
				getAnalyticsEventCategory();
				getActivityTitleForAnalytics();
	        	break;
	        	
	        // Pause and stop only act when the service is playing this activity's list and the
	        // selected row is its current track.
	        case MENU_GROUP_PAUSE_PLAYBACK:
	        	if (audioService != null)
	        	{
	        		if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
	        		{
	        			audioService.startIndex = 0;
                		audioService.setStartPaused(false);

	        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    				startService(intent);
	        		}
				}
	        	break;

	        case MENU_GROUP_STOP_PLAYBACK:
	        	if (audioService != null)
	        	{
	        		if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
	        		{
	        			audioService.startIndex = 0;
                		audioService.setStartPaused(false);

	        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    				startService(intent);
	        		}
				}
	        	break;

	        // For the current track the service seeks to 0 as well as resetting stored progress;
	        // for other tracks only the cache's stored progress is reset. The list is redrawn when
	        // either happens.
	        case MENU_GROUP_RESET_PLAYBACK_STATE:
                if (audioService != null && playlist != null)
                {
                    boolean applyChange = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setStartPaused(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        applyChange = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        applyChange = true;
                    }

                    if (applyChange)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
				}
	        	break;
	        	
            // Deletes the cached file through the bound service or, if it is not bound, through a
            // DELETE intent that starts it.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteAudioCacheIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteAudioCacheIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
                            startService(deleteAudioCacheIntent);
                        }
                    }
                }
                break;

	        // Unknown groups go to super, so its return value is passed on unchanged.
	        default:
				return super.onContextItemSelected(item);
    		}
		}
		else if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				audioItem.trackType.isLiveStream();
				// The pending item is stored first because onPrepareDialog for
				// DIALOG_GET_TRACK_INFO reads it to start the matching fetch.
				pendingTrackInfoItem = audioItem;
				showDialog(DIALOG_GET_TRACK_INFO);
			}
    	}
        
        return true;
    }

    /**
     * Builds the view and its click wiring, restores dialog and refresh state, reads the auto-play
     * extra, then either asks the manager to load the playlist or builds it from resources; theme
     * colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio600992_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id given in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // recyclerView and layoutManager are set here and many methods use them without null
        // checks, so they must not run before onCreate.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set earlier is kept.
        if (colorScheme == -1)
            colorScheme = AppNames.getAppNameId(this);

        boolean keepTrackInfo;
        // keepTrackInfo is true when the track info dialog was showing or a fetch was pending,
        // which changes the max age sent with the playlist load below.
        if (savedInstanceState != null)
        {
            keepTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = keepTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_7);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending fetch also counts as track info to keep, because onPrepareDialog will
            // restart it for this item.
            if (pendingTrackInfoItem != null)
                keepTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text is shown at once, before the service connects and may
            // replace it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean(KEY_PROGRESS_STARTED);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            keepTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested; it is consumed later by the service connection or
            // by refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no second load is started; the result arrives
        // through the receiver registered in onStart.
        if (! Audio600992_PlaylistManager.isLoading(this))
        {
            // The playlist is expandable when the type and file arrays say so; the manager then
            // loads the saved file and the refresh action is offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600992_track_types,
                    R.array.Audio600992_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with no restored dialog state the load gets 86400000 ms; with the
                // dialog showing or a fetch pending it gets 0.
                long maxAge = ! showingTrackInfo && ! keepTrackInfo ? MAX_PLAYLIST_AGE_MILLISECS : 0L;
                Intent loadIntent = new Intent(LOAD_ACTION, null, this, Audio600992_PlaylistManager.class);
                loadIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
                loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, maxAge);
                startService(loadIntent);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown right away, with modes taken from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio600992/playlist_1042051_781143_600992";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio600992_track_files,
                        R.array.Audio600992_track_titles, R.array.Audio600992_track_descriptions,
                        R.array.Audio600992_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start recomputes the flags; after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600992_track_types, R.array.Audio600992_track_files);
            }
            // Expansion already in flight shows the spinner now, or marks it pending until the
            // menu exists.
            if (Audio600992_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.isEnabled();

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme, since no swatch is
        // known yet.
        applyToolbarTheme(-1);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is forced onto the bar with its icon; otherwise
        // the item is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists, and a progress request made before
        // the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Check proper shuffle play option
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
	        SubMenu shuffleMenu = shuffleItem.getSubMenu();
	        if (shuffleMenu != null)
	        {
	        	Playlist.ShuffleMode playlistMode = getPlaylistMode();
	        	// Any mode other than SEQUENTIAL checks the "on" entry.
	        	int checkedId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
	        	MenuItem checkedItem = shuffleMenu.findItem(checkedId);
	        	if (checkedItem != null)
	        		checkedItem.setChecked(true);
	        }
        }

        // Check proper repeat mode option
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
	        SubMenu repeatMenu = repeatItem.getSubMenu();
	        if (repeatMenu != null)
	        {
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	// OFF is the default checked entry; the switch only moves the check for ONE_TRACK
	        	// and ALL_TRACKS.
	        	int checkedId = R.id.repeat_mode_off;
	        	switch (repeatMode)
	        	{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
	        	}
	        	MenuItem checkedItem = repeatMenu.findItem(checkedId);
	        	if (checkedItem != null)
	        		checkedItem.setChecked(true);
	        }
        }

    	return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Items that set handled go no further; any other item falls through to super, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
            
        // The scroll position and player state are saved before the reload, so refreshPlaylistView
        // can restore the position when the new list arrives.
        case R.id.refresh:
    		{
    			savePlaybackState();
				loadPlaylistFromResources();
				getAnalyticsEventCategory();
				getActivityTitleForAnalytics();
				handled = true;
    		}
    		break;
    		
        case R.id.share:
            {
            	String audioText = "";
            	// The service's now-playing text is preferred; a "no track" placeholder is left
            	// out, and a sharable uri of the current item is appended after a space.
            	if (audioService != null && audioService.hasTrack())
                {
            		String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        audioText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasSharableUri())
                    {
                        if (audioText.length() > 0)
                            audioText = audioText + " ";
                        audioText = audioText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the activity's own current item is described
                    // instead.
                    AudioItem audioItem = playlist.getCurrentItem();
                    audioText = buildNowPlayingText(audioItem);
                }

                // Whatever path left the text empty, the share falls back to "listening to" with
                // the app name.
                if (audioText.length() == 0)
                {
                    audioText = getString(R.string.listening_to, AppNames.getAppName(this, colorScheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(shareIntent);
            }
            handled = true;
            break;
    		
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
    	// Repeat changes from the menu apply only when a playlist exists.
    	case R.id.repeat_mode_off:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		handled = true;
	    	}
    		break;
    		
    	case R.id.repeat_mode_single:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		handled = true;
	    	}
    		break;
    		
    	case R.id.repeat_mode_all:
	    	if (playlist != null)
	    	{
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		handled = true;
	    	}
    		break;
    		
        default:
        	break;
        }

        if (!handled)
        {
	        if (super.onOptionsItemSelected(item))
	        {
	            return true;
	        }
	        else
	        {
	            return false;
	        }
        }
        
        return true;
    }
	
    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog is called, and the
     * content is filled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated without a parent because AlertDialog attaches it; the field
				// keeps it so onPrepareDialog and onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			// An indeterminate progress dialog; the fetch itself starts in onPrepareDialog, so it
			// starts again whenever the dialog is shown anew.
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes the dialog so that the next request builds a fresh
						// one, but this only happens while a task is recorded.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * DIALOG_TRACK_INFO copies the stored strings into the view; DIALOG_GET_TRACK_INFO starts the
	 * fetch that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows the "no title" string rather than a blank
						// line.
						String message = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(message);	
					}
	
					// Each section below uses the same rule: heading, divider and text are shown
					// together when the string is non-empty and hidden together otherwise.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView itemText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (itemText != null)
						{
							String message = trackInfoArtist;
							itemText.setText(message);	
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (itemText != null)
							itemText.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					itemText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (itemText != null)
						{
							String message = trackInfoAlbum;
							itemText.setText(message);	
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (itemText != null)
							itemText.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					itemText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (itemText != null)
						{
							String message = trackInfoYear;
							itemText.setText(message);	
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (itemText != null)
							itemText.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					itemText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (itemText != null)
						{
							String message = trackInfoShoutcast;
							itemText.setText(message);	
							itemText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (itemText != null)
							itemText.setVisibility(View.GONE);
					}
					
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					itemText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (itemText != null)
						{
							String message = trackInfoDescription;
							itemText.setText(message);	
							itemText.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog's views are laid out;
								// the saved offset restores the user's place after recreation.
								scrollView.post(new Runnable() { 
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										} 
									});
							}
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (itemText != null)
							itemText.setVisibility(View.GONE);
					}
				}
			}
			break;
	
			// Chooses the fetch by track kind: remote for live streams, asset descriptor for
			// bundled assets, and file path for the rest. With no pending item the dialog is
			// removed.
			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					// A live stream is fetched remotely only when its uri differs from
					// lastBadHtml; otherwise empty info is shown without a network call.
					if (audioItem.trackType.isLiveStream())
					{
						if (isHtmlChanged(audioItem.uri))
						{
							pendingTrackInfoItem = audioItem;
							TrackInfo.TrackInfoCompleteListener listener
									= new TrackInfo.TrackInfoCompleteListener() {
								@Override
								public void onTrackInfoComplete(TrackInfo trackInfo) {
									showTrackInfo(audioItem, trackInfo);
								}

								@Override
								public void onCancel() {
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									// Removal is posted and re-checks both fields, so a newer
									// request started in the meantime keeps its dialog.
									if (handler != null)
										handler.post(new Runnable() {
											@Override
											public void run() {
												if (trackInfoTask == null && pendingTrackInfoItem == null)
													removeDialog(DIALOG_GET_TRACK_INFO);
											}
										});
								}
							};

							// The task is recorded before execute, so a cancel arriving right away
							// can find it.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = audioItem;
						TrackInfo.TrackInfoCompleteListener listener =
								new TrackInfo.TrackInfoCompleteListener() {
									@Override
									public void onTrackInfoComplete(TrackInfo trackInfo) {
										showTrackInfo(audioItem, trackInfo);
									}

									@Override
									public void onCancel() {
										trackInfoTask = null;
										pendingTrackInfoItem = null;

										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (trackInfoTask == null && pendingTrackInfoItem == null)
														removeDialog(DIALOG_GET_TRACK_INFO);
												}
											});
										}
									}
								};

						// Assets are opened through AssetManager, so the path is relative to the
						// assets root. Example: folder "sounds" and uri "a.mp3" open
						// "sounds/a.mp3".
						if (audioItem.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								String fileName = audioItem.uri;
								String rootFolder = playlist.folder;
								if (rootFolder != null && !"".equals(rootFolder))
								{
									fileName = rootFolder + "/" + fileName;
								}
								// openFd throws IOException when the file is missing from the
								// assets or cannot be opened as a descriptor, for example when it
								// is stored compressed.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								// On failure the request is dropped and the progress dialog is
								// removed through the same posted check used on cancel.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (trackInfoTask == null && pendingTrackInfoItem == null)
												removeDialog(DIALOG_GET_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Posted because this runs while the same dialog is being shown; removing it
					// only after showDialog has returned avoids acting on a half-shown dialog.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
				
			default:
				break;
		}
	}
	
	/**
	 * Called when a fetch completes; it clears the request state at once and then builds the
	 * dialog text and swaps the dialogs on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null)
		{
			// Everything touching dialogs and these fields is posted to the handler, since the
			// caller may not be on the main thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					
					// TrackInfo.empty() is compared by reference, so only that exact instance
					// counts as "no info".
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
						String separator = System.getProperty("line.separator");
						if (trackInfo.getStreamTitle().length() > 0)
						{
							// Example: title "Song" with stream title "Live" gives "Song", two
							// line separators, then "Live".
							trackInfoTitle = audioItem.title + separator + separator + trackInfo.getStreamTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// Any non-zero status counts as online.
						int id = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(id);

						// Builds the five stream lines (status, current and unique listeners,
						// peak, maximum, bitrate) joined by the platform line separator.
						String shoutcastText = status + separator +
		                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator +
		                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
		                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
		                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
						trackInfoShoutcast = shoutcastText;
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always emptied here, so those sections are hidden
					// whatever was shown before.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					// A new dialog opens at the top of its content, not at an offset left from an
					// earlier show.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isHtmlChanged(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, every
	 * non-null uri counts as changed.
	 */
	private boolean isHtmlChanged(String html)
	{
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * Ads are reset on restart only for expandable playlists.
	 */
	@Override
    protected void onRestart()
	{
		super.onRestart();
    	
        if (playlistExpandable)
        {
			AdManager.reset();
        }
	}

	@Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * The scroll position and player state are saved on every pause, so they survive even if the
     * process is stopped later.
     */
    @Override 
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        resumingFromConfigChange = false;
    }
    
	@Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flags the coming recreation as a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        resumingFromConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the track info dialog state and the refresh and title state; onCreate restores the
	 * same keys.
	 */
	@Override 
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Written only when a fetch is pending; its presence on restore triggers keepTrackInfo and
		// a new fetch.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		outState.putString(KEY_LAST_BAD_HTML_7, lastBadHtml);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    	// The scroll offset is read from the live view only while the dialog shows; otherwise no
    	// offset is written, and onCreate reads 0.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    		}
    	}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_STARTED, progressStarted);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	/**
	 * Reconciles the cache service's per-track state with the files on disk and with current
	 * playback, then redraws the list if anything changed. The activity field must be set before
	 * execute, since doInBackground uses it without a check.
	 */
	final class PlaybackCacheTask extends AsyncTask<Object, Object, Object>
    {
    	/**
    	 * The owning activity; its playlist and both services are read from the background thread.
    	 */
    	Audio600992 activity;

		/**
		 * Walks every playlist item until the end or until the task is cancelled, and returns a
		 * Boolean telling whether any cache state was changed.
		 */
		@Override
		protected Object doInBackground(Object... params)
        {
    		boolean dataSetChanged = false;
    		
			// With no playlist or no cache service nothing is checked, and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With the cache disabled every cached file counts as missing, so active cache
				// flags get cleared below.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				// The auto-remove-streamed preference gates the re-download of queued items below.
				boolean downloadEnabled = CachePreferences.isAutoRemoveStreamed();
				if (activity.audioService != null)
				{
	        	    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
	
	        	    // AudioItem.empty() is the comparison target when another list is playing, so
	        	    // no item in this list counts as the current one.
	        	    AudioItem currentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); ++i)
		    		{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
			    	    	String trackUrl = audioItem.uri;
			    	    	
			    	    	boolean currentPlayingItem = audioItem.isSameTrack(currentAudioItem);

			        	    // Only items the cache service reports as downloaded have their flags
			        	    // and states reconciled here.
			        	    if (activity.audioCacheService.isDownloaded(trackUrl))
			        	    {
			        	    	CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
			        	    	// An active cache entry whose file is gone loses its flag; a
			        	    	// DOWNLOADED entry gets its flag when the file exists and goes
			        	    	// back to NONE when it does not.
			        	    	if (cacheItem.cacheActive)
			        	    	{
			        	    		boolean fileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
			        	    		if (! fileExists)
			        	    		{
			        	    			// Remove cache state when file has been removed
			        	    			activity.audioCacheService.setItemFlag(trackUrl, false);
			        					dataSetChanged = true;
			        	    		}
			        	    	}
			        	    	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
			        	    	{
			        	    		boolean fileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
			        	    		if (fileExists)
			        	    			activity.audioCacheService.setItemFlag(trackUrl, true);
			        	    		else
			        	    			activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);

			    					dataSetChanged = true;
			        	    	}
			        	    	
			        	    	// State read from the item fetched above, before the updates made
			        	    	// just before this point.
			        	    	CacheItem.CacheState cacheState = cacheItem.state;
			    	    		// Queued remote, non-live tracks are handed to the downloader when
			    	    		// the preference allows it.
			    	    		if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
			    	    		{
			    	    	    	if (audioItem.isRemote() && ! audioItem.trackType.isLiveStream())
			    	    	    	{
			    	    	    		activity.audioCacheService.download(audioItem.uri);
			    	    	    	}
			    	    		}
			    	    		else if ((cacheState == CacheItem.CacheState.PLAYING ||
			    	    				cacheState == CacheItem.CacheState.STREAMING)
			    	    				&& (! playingCurrentPlaylist || ! currentPlayingItem))
			    	    		{
		    	    				// Stop marking a track that is no longer playing
		    	    				activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
									// Clears a PLAYING or STREAMING mark left on a track that is
									// not the one now playing.
									dataSetChanged = true;
			    	    		}
			        	    }
			        	    
			        	    // The current item of the playing list is marked STREAMING, PLAYING or
			        	    // PAUSED to match the service.
			        	    if (playingCurrentPlaylist && currentPlayingItem)
							{
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										playState = CacheItem.CacheState.STREAMING;
									else
										playState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									// A current item that is neither playing nor paused, for
									// example while it is preparing, is left unchanged.
									if (! activity.audioService.isPaused())
										continue;
									playState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemState(trackUrl, playState);
								dataSetChanged = true;
							}
						}
		    		}
				}
		    	else
				{
					// Without the audio service, only make sure cached files still exist
					int count = activity.playlist.size();
					// Same file check as above for when the audio service is not connected;
					// playback states are not touched.
					for (int i = 0; i < count && ! isCancelled(); ++i)
		    		{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
			    	    	String trackUrl = audioItem.uri;
			        	    if (activity.audioCacheService.isDownloaded(trackUrl))
			        	    {
			        	    	CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
			        	    	// An active entry with its file present is skipped; otherwise its
			        	    	// flag is cleared.
			        	    	if (cacheItem.cacheActive)
			        	    	{
			        	    		boolean fileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
			        	    		if (fileExists)
			        	    			continue;
			        	    		activity.audioCacheService.setItemFlag(trackUrl, false);
			        	    	}
			        	    	else
			        	    	{
			        	    		// Inactive entries are only reconsidered when they are in the
			        	    		// DOWNLOADED state.
			        	    		if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
			        	    			continue;
			        	    		boolean fileExists = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
			        	    		if (fileExists)
			        	    			activity.audioCacheService.setItemFlag(trackUrl, true);
			        	    		else
			        	    			activity.audioCacheService.setItemState(trackUrl, CacheItem.CacheState.NONE);
			        	    	}
			        	    	dataSetChanged = true;
			        	    }
						}
		    		}
				}
			}
    	    
    	    // Autoboxed to Boolean; onPostExecute casts it back.
    	    return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
        	Boolean dataSetChanged = (Boolean) result;
        	
        	// Runs on the main thread; the list is only redrawn when something changed, the task
        	// was not cancelled and the view still exists.
        	if (! isCancelled() && dataSetChanged && activity.recyclerView != null)
    	    {
    	    	RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
        		if (audioAdapter != null)
                	audioAdapter.notifyDataSetChanged();
    	    }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
    	
    /**
     * Reads the player type, binds the audio service once, registers the three local receivers,
     * and redraws the controls from the service state known at this point.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
    	// bindRequested stops a second bindService while the first is still connecting, for
    	// example when onStart runs again before the connection arrives.
    	if (! audioServiceBound && ! bindRequested)
		{
	    	bindRequested = true;
			// Player type 0 is sent with the START action used for binding.
			Intent intent = new Intent("com.mivorio.dev781143.app1042051.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
		    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Registered only while the field is null, matching onStop, which unregisters the receiver
        // and nulls the field.
        if (audioServiceReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev781143.app1042051.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev781143.app1042051.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev781143.app1042051.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev781143.app1042051.broadcast.ERROR");
	        
	        // CATEGORY_DEFAULT is added to each filter, so only broadcasts whose categories all
	        // match it are delivered.
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	    		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
        if (setRingtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev781143.app1042051.SetRingtoneService.ERROR");
	        
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	    		localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
        
        if (playlistManagerReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.ERROR");

	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	    		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// With no service connected yet, this resets the controls to the idle, no-track state.
		bindPlaybackControls();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
		}
	}

	/**
	 * Handles the service's state, position, text and error broadcasts, but only while the service
	 * is playing this activity's playlist, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
			String action = intent.getAction();
			
			if (! isPlayingCurrentPlaylist())
                return;

			if ("com.mivorio.dev781143.app1042051.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// for null or for any other name.
				String state = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the new title and the pause button, stops the blink, and rewinds
				// the bar and label to zero.
				case Preparing:
				    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					updatePlayPauseButtons(true);
					
					resetTimeTextBlink();
					if (seekBar != null)
					{
				    	seekBar.setProgress(0);
					}
                    setCurrentTimeText("0:00");
					break;
							
				// Stopped zeroes the bar, shows play, stops the blink and blanks the title unless
				// it already reads "no track".
				case Stopped:
                    if (seekBar == null)
                        seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
					{
                        seekBar.setProgress(0);
					}
                    setCurrentTimeText("0:00");
					
                    updatePlayPauseButtons(false);
					resetTimeTextBlink();
                    
	               	if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
	               	{
						setTrackTitle("");
	               	}
					break;

				// Playing redraws all controls, which sets the bar maximum and starts the
				// one-second time updater.
				case Playing:
					{
						bindPlaybackControls();

                        updatePlayPauseButtons(true);

						resetTimeTextBlink();
					}
					break;
							
				// Paused shows play and makes the current time blink.
				case Paused:
                    updatePlayPauseButtons(false);

					if (blinkController != null)
						blinkController.start();
					break;

				default:
					break;
				}
				
			    // The list is redrawn after every state change so row states follow playback.
			    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
				if (audioAdapter != null)
				{
					audioAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev781143.app1042051.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev781143.app1042051.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
			else if ("com.mivorio.dev781143.app1042051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
                // An empty or missing text shows "no track"; while the service is stopped, a real
                // title is blanked rather than shown.
                String trackText = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0)
                {
                    trackText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                {
                    trackText = "";
                }
                setTrackTitle(trackText);
			}
			else if (! "com.mivorio.dev781143.app1042051.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev781143.app1042051.broadcast.ERROR".equals(action))
			{
				// The error message replaces the track title; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
			String action = intent.getAction();
			
			if (! "com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev781143.app1042051.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    // Aligns the service's playlist with a newly loaded playlist
    private void syncServicePlaylist(Playlist newList)
    {
        // At both call sites playlist already refers to newList, so the isSameList test compares
        // the service's list with the new one.
        if (audioService != null && newList != null)
        {
            // A service with no list skips the index matching and just receives newList below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                if (! serviceList.isSameList(playlist))
                {
                    // If the service holds a different list that does not match newList, the
                    // service is left alone entirely.
                    if (! serviceList.matches(newList))
                        return;

                    // The service list's index is kept while it still names the service's current
                    // track; otherwise the current item is looked up in newList, first by item and
                    // then by uri. Example: service index -1, current uri found at position 2 in
                    // newList, so newList's current index becomes 2.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index not valid for newList is not applied, and newList keeps its own
                    // current index.
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }
                // The service's play state is copied onto the new list so rows show the right
                // state.
                newList.playerState = audioService.getState();
            }

            // The service gets newList and restarts from index 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the activity's playlist
     * and is synced to the service, a list that failed to load triggers an expand from resources,
     * and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameList is worked out before playlist is replaced, against the old list. It can
                // only be true with a non-null service, which is why audioService is used below
                // without a check.
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist))
                    sameList = false;
                // Modes come from preferences, so the user's current choice wins over whatever the
                // loaded file contained.
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newList = Audio600992_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // syncServicePlaylist already checks audioService for null, so this runs with
                    // or without a connected service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager so the stored file keeps
                    // the modes just applied.
                    savePlaylist();

                    // When the service was already playing the old version of this list, it is
                    // handed the new instance explicitly.
                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are redrawn against the new list, and a paused service starts the
                    // time blink.
                    bindPlaybackControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
	                {
                        if (blinkController != null)
                            blinkController.start();
	                }
                }
            }
            else if ("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no saved list available, the playlist is rebuilt by expanding the resource
                // arrays through the manager.
                loadPlaylistFromResources();
            }
            else if ("com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED but with no save here; expand requests from
                // this class carry SAVE_AFTER_EXPANDING_EXTRA true.
                boolean sameList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist))
                    sameList = false;
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newList = Audio600992_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even if no list came back.
                hideRefreshProgress();
            }
            else if (! "com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev781143.app1042051.Audio600992.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String errorStatus = intent.getStringExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result;
     * the outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
     */
    private void loadPlaylistFromResources()
    {
        Intent expandIntent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio600992_PlaylistManager.class);

        // The seed list carries the name, modes and owner but no tracks; it is handed over through
        // the static setter before the expand intent is sent.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio600992/playlist_1042051_781143_600992";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio600992_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids go as extras rather than arrays, so the manager reads the track data
        // itself.
        expandIntent.putExtra(FILES_RES_ID_EXTRA, R.array.Audio600992_track_files);
        expandIntent.putExtra(TITLES_RES_ID_EXTRA, R.array.Audio600992_track_titles);
        expandIntent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.Audio600992_track_descriptions);
        expandIntent.putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.Audio600992_track_types);
        expandIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
        expandIntent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * saved scroll position, and then runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The activity serves as all three listener arguments of the adapter, including the row
        // click and context menu callbacks.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600992);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The position saved by savePlaybackState is reapplied; with none saved, the list scrolls
        // to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int visibleIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(visibleIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start from specified track
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list. Example: paused on this same list gives
                // false, and nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && ! sameList)
                    playTrackAt(autoPlayTrack);

                // Cleared whether or not playback started, so the requested track is never
                // replayed on a later refresh.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! sameList)
                    playTrackAt(0);
            }
            else
            {
                // No auto-play requested, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Saves the expandable playlist, cancels the cache task, unbinds the service, unregisters all
     * receivers, and drops cached views so the next onStart looks them up again.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();

        // No save is started while the manager is still saving.
        if (playlistExpandable && ! Audio600992_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
    	
    	if (cacheTask != null)
        {
        	cacheTask.cancel(true);
			cacheTask = null;
		}
    	
        // Unbind from the service, also when it disconnected or has not connected yet
        if (audioServiceBound || bindRequested)
        {
        	// Unbinding also covers a bind that was requested but never connected, since each
        	// bindService call needs a matching unbindService.
        	unbindService(playbackConnection);
        	audioServiceBound = false;
        	bindRequested = false;
		}
        
        if (audioServiceReceiver != null) 
        {
    		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Nulling these cached views makes setTrackTitle and bindPlaybackControls find them again
        // after the restart.
        trackTitleView = null;
        seekBar = null;
        
        // Collapses the spinner and clears progressStarted, so it will not start again on its own.
        hideRefreshProgress();
    }
	
	/**
	 * -1 means no swatch color; the controls background is only set when a color was found, and
	 * the theme is applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarRgb, int toolbarTextRgb)
	{
		if (toolbarRgb != -1)
        {
            toolbarColor = toolbarRgb;

            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(toolbarTextRgb);
	}
	
	/**
	 * Sets normalColor from the given RGB, or from the toolbar theme's active color when it is -1,
	 * then derives tintColor from the theme's inactive color. Buttons and times use the normal
	 * color; the shuffle and repeat indicators use the tint.
	 */
	private void applyToolbarTheme(int colorRgb)
	{
		// If the theme attribute does not resolve, normalColor keeps its previous value.
		if (colorRgb == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				normalColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		}
		else
		{
			normalColor = colorRgb;
		}
		// tintColor starts equal to normalColor and is only dimmed when the toolbar theme
		// resolves.
		tintColor = normalColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarTheme), normalColor);
		}

		// Every button and time label below uses the same color.
		int textColor = normalColor;
	    
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
	    {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
			
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
	    {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

		ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null)
	    {
			prevButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
			
		ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null)
	    {
			nextButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	    }
        
        // Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // later switch the active one to normalColor.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
		
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(textColor);
        }
	}

	/**
	 * The playlist goes to the manager through its static setter rather than as an extra, and the
	 * SAVE intent only names the file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(SAVE_ACTION, null, this, Audio600992_PlaylistManager.class);
		saveIntent.putExtra(FILENAME_EXTRA, PLAYLIST_FILENAME);
		Audio600992_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in progressStarted, which onCreateOptionsMenu honours.
	 */
	private void showRefreshProgress()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			// Menu not created yet, start progress once it is
			pending = true;
		}
		// false means the progress is running; true means it is waiting for the menu.
		progressStarted = pending;
	}

	/**
	 * Collapses the action view if there is one and always clears the pending flag.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}
	
	/**
	 * Redraws seek bar, times, title and buttons from the service. When the service is not playing
	 * this activity's list, everything is reset to the idle "no track" state and the list is
	 * redrawn.
	 */
	private void bindPlaybackControls()
	{
        // Looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
	            {
	            	// The bar's maximum is the track duration, so progress values are positions in
	            	// the same unit that the service and TimeFormatter use.
	            	seekBar.setMax(audioService.getDuration());
					
	            	// The title is only replaced when no view is cached yet or it shows nothing or
	            	// "no track", so a more specific text already shown is kept.
	            	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
		            {
	            		setTrackTitle(audioService.getNowPlayingText());
					}
	
					int position = audioService.getPosition();
					// -1 means no known position; the bar and the label both show zero.
					if (position != -1)
					{
                        String positionText = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTimeText(positionText);
					}
					else
					{
                        String positionText = "0:00";
                        seekBar.setProgress(0);
                        setCurrentTimeText(positionText);
					}
	
					int duration = audioService.getDuration();
					if (duration != -1)
					{
                        String totalText = TimeFormatter.format(duration);
                        setTotalTimeText(totalText);
					}
					else
					{
                        String totalText = "0:00";
                        setTotalTimeText(totalText);
                    }
	
	            	// Starts the one-second updater, which stops itself once playback stops.
	            	if (audioService.isPlaying())
						seekBar.postDelayed(timeUpdater, 1000);
				}
	            else
	            {
					seekBar.setProgress(0);
	            }
				
				// Seeking is only wired up on this branch; on the idle branch the bar is disabled.
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
	        }
			else
			{
				// Idle state: disabled bar, play button, zero times, no-track title and no blink.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

                updatePlayPauseButtons(false);

				String positionText = "0:00";
                setCurrentTimeText(positionText);
                setTotalTimeText(positionText);

				setTrackTitle(getString(R.string.no_track));
				resetTimeTextBlink();
				
                // Row states may still show a previous playback, so the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
	            	adapter.notifyDataSetChanged();
	        }
		}
	}

	// Builds the share text from title, artist, album, year and link
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then
        // any sharable uri is appended after a space and the whole is wrapped in the listening_to
        // string.
        String trackText = "";

        if (audioItem != null)
        {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0)
            {
                trackText = audioTitle;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String audioField;

                audioField = audioItem.artist;
                if (audioField != null && audioField.length() > 0)
                    hasArtist = true;
                audioField = audioItem.album;
                if (audioField != null && audioField.length() > 0)
                    hasAlbum = true;
                audioField = audioItem.year;
                if (audioField != null && audioField.length() > 0)
                    hasYear = true;

                // Within the parentheses artist comes first, then album, then year, joined by ",
                // ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackText = trackText + " (";

                    if (hasArtist)
                    {
                        trackText = trackText + audioItem.artist;
                        if (hasAlbum)
                            trackText = trackText + ", " + audioItem.album;
                        if (hasYear)
                            trackText = trackText + ", " + audioItem.year;
                    }
                    else if (hasAlbum)
                    {
                        trackText = trackText + audioItem.album;
                        if (hasYear)
                            trackText = trackText + ", " + audioItem.year;
                    }
                    else
                    {
                        trackText = trackText + audioItem.year;
                    }

                    trackText = trackText + ")";
                }

                // Only uris the item reports as sharable are appended to the text.
                if (audioItem.hasSharableUri())
                {
                    if (trackText.length() > 0)
                    {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + audioItem.uri;
                }
            }
            else
            {
                // Without a title, the uri alone is used.
                String audioText = audioItem.uri;
                if (audioText != null && audioText.length() > 0)
                {
                    trackText = audioItem.uri;
                }
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can detect it and fall
        // back to the app name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

	/**
	 * Records the text in statusText and shows it in the title view, looking the view up lazily.
	 */
	private void setTrackTitle(String nowPlayingText)
    {
    	// Set before the view check, so saved state and later comparisons reflect the last
    	// requested text even when no view exists.
    	statusText = nowPlayingText;
    	
    	if (trackTitleView == null)
    		trackTitleView = findViewById(R.id.track_title);
    	
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(nowPlayingText);
    	}
    }
    
    /**
     * Each run flips the current-time view between visible and invisible; the run timing belongs
     * to BlinkController.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	if (currentTimeView != null)
	    	{
				currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
				
				// timeTextVisible starts false, so the first run hides the text and the second run
				// shows it again.
				timeTextVisible = ! timeTextVisible;
	    	}
	    }
	});
	
	/**
	 * The blink is only stopped once the current-time view has been looked up; afterwards the text
	 * is forced back to visible.
	 */
	private void resetTimeTextBlink()
    {
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public void onTrackClick(int index)
    {
    	// Negative indexes, such as NO_POSITION from a detached row, are ignored.
    	if (index < 0)
            return;

        playTrackAt(index);

        getAnalyticsEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current, hands the activity's list to the service, and starts it at that
     * track; a missing service or adapter item starts nothing.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            // The current index is set before the adapter check, so it changes even when no item
            // is found at that index.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(index);
        }
        if (audioItem == null)
            return;

        if (audioService != null)
        {
            // The service plays from this exact playlist instance, keeping both sides in step.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setStartPaused(false);

            // The PLAY action carries the track index; the service reads it in its start handling.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the title view to be looked up again on the next setTrackTitle.
            trackTitleView = null;

            // An unbound activity binds with the same intent, and the connection callback then
            // redraws the controls; a bound one redraws them now.
            if (!audioServiceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlaybackControls();
            }
        }
    }

	@Override
	public void onClick(View target)
    {
		if (target != null)
		{
			int viewId = target.getId();
			switch (viewId)
			{
			// Play starts the current index of the activity's list, or 0 when there is no list,
			// with player type 0.
			case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventCategory();
                    getActivityTitleForAnalytics();
                }
				break;
					
			case R.id.pause:
                if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    			startService(intent);
				}
				break;
				
			case R.id.stop:
                if (audioService != null)
				{
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    			startService(intent);
				}
				break;
				
			// While the service plays this list it rewinds itself; otherwise only the list's
			// cursor moves back and the rows are redrawn.
			case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
				
			// Same pattern as prev, using the service's skip action or a manual advance of the
			// list.
			case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());    
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				break;
				
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode and shows a toast
			// naming the new state.
			case R.id.indicator_shuffle:
		    	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
		    	{
		    		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	}
		    	else
		    	{
		    		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
				break;
				
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
		    	switch (repeatMode)
		    	{
				case OFF:
			    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
		    			getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
			    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
		    			getString(R.string.repeating_all_songs));
		    		break;
		    	
				case ALL_TRACKS:
			    	setRepeatMode(Playlist.RepeatMode.OFF, 
		    			getString(R.string.repeat_is_off));
					break;

				default:
					break;
		    	}
				break;
				
			default:
				break;
			}
		}
    }
    
    /**
     * Empty or null messages are ignored; a single Toast is created once and reused.
     */
    private void showToast(String message)
    {
    	if (message != null && message.length() > 0)
    	{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
    	}
    }
	
    /**
     * The detail task is cancelled and the references are dropped before super.onDestroy, so no
     * callback finds a live request afterwards.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped here, not in onServiceDisconnected.
        audioService = null;

    	super.onDestroy();
    }

	/**
	 * Only request code 50, the write-settings screen, is handled here; every result is then also
	 * passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        switch (requestCode)
        {
            case 50:
                // The result code is not trusted; canWriteSettings is checked again instead.
                if (canWriteSettings())
                {
                    // With write access granted, the flow continues to the storage step using the
                    // remembered request code and position.
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                        ensureStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * Receive permission request result from the system, and set the sound if allowed.
     *
     * @param requestCode  The request code passed when requesting the permission
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1 to 3 come from ensureStoragePermissionThenSet; an empty grantResults, as
        // returned when the prompt is interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionType, SOUND_TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionType, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionType, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending fields are cleared for every code, including ones passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
	
    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

	/**
	 * Drops the pending track info request.
	 */
	static void clearTrackInfoRequest(Audio600992 activity)
	{
		// Only clears the fields; any running task and any dialog on screen are not touched.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Makes the track info dialog open at its top.
	 */
	static void updateTrackInfoViews(Audio600992 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Builds the options menu again for the changed track info state.
	 */
	static void refreshTrackInfoState(Audio600992 activity)
	{
		// Invalidating the menu makes onCreateOptionsMenu and onPrepareOptionsMenu run again, so
		// the menu's refresh and check states are rebuilt.
		activity.supportInvalidateOptionsMenu();
	}
}
