/*
 * Runs a music player screen for one fixed playlist. It builds the playlist from resource arrays,
 * or has a playlist manager service load or expand it, then lists the tracks in a RecyclerView and
 * drives a bound AudioService through start intents and direct calls. The service is bound in
 * onStart, and onServiceConnected either hands the activity's playlist to the service or adopts
 * the service's matching one. Local broadcast receivers, registered in onStart and removed in
 * onStop, keep the seek bar, buttons and title in step with playback and pick up playlists the
 * manager finishes loading or expanding. Shuffle and repeat modes live in shared preferences and
 * are copied onto both the activity's and the service's playlists. Track context menus lead to
 * ringtone setting through permission round trips, sharing, a metadata dialog fed by background
 * tasks, and cache download controls.
 */
package com.mivorio.dev781143.app1042051;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * onCreate registers the activity as click listener for the transport and mode buttons, and
 * refreshList passes it to PlaylistAdapter as both the track-click listener and the track-menu
 * listener.
 */
public class Audio600980 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AudioListListener, PlaylistAdapter.AudioListMenuListener
{
	/**
	 * Background pass that reconciles each playlist track's cache record with the cache
	 * preferences, with the cached file on disk and, when the audio service is bound, with the
	 * service's playback state. doInBackground reads the activity field without a null check, so
	 * that field has to be set before execute. The Boolean it returns tells onPostExecute whether
	 * the list must be redrawn.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio600980 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			// Set whenever a cache record is written, so a pass that changes nothing causes no
			// redraw.
			boolean bListChanged = false;

			// Without a playlist or a bound cache service the pass does nothing and reports no
			// change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both preferences are read once per pass, so a change made while the pass runs is
				// only seen by the next one.
				boolean bAutoCacheWifi = CachePreferences.isCacheEnabled();
				boolean bAutoRemoveStreamed = CachePreferences.isAutoRemoveStreamed();
				if (activity.audioService != null)
				{
					// matches compares the activity's playlist with the one the service holds.
					// When they differ, AudioItem.empty() is compared instead of the current item.
					// Every later use of bIsCurrentTrack is paired with bIsCurrentPlaylist, so
					// that comparison cannot change any outcome.
					boolean bIsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem audioItem = (bIsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int trackCount = activity.playlist.size();
					// isCancelled is checked before each track, so cancel(true) from onStop ends
					// the pass between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null)
						{
							String audioURI = ai.uri;
							boolean bIsCurrentTrack = ai.isSameTrack(audioItem);
							// Only tracks that the cache service reports as downloaded get their
							// flag and state reconciled. The current-track mirroring further down
							// runs for every track.
							if (activity.audioCacheService.isDownloaded(audioURI))
							{
								// Item is cached, but may need attention
								CacheItem ci = activity.audioCacheService.getItem(audioURI);
								// An active record is deactivated when auto-caching is off or its
								// file is gone. For example, auto-caching on with the file deleted
								// from disk gives setItemFlag(uri, false) and a redraw. An active
								// record whose file exists while caching is allowed stays
								// untouched.
								if (ci.cacheActive)
								{
									if (!bAutoCacheWifi || !activity.isCacheFilePresent(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(audioURI, false);
										bListChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An inactive DOWNLOADED record is switched back on when
									// auto-caching is on and the file exists, and is reset to NONE
									// otherwise. Both outcomes count as a change.
									if (bAutoCacheWifi && activity.isCacheFilePresent(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(audioURI, true);
									} else
									{
										activity.audioCacheService.setItemState(audioURI, CacheItem.CacheState.NONE);
									}
									bListChanged = true;
								}
								CacheItem.CacheState oldState = ci.state;
								// With auto-remove-streamed on, a QUEUED record is handed to
								// download again, but only for remote tracks that are not live
								// streams.
								if (bAutoRemoveStreamed && (oldState == CacheItem.CacheState.QUEUED))
								{
									// Grab from network if available
									if (ai.isRemote() && !ai.trackType.isLiveStream())
									{
										activity.audioCacheService.download(ai.uri);
									}
								} else if (oldState == CacheItem.CacheState.PLAYING ||
							               oldState == CacheItem.CacheState.STREAMING)
								{
									// A record left in PLAYING or STREAMING is set to STOPPED
									// unless it is the service's current track in the service's
									// playlist. A track the service has moved away from therefore
									// no longer shows as playing.
									if (!bIsCurrentPlaylist || !bIsCurrentTrack)
									{
										activity.audioCacheService.setItemState(audioURI, CacheItem.CacheState.STOPPED);
										bListChanged = true;
									}
								}
							}
							// Mirror the service's state for the current track
							if (bIsCurrentPlaylist && bIsCurrentTrack)
							{
								// For the service's current track the record copies the live
								// state: playing while streaming gives STREAMING, playing
								// otherwise gives PLAYING, and paused gives PAUSED.
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										cacheState = CacheItem.CacheState.STREAMING;
									} else
									{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.CacheState.PAUSED;
								} else
								{
									// Any other service state, such as stopped, leaves the record
									// as it is and does not mark the list changed.
									continue;
								}
								activity.audioCacheService.setItemState(audioURI, cacheState);
								bListChanged = true;
							}
						}
					}
				} else
				{
					// No audio service, only check the cache state of the playlist contents
					final int trackCount = activity.playlist.size();
					// With no audio service bound, only the flag and DOWNLOADED reconciliation
					// runs. Playback states such as PLAYING stay as stored.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null)
						{
							String audioURI = ai.uri;
							if (activity.audioCacheService.isDownloaded(audioURI))
							{
								// Item is cached, but may need attention
								CacheItem ci = activity.audioCacheService.getItem(audioURI);
								if (ci.cacheActive)
								{
									if (!bAutoCacheWifi || !activity.isCacheFilePresent(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(audioURI, false);
										bListChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (bAutoCacheWifi && activity.isCacheFilePresent(ci.fileName))
									{
										activity.audioCacheService.setItemFlag(audioURI, true);
									} else
									{
										activity.audioCacheService.setItemState(audioURI, CacheItem.CacheState.NONE);
									}
									bListChanged = true;
								}
							}
						}
					}
				}
			}
			// The boolean is autoboxed into the Object result that onPostExecute casts back to
			// Boolean.
			return bListChanged;
		}

		@Override
		protected final void onCancelled()
		{
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object bListChanged)
		{
			// cancel can arrive after doInBackground has finished, so the flag is checked again
			// here. A cancelled or unchanged pass leaves the adapter alone.
			if (!isCancelled() && ((Boolean)bListChanged).booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private static boolean initialized = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Lower-cases the fixed word and appends a suffix, yielding "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. For example, title "Song", album "A" and year "1999"
	 * with no artist give "Song (A, 1999)". A sharable URI is appended after a space. With no
	 * title, the bare URI is used instead, or an empty string if the URI is empty too. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String titleText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}
				titleText = title;
				// The parenthesised part keeps the order album, artist, year, separated by commas.
				// For example, artist "B" and year "2001" with no album give "Song (B, 2001)", and
				// a year alone gives "Song (2001)".
				if (hasAlbum || hasArtist || hasYear)
				{
					titleText += " (";
					if (hasAlbum)
					{
						titleText += album;
						if (hasArtist)
						{
							titleText += ", " + artist;
						}
						if (hasYear)
						{
							titleText += ", " + year;
						}
					} else if (hasArtist)
					{
						titleText += artist;
						if (hasYear)
						{
							titleText += ", " + year;
						}
					} else if (hasYear)
					{
						titleText += year;
					}
					titleText += ")";
				}
				// Only titled tracks consult hasSharableUri. The untitled branch below uses the
				// URI whenever it is non-empty.
				if (audioItem.hasSharableUri())
				{
					if (titleText.length() > 0)
					{
						titleText += " ";
					}
					titleText += audioItem.uri;
				}
			} else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					titleText = audioItem.uri;
				}
			}
		}
		// listening_to is used as a format string with the built text as its one argument. Empty
		// text skips the format, so callers can detect the empty case and fall back to the app
		// name.
		return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
	}

	/**
	 * -1 means not yet looked up. onCreate fills it from AppNames, and the share actions pass it
	 * when no track text is available.
	 */
	int appIconId = -1;

	/**
	 * Last text put in the title view, kept even when the view is missing. It is saved across
	 * recreation and compared with the no_track string to decide whether service updates may
	 * overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * Each of these four flags starts true and gates one context menu entry in onCreateTrackMenu
	 * and its handler in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

        /**
         * Operation and track carried across permission dialogs, the write settings screen and
         * permission results. -1 means nothing is pending. The operation numbers 1, 2 and 3 select
         * ringtone, notification and alarm in the switch of setSoundWithPermission, and they
         * double as permission request codes.
         */
        private int pendingRequestCode = -1;

        private int pendingTrackIndex = -1;

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
	 * launchSetRingtone runs. Callers reach this method after canWriteSettings has passed, either
	 * directly or through onActivityResult. Without the storage permission, the outcome arrives
	 * later in onRequestPermissionsResult, which uses pendingTrackIndex and clears both fields.
	 */
	private void setSoundWithPermission(int operation, int trackIndex)
	{
                pendingRequestCode = operation;
                pendingTrackIndex = trackIndex;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
                        // When the system says a rationale should be shown, the user confirms in a
                        // dialog before the system request is made.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending operation, so
								// onRequestPermissionsResult can tell which sound type to set.
								ActivityCompat.requestPermissions(Audio600980.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
                                                                break;
							// showConfirmDialog wires the same listener to both buttons, so a tap
							// on Cancel lands here and drops the pending request.
							default:
                                                                pendingRequestCode = -1;
                                                                pendingTrackIndex = -1;
                                                                break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					// Dismissing the dialog with back or an outside touch also drops the pending
					// request.
					public void onCancel(DialogInterface dialog)
					{
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
					}
				});
			} else
                        {
				ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        operation);
			}
                } else
                	// ready to perform ringtone operation (already have permission)
                {
                        // The permission is already held, so the operation runs at once and the
                        // pending fields are cleared right after.
                        switch (operation)
			{
				case 1:
					launchSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					launchSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					launchSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
		}
	}

	/**
	 * Set when the activity hands out a non-configuration instance, and cleared again in onPause.
	 */
	private boolean configurationChanging;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * True when the track resources need the playlist manager to expand them. It decides between
	 * the LOAD path and the direct build in onCreate, whether onStop saves the playlist file, and
	 * whether onRestart resets ads.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, track 0 is played as soon as both the playlist and the service are available.
	 * onServiceConnected and refreshList clear it after use.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Keeps the refresh menu entry; when false, onCreateOptionsMenu removes it. Saved across
	 * recreation.
	 */
	private boolean refreshNeeded;

	private boolean shareEnabled = true;

	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's working playlist. It can be replaced by the service's own instance when the
	 * two match, or by the playlist the manager publishes after loading or expanding.
	 */
	private Playlist playlist;

	/**
	 * serviceBinding is raised before bindService, so onStart and playTrack do not bind twice
	 * while a connection is pending. onStop unbinds when either flag is set and resets both.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private AudioService audioService;

        private AudioServiceReceiver audioReceiver;

        private SetRingtoneReceiver ringtoneReceiver;

        private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcaster;

	private ActionTask pendingTask;

	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Cancelled and dropped in onStop, so a running pass is told to stop when the activity leaves
	 * the screen.
	 */
	private PlaylistCacheTask playlistCacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Inflated view of the track info dialog. The trackInfo fields below hold its texts and scroll
	 * offset so that onSaveInstanceState can store them and the dialog can be refilled after
	 * recreation. trackInfoItem is the track whose metadata is being fetched, and trackInfoTask is
	 * the fetch itself.
	 */
	private View trackInfoView;
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        AudioItem trackInfoItem;
        CancellableTask trackInfoTask;
        /**
         * isNewBadHtml compares this value with a track's URI. A live stream whose URI equals it
         * skips the remote metadata fetch.
         */
        volatile String lastBadHtml;

	/**
	 * statusText is updated even when the view is missing. The view reference is cached; onStop
	 * and playTrack set it to null so the next call looks it up again.
	 */
	private void setTrackTitle(String nowPlayingText)
	{
		statusText = nowPlayingText;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(nowPlayingText);
		}
	}

	/**
	 * Both time setters use the same lazy lookup as the title. A missing view makes the call a
	 * no-op.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	/**
	 * Connection for the audio service bound in onStart and playTrack. Its callbacks run on the
	 * main thread, so they can touch views directly.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder service)
		{
			// The binder exposes the service through a reference whose get() may return null,
			// which is why the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	        	serviceBound = true;
			// Controls are refreshed first, so the seek bar and buttons show the service's state
			// before any playlist is handed over.
			updateControls();
			// A paused service on this playlist makes the elapsed time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist receives ours, starting at index 0 and not
				// paused.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// Service does not have a playlist or it is empty, give it ours
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setStartPaused(false);
				} else
				{
					// When the contents match, the activity adopts the service's instance and
					// points the adapter at it. Both sides then share one object, and the list
					// shows the service's current position. recyclerView is dereferenced unchecked
					// here and relies on onCreate having set it.
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setStartPaused(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
                        }
					}
				}
				// A track from the AutoPlayTrack extra takes precedence over pendingAutoPlay. Both
				// are cleared after use, so a later reconnect does not replay.
				if (autoPlayTrack >= 0)
				{
					// Auto play track received
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Icons come from the stored preferences rather than from the service's playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
	        	// Only serviceBound is cleared here; serviceBinding keeps its value until onStop
	        	// resets it.
	        	serviceBound = false;
		}

	};

	/**
	 * Connection for the cache service. On connect it selects the cache file and loads the
	 * activity's own cache data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// switchFile runs before loadIfNeeded, and each is given its own file name.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio600980_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the cache service also drops any pending action task.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible. blinkVisible starts
	 * false, so the first run hides the text and the second shows it again. stopBlinking stops the
	 * controller and forces the view visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed by
     * onServiceConnected or refreshList, whichever finds both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Stores the request, then asks the user to open the system screen that lets this package
     * modify system settings. The result returns through onActivityResult with request code 50,
     * where the stored operation is retried. Declining in the dialog clears the pending fields.
     */
    private void requestWriteSettings(final int operation, final int trackIndex)
    {
        pendingRequestCode = operation;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI targets this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev781143.app1042051"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

	/**
	 * Settings.System.canWrite exists from API 23 on. On older releases the permission is granted
	 * at install, so true is returned.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean allowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		} else
		{
			allowed = true;
		}
		return allowed;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the track is not a live stream and, for ringtones, that the device has
	 * telephony. When all checks pass, SetRingtoneService receives the item, the playlist folder
	 * and the ringtone type. Each failed check shows a toast instead.
	 */
	private void launchSetRingtone(final int songIndex, final int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mediaMounted)
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(songIndex))
				{
					audioItem = playlist.getItem(songIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						// Notification and alarm sounds are allowed on any device. A ringtone
						// needs telephony, so a device without it gets the Wi-Fi toast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings for the toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE.
		// Dismissing with back or an outside touch goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Marks the track current in the playlist, then looks it up through the adapter, so
	 * refreshList must have created the adapter first. The playlist is handed to the service, and
	 * a play intent carries the track index. Without a bound service, or when the adapter has no
	 * item at that index, only the current index changes.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			// The adapter's item is only used to confirm the index exists before anything is sent
			// to the service.
			audioItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setStartPaused(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping the cached title view makes the next title update look the view up
				// again.
				trackTitleView = null;
				// After a disconnect the play intent is reused to bind again; otherwise the
				// controls are refreshed at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Returns false for a missing cache service or a null or empty name. Otherwise it checks
	 * whether a file exists at the path the cache service builds for the name.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while carrying over the service's current track. When the
	 * service holds a list other than this.playlist whose contents match newPlaylist, that list's
	 * current position is copied into newPlaylist. When the contents differ, the method returns
	 * without touching the service. With no service playlist, the new one is simply handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.isSameList(playlist))
				{
					// A service playlist with different tracks belongs to another list, so it is
					// left alone.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only while it still points at the
					// service's current item. Otherwise the item is searched in newPlaylist, first
					// as an item and then by URI. For example, a current item found by URI at
					// position 5 yields setCurrentIndex(5), while a miss leaves -1, which
					// isValidIndex rejects.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look up the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state whenever the service
				// had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// startIndex is reset to 0 each time a playlist is handed to the service, as at the
			// other handoff sites.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * If the menu item does not exist yet, progressPending is raised so onCreateOptionsMenu starts
	 * the spinner once the menu is built. The flag is also saved across recreation.
	 */
	private void startRefreshSpinner()
	{
		boolean pending = true;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		progressPending = pending;
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

        private boolean progressPending;

        /**
         * True only when a service is bound and its playlist matches the activity's. Most UI
         * updates and all service broadcasts are gated on it.
         */
        private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null &&
				playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playback is running on this
	 * activity's playlist, and play shows in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingCurrentPlaylist = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the transport UI from the service. With a service on this playlist, it enables the
	 * seek bar, sets its max to the duration, shows position and duration (-1 shows as 0:00),
	 * schedules the one-second updater while playing and attaches the seek listener. Otherwise it
	 * disables the bar, resets the times and title to their idle values, stops blinking and
	 * redraws the list.
	 */
	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (audioService != null && isCurrentPlaylist)
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view yet, no text, or the idle
					// no_track text, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					String timeString = "0:00";
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeString = TimeFormatter.format(seekPosition);
					} else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);
					seekPosition = audioService.getDuration();
					timeString = "0:00";
					if (seekPosition != -1)
					{
						timeString = TimeFormatter.format(seekPosition);
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying())
					{
						// progressUpdater reposts itself every second for as long as the service
						// reports playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only when it plays this playlist,
						// while the elapsed text follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private MenuItem refreshItem;

	/**
	 * Polls the service position once per second while seekBar is set. It stops rescheduling once
	 * the service is no longer playing or the bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Does nothing until the elapsed-time view has been looked up, since the visibility reset
	 * needs that view.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected decodes both. The track info entry is added only when the item exists,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so all instances share it. It is queried with this activity and
		// the fixed argument "material".
		return parentChecker.isReachable(this, "material");
	}

	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so runnables posted to it run there.
	 * showTrackInfo and onPrepareDialog use it for dialog work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Publishes a freshly built playlist (name, automatic expansion, stored modes, owner class) as
	 * the manager's current playlist. It then starts the EXPAND action with the resource array ids
	 * and the file to save to afterwards. The spinner started here stops when PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600980_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio600980/playlist_1042051_781143_600980";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The playlist is set before startService, so it is in place before the service handles
        // the intent.
        Audio600980_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600980_track_files);
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600980_track_titles);
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600980_track_descriptions);
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600980_track_types);
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", "Audio600980_playlist.json");
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, or swaps the playlist into the existing one. It then
	 * restores the scroll position that savePlaylistState stored under listIndex, and settles any
	 * pending auto-play once the service is bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is built with this activity as context and as both listeners, plus this
			// screen's row layout.
			PlaylistAdapter arrayAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600980);
			recyclerView.setAdapter(arrayAdapter);
		} else
		{
			PlaylistAdapter arrayAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (arrayAdapter != null)
			{
				arrayAdapter.setPlaylist(playlist);
			}
		}
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing listIndex scrolls to position 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
		if (playlist != null && audioService != null)
		{
			// A requested track plays only if the service is stopped, or is paused on a different
			// playlist, so a service playing another list is not interrupted. The request is
			// consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				if (pendingAutoPlay)
				{
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);
					}
				} else {
					// With nothing pending, the method returns early and leaves pendingAutoPlay as
					// it is.
					return;
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * The manager receives the current playlist through setCurrentPlaylist before the service is
	 * asked to save it to the playlist JSON file.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.SAVE", null, this, Audio600980_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", "Audio600980_playlist.json");
		Audio600980_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
	 * also stores the player state name and the current track, all in the activity's private
	 * preferences; refreshList reads listIndex back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
			{
				currentIndex = 0;
			}
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestWriteSettings starts the settings screen with. If the
		// permission is now granted and both pending values are set, the operation is retried
		// through setSoundWithPermission, which then checks the storage permission. Otherwise the
		// pending values are cleared.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// user has allowed the settings change
				if (pendingRequestCode != -1 &&
				    pendingTrackIndex != -1)
				{
					// repeat the request
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else
			{
				// user has denied the settings change
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart needs the broadcast manager to register its receivers, so it is obtained here
		// first.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio600980_activity_title);
		// The music controls layout replaces the stub. If inflation gives nothing, the stub is
		// hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID leaves the inflated view without a replacement id. The
			// music_controls id is looked up again in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			View result = stub.inflate();
			if (result == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}
		// recyclerView is dereferenced without checks here and in several later methods, so the
		// layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appIconId == -1)
		{
			appIconId = AppNames.getAppNameId(this);
		}
		boolean processTrackInfoImmediately = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; the key
		// strings must match those used there. A restored trackInfoItem means a metadata fetch was
		// in progress and must run again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			processTrackInfoImmediately = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                processTrackInfoImmediately = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		{
			final Intent intent = getIntent();
			if (intent != null)
			{
				// The track index is -1 when the extra is absent.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
			pendingAutoPlay = false;
		}

		// If the manager is not already loading, an expandable playlist is loaded through the
		// manager, while a fixed one is built here from the resource arrays and shown at once. If
		// a load is under way, only the expandable flag (on a fresh start) and the spinner are
		// set, and the receiver handles the result.
		if (!Audio600980_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio600980_track_types,
					R.array.Audio600980_track_files);
			if (playlistExpandable)
			{
                refreshNeeded = true;
				// Set up the timer value
				long playlistAgeMillisecs = (!showingTrackInfo && !processTrackInfoImmediately) ? 86400000L : 0L;
                // Load playlist in service
				Intent loadIntent = new Intent("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.action.LOAD", null, this, Audio600980_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.FILENAME", "Audio600980_playlist.json");
				// The maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when the
				// track info dialog is being restored or fetched.
				loadIntent.putExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeMillisecs);
				startService(loadIntent);
			} else
			{
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio600980/playlist_1042051_781143_600980";
                Playlist.Builder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio600980_track_files,
                        R.array.Audio600980_track_titles,
                        R.array.Audio600980_track_descriptions,
                        R.array.Audio600980_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // The built playlist is used directly, without the manager, and refreshList can
                // settle auto-play if the service is already bound.
                playlist = trackBuilder.build();
                refreshList();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio600980_track_types,
						R.array.Audio600980_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio600980_PlaylistManager.isExpanding(this))
			{
				// Currently expanding
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.isEnabled();
		{
            // Records the display rotation at creation.
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }
		// -1 means no accent color yet, so theme colors are used until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(-1);
	}

	private int lastRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio600980_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
	{
		// A primary color of -1 means no swatch color. The control bar then keeps its background,
		// but the icons are still recolored with the accent.
		if (colorPrimary != -1)
		{
			toolbarColor = colorPrimary;
			LinearLayout llayout = findViewById(R.id.music_controls);
			if (llayout != null)
			{
				llayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(colorAccent);
	}
	private int toolbarColor;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private Toast toast = null;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * An accentColor of -1 takes the active color from the toolbar theme; any other value is used
	 * directly. The inactive color starts equal to it and is derived from the theme when one
	 * resolves. Transport icons and texts get the active color, and shuffle and repeat get the
	 * inactive one until their own update methods recolor them.
	 */
	private void applyToolbarColor(int accentColor)
	{
		if (accentColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainStyle(this, theme));
			}
		} else
		{
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, theme), activeColor);
		}
		ImageView icon = findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		// Refresh saves the list position and expands the playlist, stop and share act on the
		// service or the playlist, and the mode entries store repeat and shuffle choices. The
		// shuffle entries leave handled false, so those items are passed to the superclass as
		// well.
		switch (item.getItemId())
		{
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// The share text comes from the service's now-playing text plus a sharable URI when
			// the service has a track. Otherwise it comes from describeTrack on the playlist's
			// current item, and as a last resort from the app name.
			case R.id.share:
				{
					String nowPlayingText = "";
					if (audioService != null && audioService.hasTrack())
					{
						// Use current track title
						String trackTitle = audioService.getNowPlayingText();
						// The idle no_track text is never shared as a title.
						if (trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals(getString(R.string.no_track)))
						{
							nowPlayingText = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.hasSharableUri())
							{
								if (nowPlayingText.length() > 0)
								{
									nowPlayingText += " ";
								}
								nowPlayingText += currentItem.uri;
							}
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = describeTrack(playlist.getCurrentItem());
					}
					if (nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, appIconId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(sendIntent);
				}
				handled = true;
				break;
			// Shows the no_current_track toast in every case.
			case R.id.goto_current_track:
				Toast.makeText(Audio600980.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				// Repeat entries take effect only with a playlist; without one the item falls
				// through to the superclass.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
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
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch and drops the item and service references before the
		// superclass tears down.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, share is forced into the action bar. The refresh entry is kept only when
		// refreshNeeded is set; its reference lets the spinner expand it, and a spinner requested
		// before the menu existed is started now.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if (this.refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.isEnabled();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens. An unknown repeat mode falls to the OFF entry.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else
				{
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem subItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					default:
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				subItem = subMenu.findItem(menuItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		// Dialog 3 is the indeterminate progress shown while metadata is fetched, and
		// onPrepareDialog starts the fetch. Dialog 2 shows the collected track info.
		switch (id)
		{
			case 3:// progress
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch, clears the request and removes
				// the dialog, so it is created afresh next time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Audio600980.this.removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			case 2:// track info
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewBadHtml(String htmlString)
	{
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

        /**
         * Called when a metadata fetch finishes or fails. The request fields are cleared at once,
         * and the dialog work is posted to the main-thread handler. There the progress dialog is
         * removed, the info fields are filled and dialog 2 is shown.
         */
        void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (handler != null)
		{
                handler.post(new Runnable() {

			@Override
			public void run()
			{
				Audio600980.this.removeDialog(3);
				String lineSeparator = System.getProperty("line.separator");
				// TrackInfo.empty() is compared by reference, and a result that is that object
				// takes the plain-title path.
				if (info != null && info != TrackInfo.empty())
				{
					// A non-empty stream title follows the track title after a blank line, for
					// example "Station", a blank line, then "Live Song". Otherwise the track title
					// is used alone.
					trackInfoTitle = (info.getStreamTitle().length() > 0 ? item.title
							+ lineSeparator + lineSeparator
							+ info.getStreamTitle() : item.title);
					// A non-zero status picks the online string. The block then lists current and
					// unique listeners, peak, maximum and bitrate, one per line.
					trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(
									R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners,
									info.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners,
									info.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate,
									info.bitrate));
				} else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Album, artist and year are set empty, so onPrepareDialog hides those sections.
				// The description comes from the item, and the dialog opens scrolled to the top.
				trackInfoAlbum = "";
				trackInfoArtist = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				// Show it in the dialog, if possible
				showingTrackInfo = true;
				// showDialog(2) leads to onPrepareDialog, which copies these fields into the
				// views.
				showDialog(2);
				isNewBadHtml(item.uri);
			}
		});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section of the info view is filled; a heading, its divider and its
		// text are shown together only when the text is non-empty. For dialog 3, the metadata
		// fetch for trackInfoItem is started.
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
                    TextView tv;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title string.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
							&& trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the text has been laid
								// out. trackInfoScrollY is the offset saved in
								// onSaveInstanceState, or 0 for a new dialog.
								scrollView.post(new Runnable() {

									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Live streams fetch remote metadata unless their URI equals lastBadHtml; in that
				// case the dialog opens at once with empty info. Assets and files use their own
				// tasks, and each task reports through showTrackInfo. With no item, the progress
				// dialog is removed instead.
				final AudioItem item = this.trackInfoItem;
				if (item != null)
				{
					// Start task to parse audio file metadata
					if (item.trackType.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							this.trackInfoItem = item;
							TrackInfo.TrackInfoCompleteListener remoteTrackInfoListener = new TrackInfo.TrackInfoCompleteListener() {

								@Override
								public void onTrackInfoComplete(final TrackInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(
									remoteTrackInfoListener);
							this.trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(item.uri);
						} else
						{
							// Show it right away if available
							showTrackInfo(item, TrackInfo.empty());
						}
					} else
					{
						this.trackInfoItem = item;
						TrackInfo.TrackInfoCompleteListener fileTrackInfoListener = new TrackInfo.TrackInfoCompleteListener() {

							@Override
							public void onTrackInfoComplete(final TrackInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset())
						{
							AssetTrackInfoTask assetTrackInfoTask =
								new AssetTrackInfoTask(
									fileTrackInfoListener);
							this.trackInfoTask = assetTrackInfoTask;
							try
							{
								String audioURI = item.uri;
								String audioFolder = playlist.folder;
								// Asset paths are prefixed with the playlist folder when one is
								// set; folder "music" and URI "a.mp3" give "music/a.mp3". playlist
								// is dereferenced here without a check.
								if (audioFolder != null &&
										!"".equals(audioFolder))
								{
									audioURI = audioFolder + "/" + audioURI;
								}
								// AssetManager.openFd throws IOException when the asset is missing
								// or stored compressed, which leads to the catch below.
								assetTrackInfoTask.execute(getAssets().openFd(audioURI));
							} catch (IOException e)
							{
								// Asset could not be opened
								e.printStackTrace();
								// A failed open still closes the progress dialog, by showing the
								// info dialog with empty metadata.
								this.trackInfoTask = null;
                                this.trackInfoItem = null;
								if (this.handler != null)
								{
									this.handler.post(new Runnable() {

										@Override
										public void run()
										{
	                                        showTrackInfo(item, TrackInfo.empty());
										}
									});
								}
							}
						} else
						{
							FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(
									fileTrackInfoListener);
							this.trackInfoTask = fileTrackInfoTask;
							fileTrackInfoTask.execute(item.uri);
						}
					}
				} else if (this.handler != null)
				{
					// The removal is posted so it runs after this onPrepareDialog call returns.
					this.handler.post(new Runnable() {

						@Override
						public void run()
						{
							Audio600980.this.removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and player state are saved on every pause.
		savePlaylistState();

		configurationChanging = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Ads are reset on restart only for expandable playlists.
		if (playlistExpandable)
		{
			AdManager.reset();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Stores the dialog state, title and refresh flags under the keys onCreate reads back.
		super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the key is left unset and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		// Binds the audio service unless it is already bound or binding, registers each of the
		// three local receivers once, then refreshes the controls. onStop undoes each of these
		// steps.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev781143.app1042051.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1042051.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1042051.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1042051.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev781143.app1042051.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcaster.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev781143.app1042051.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcaster.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
            IntentFilter filter = new IntentFilter("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcaster.registerReceiver(playlistReceiver, filter);
            }
        }
		updateControls();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev781143.app1042051.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev781143.app1042051.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager. On LOADED or EXPANDED it adopts the manager's playlist with
	 * the stored modes, syncs the service and rebuilds the list; LOADED also saves the file and
	 * refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
	 * an ERROR stops the spinner for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean newPlaylistLoaded = "com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean playlistNotLoaded = "com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			boolean playlistExpanded = "com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			// wasPlaying is computed before playlist is replaced. It is true when a service is
			// bound and has either no playlist or one matching the old list, so the service keeps
			// following this activity's list.
			if (newPlaylistLoaded || playlistExpanded)
			{
				// Record current play status
				boolean wasPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
						 audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist audioPlaylist = Audio600980_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs after playlist is replaced, so inside it
					// this.playlist and newPlaylist are the same object.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// save playlist to file
					if (newPlaylistLoaded)
					{
						// Only a newly loaded playlist is saved from here. Expansions started by
						// expandPlaylist ask the manager to save through the SAVE_AFTER_EXPANDING
						// extra.
						savePlaylistFile();
					}
					if (wasPlaying)
					{
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
					if (newPlaylistLoaded)
					{
						updateControls();
						if (audioService != null && isPlayingCurrentPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
				if (playlistExpanded)
				{
					stopRefreshSpinner();
				}
			} else if (playlistNotLoaded)
			{
				// A playlist that could not be loaded is rebuilt by expansion, which starts the
				// spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// new playlist saved (no further action)
			} else if ("com.mivorio.dev781143.app1042051.Audio600980.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev781143.app1042051.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null)
				{
					// The status extra must name a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the transport UI from service broadcasts. Every broadcast is ignored while the
	 * service is not on this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

			if (!isCurrentPlaylist)
			{
				// Not current playlist
				return;
			}

			if ("com.mivorio.dev781143.app1042051.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent
						.getStringExtra("com.mivorio.dev781143.app1042051.extra.STATE");
				intent.getIntExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a null or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Stopped resets the position and time, shows play, stops blinking and blanks
					// the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows the new now-playing text and the pause button, with the
					// position reset.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Playing rebuilds the controls, which schedules the one-second updater again.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused makes the elapsed time blink until a Preparing, Playing or Stopped
					// state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Make sure the list display is up to date
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change, so row indicators follow the
				// service.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev781143.app1042051.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev781143.app1042051.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev781143.app1042051.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and a real title is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev781143.app1042051.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev781143.app1042051.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a null message leaves the title as it is.
				String errorText = intent.getStringExtra("com.mivorio.dev781143.app1042051.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Saves the playlist file when the playlist is expandable and the manager is not already
		// saving. It then cancels the cache pass, unbinds, unregisters every receiver and drops
		// cached views, so onStart can set everything up again.
		super.onStop();

		if (playlistExpandable)
		{
			boolean saving = Audio600980_PlaylistManager.isSaving(this);
			if (!saving)
			{
				savePlaylistFile();
			}
		}
		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// Unbinding also covers a bind that is still pending, and it resets both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			localBroadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcaster.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped, so lookups repeat after the activity returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play hands the playlist to the service and starts it at the playlist's current
			// index, or at 0 with no playlist. Previous and next send rewind and skip commands
			// when the service plays this playlist; otherwise they move the local position and
			// redraw. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and
			// back to OFF.
			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// set the current playlist to the one that will be played and start the service
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
						startService(intent);
                        getAnalyticsEvent();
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
				case R.id.prev:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getRewindAction(),
								null, this, audioService.getClass());
						startService(intent);
					} else
					{
						// Just move back in the playlist
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter !=null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(Audio600980.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(intent);
					} else
					{
						// Just move ahead in the playlist
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter !=null)
							{
								adapter.notifyDataSetChanged();
							}
						} else
						{
							Toast.makeText(Audio600980.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							// Go to 'One track' mode
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// Go to 'All tracks' mode
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// Go to 'No repeat' mode
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateTrackMenu. -1 is not a position here,
		// so it goes to the superclass.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		// Group ids select the action: 6 is track info, 1 to 3 are the sound types, 4 is share,
		// and 11 to 19 are playback and cache actions. Unknown groups go to the superclass.
		switch (item.getGroupId())
		{
			case 6:
				// Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.trackType.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog reads it
						// to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneAllowed)
				{
					// The write settings permission is settled first; setSoundWithPermission then
					// settles storage before the sound is set.
					if (canWriteSettings())
					{
						setSoundWithPermission(1, position);
					} else
					{
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, position);
					} else
					{
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, position);
					} else
					{
						requestWriteSettings(3, position);
					}
				}
				break;
			// Shares describeTrack's text for the chosen row, falling back to the app name when
			// the track gives no text.
			case 4:
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String nowPlayingText = describeTrack(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppNames.getAppName(this, appIconId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			// Download and play, for remote tracks that are not live streams. The play intent and
			// a playlist load intent are wrapped in PendingIntents and handed to the cache
			// service, which gets autoplay set and the play PendingIntent to start playback.
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code. Extras do not count when
						// the system matches PendingIntents, so reusing a code for the same action
						// and component with flags 0 would return an earlier one with its old
						// extras.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev781143.app1042051.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_MANAGER_PREFIX",
								Audio600980_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.TITLE", title);
						}
						Intent loadIntent = Audio600980_PlaylistManager.createLoadIntent(this, "Audio600980_playlist.json");
						playIntent.putExtra("com.mivorio.dev781143.app1042051.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent nothing is started, and the item still counts as
						// handled.
						if (pendingPlay == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay extras.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only, with the same eligibility as group 11 but no playback afterwards.
			case 12:
				// Download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev781143.app1042051.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the track at the position.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the service's matching
			// playlist; any other row does nothing.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setStartPaused(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setStartPaused(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the service's current track, the rewind also seeks to 0. Other rows only get
			// their stored progress reset, which needs the cache service. The list is redrawn when
			// either happened.
			case 18:
				// Rewind to the start of the track
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setStartPaused(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The cached file is deleted directly through a bound cache service, or through a
			// DELETE intent otherwise.
			case 19:
				// Delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else
						{
							Intent deleteIntent = new Intent("com.mivorio.dev781143.app1042051.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev781143.app1042051.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Applies a repeat mode to the service and the playlist, updates the icon and stores the mode
	 * under REPEAT_MODE in the app preferences, where getRepeatMode reads it. A null or empty
	 * toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String optionalToastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (optionalToastText != null && optionalToastText.length() > 0)
		{
			showToast(optionalToastText);
		}
	}

	/**
	 * One Toast object is reused and its text replaced, so quick taps update a single toast rather
	 * than stacking new ones.
	 */
	private void showToast(String toastString)
	{
		if (toastString != null && toastString.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
                toast.setText(toastString);
                toast.show();
			}
		}
	}

	/**
	 * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
	 * color, and ALL_TRACKS the plain icon in the active color. The SRC_IN filter at the end sets
	 * the final tint in each case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			int color = inactiveColor;
			switch (repeatMode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatView.setColorFilter(color);
					color = activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Named preferences file shared by the repeat and shuffle settings. It is separate from the
	 * activity-private preferences used for the list position.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.mivorio.dev781143.app1042051.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; an unknown stored name makes valueOf throw. The
	 * playlist and service fallbacks run only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			} else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			} else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active color. The other modes set the
	 * shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color = inactiveColor;
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = activeColor;
					break;
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turning shuffle on shuffles the activity's playlist and redraws it. The service's playlist
	 * gets the same mode and is shuffled too unless it already has the activity playlist's order.
	 * Turning shuffle off only changes the mode field and keeps the current order. The mode is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String optionalToastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				// Make sure the list display is up to date
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist audioPlaylist;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		} else
		{
			audioPlaylist = null;
		}
		if (audioPlaylist != null)
		{
			// Keep the service's playlist in sync
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !audioPlaylist.isSameOrder(playlist))
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (optionalToastText != null && optionalToastText.length() > 0)
		{
			showToast(optionalToastText);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The fallbacks run only if no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// default it to whatever it already is
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
 		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
 		{
 			return true;
		}
                return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Check which request we're responding to
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				launchSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				launchSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				launchSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
	}

	/**
	 * Drops the pending track info request.
	 */
	static void clearTrackInfoRequest(Audio600980 activity)
	{
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * Makes the track info dialog open at its top.
	 */
	static void updateTrackInfoViews(Audio600980 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Builds the options menu again for the changed track info state.
	 */
	static void refreshTrackInfoState(Audio600980 activity)
	{
		activity.supportInvalidateOptionsMenu();
	}
}
