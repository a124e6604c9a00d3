/*
 * Plays one track at a time through a fresh MediaPlayer, driven by the actions onStartCommand
 * dispatches and by the screens that bind it. A PLAY resumes the paused track or starts a playlist
 * index. When the intent names a playlist the service does not hold, PLAY records the wanted id
 * and index, fires the manager's load intent and picks up the static loadedPlaylist when
 * PLAYLIST_LOADED arrives. start releases the old player, wires the prepared, completion and error
 * listeners and prepares asynchronously; completion advances through the playlist or stops. State
 * changes, track changes, errors and seeks go out as local broadcasts, and the protected hooks can
 * be overridden by subclasses.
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
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer. The screens bind it and send it started intents;
 * it broadcasts its state, the now-playing text and the position locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; a track prepared with startPaused goes
     * straight to Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Whether this service holds audio focus, so that requests and abandons are not repeated.
     */
    enum FocusState { NoFocus, Focused }

    private static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    /**
     * Every action, extra and broadcast shares the package prefix, e.g. PLAY is
     * com.mivorio.dev781143.app1042051.audio.action.PLAY.
     */
    private static final String ACTION = PACKAGE + "audio.action.";
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String BROADCAST = PACKAGE + "broadcast.";

    /** The playlist that a manager loaded last, handed to a PLAY that waits for it. */
    private static volatile Playlist loadedPlaylist;

    /** The track index that a PLAY without TRACK_INDEX starts at. */
    public int startIndex;
    /**
     * Assigned only through setPlaybackState, so each change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Built once a track is prepared and cleared by release, so it is null while no track is
     * prepared.
     */
    PlaybackControl playerControls;
    AudioFocusHelper focusListener;
    FocusState focusState = FocusState.NoFocus;

    private boolean startPaused;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private String nowPlayingText = "";
    private String notificationText = "";
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;
    /**
     * The id a PLAY waits for; a later wait overwrites it, so only the last request plays, and it
     * is cleared once that playlist arrives.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    /**
     * Registered on the first wait that brings a manager prefix and kept until onDestroy; later
     * waits reuse it and only change the waiting id and index.
     */
    private BroadcastReceiver playlistReceiver;

    /** A manager loaded a fresh playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** A manager expanded a playlist: a loaded copy of it from before is out of date. */
    static void onPlaylistExpanded(Playlist sourceBeforeExpansion) {
        // Dropping the copy keeps a waiting PLAY from taking the playlist as it was before
        // expansion.
        if (sourceBeforeExpansion != null && sourceBeforeExpansion.matches(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    /** The action that moves to the next track. */
    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    /** The action that moves to the previous track. */
    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    /**
     * Also the request code of the notification's content intent; apart from the cache services'
     * ids 3 and 4.
     */
    int getNotificationId() {
        return 2;
    }

    int getServiceType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public void onDestroy() {
        release();
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Without the extra, a PAUSE while nothing plays re-broadcasts the current state.
            pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            playUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        return START_NOT_STICKY;
    }

    //region The playlist and the state, for the screens

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False: the next PLAY plays; true: it prepares the track and leaves it paused. */
    void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return !isStopped() && currentItem != null && currentItem.trackType.isLiveStream();
    }

    boolean hasTrack() {
        return player != null && currentItem != null;
    }

    private boolean isPrepared() {
        // Only Playing and Paused count; during Preparing the player cannot report a duration or
        // position, hence -1.
        return player != null && (isPlaying() || isPaused());
    }

    /** @return the track's length in ms, or -1 when unknown */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** @return the position in the track in ms, or -1 when unknown */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int positionMs) {
        if (isPrepared()) {
            player.seekTo(positionMs);
            // Broadcasts the requested position, not one read back from the player.
            onTrackProgress(currentItem.uri, positionMs);
        }
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    //endregion

    //region Actions

    /**
     * Plays TRACK_INDEX of the playlist. When PLAYLIST_ID names a playlist that the service does
     * not hold, the manager is asked to load it first and the track plays once it is handed over.
     */
    void play(Intent intent) {
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
        final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // False when nothing is loaded, since isSameTrack needs the same URI and track type.
        final boolean heldTrack = playlist != null && AudioItem.areSameTrack(playlist.getItem(index), currentItem);
        // E.g. while index 2 plays, PLAY for 2 does nothing, PLAY for 3 starts 3, and PLAY for 2
        // while 2 is paused resumes it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
        } else if (isPaused() && heldTrack) {
            resume();
        } else if (!isPlaying() || !heldTrack) {
            playIndex(index);
        }
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        final String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        // Without a prefix no receiver is added here, so the handover only happens through one
        // registered by an earlier wait.
        if (prefix != null && playlistReceiver == null) {
            playlistReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent loaded) {
                    // Reads the static field, so a manager must call onPlaylistLoaded before it
                    // sends PLAYLIST_LOADED.
                    final Playlist handedOver = loadedPlaylist;
                    if (handedOver != null && handedOver.id != null && handedOver.id.equals(waitingPlaylistId)) {
                        waitingPlaylistId = null;
                        playlist = handedOver;
                        playIndex(waitingTrackIndex);
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(playlistReceiver, filter);
        }
        // The load intent is optional; without it the service only waits.
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent becomes an ERROR broadcast; the waiting id stays set.
            broadcastError(e.toString());
        }
    }

    private void playIndex(int index) {
        // Returns before start, so whatever plays keeps playing and only an error is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.setCurrentIndex(index);
        start(playlist.getItem(index), playlist.folder);
    }

    /** Plays the URI in the intent's data, with its TITLE, outside the playlist. */
    void playUrl(Intent intent) {
        if (intent.getDataString() != null) {
            // Typed STREAM, so isStreaming holds and the controls report no action as supported.
            start(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA + "TITLE"),
                    AudioItem.TrackType.STREAM), null);
        }
    }

    private void start(AudioItem item, String folder) {
        // The old player is released first, so there is never more than one.
        release();
        currentItem = item;
        // Falls back to the URI when the title is null or empty.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // With startPaused the track is prepared but not started; onPrepared then sets
                // Paused.
                if (!startPaused) {
                    mediaPlayer.start();
                }
                playerControls = new PlaybackControl() {
                    @Override
                    public boolean isSupported(Action action) {
                        // The answer ignores which action is asked about.
                        return !currentItem.trackType.isLiveStream();
                    }

                    @Override
                    public void seekTo(int positionMs) {
                        AudioService.this.seekTo(positionMs);
                    }
                };
                // Hands over to the service's own onPrepared for the state, notification text and
                // foreground.
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onPlaybackCompleted();
                // Compares by identity, so a track started by playUrl, which is not the playlist's
                // current item, stops instead of advancing.
                if (playlist != null && currentItem == playlist.getCurrentItem()
                        && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
                    playIndex(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // MediaPlayer's what code is appended in parentheses; returning true marks the
                // error handled, so the completion listener is not called as well.
                broadcastError(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ")");
                stop();
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder plus the URI, e.g. folder sounds and URI
                // a.mp3 give sounds/a.mp3; the descriptor is closed once the player has its
                // source.
                final AssetFileDescriptor file = getAssets().openFd(folder + "/" + item.uri);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(item.uri);
            }
            // The track-change and buffering broadcasts go out before preparing starts, so screens
            // show the new text while it buffers.
            onSourceChanged(item.uri);
            requestAudioFocus();
            setPlaybackState(PlaybackState.Preparing);
            onBuffering();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source is broadcast with its message, and stop releases the
            // player and leaves the foreground.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(startPaused ? PlaybackState.Paused : PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        showNotification();
    }

    private void resume() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** Pauses what plays; a pause while nothing plays answers with the state unless it is ignored. */
    void pause(boolean ignoreIfStopped) {
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        } else if (!ignoreIfStopped) {
            // Re-broadcasts the unchanged state as an answer.
            setPlaybackState(playbackState);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    void stop() {
        release();
        abandonAudioFocus();
        // true also removes the notification.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** Plays the next track. */
    void skip() {
        // When next returns false, nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track. */
    void rewind() {
        if (playlist != null) {
            // Plays whatever index previous leaves current, even when it did not move.
            playlist.previous();
            playIndex(playlist.getCurrentIndex());
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            playerControls = null;
        }
    }

    //endregion

    //region State, broadcasts and the notification

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // PLAYER_TYPE is always 0 from this service.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the now-playing notification and keeps the service in the foreground. */
    void showNotification() {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on each call; creating a channel whose id exists does not make a second one.
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(R.drawable.ic_play).setContentTitle(notificationText)
                .setOngoing(true).setShowWhen(false);
        // Without an owner class name, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            final Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, getNotificationId(), screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        final Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Each call enters the foreground again and replaces the notification with the same
            // id.
            startForeground(getNotificationId(), notification, getServiceType());
        } else {
            startForeground(getNotificationId(), notification);
        }
    }

    //endregion

    //region Hooks: the list screens' work, which the soundboard leaves out

    /** A new track was given to the player. */
    protected void onSourceChanged(String source) {
        // The default ignores the source and only announces the change.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    /** The player prepares a track: its text is shown while it buffers. */
    protected void onBuffering() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    protected void onPlaybackPaused() {
        if (playlist != null) {
            playlist.playerState = PlaybackState.Paused;
        }
    }

    protected void onPlaybackStopped() {
        if (playlist != null) {
            playlist.playerState = PlaybackState.Stopped;
        }
    }

    protected void onPlaybackCompleted() {
        if (playlist != null) {
            playlist.playerState = PlaybackState.Stopped;
        }
    }

    /** The position in the track moved, by a seek. */
    protected void onTrackProgress(String trackPath, long currentTime) {
        // The position is narrowed to int, which holds milliseconds up to about 24 days.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", (int) currentTime));
    }

    //endregion

    //region Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, since abandoning focus needs the same request object that was
        // granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // A refused request leaves NoFocus and does not stop playback from starting.
        if (focusState != FocusState.Focused && focusListener.requestFocus(getAudioFocusRequest())) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.Focused && focusListener.abandonFocus(getAudioFocusRequest())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** Requests and abandons audio focus, and pauses playback when another app takes it. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        AudioFocusHelper(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // The listener-based form, keyed on this helper as the listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // every loss, transient or for good, is negative
            if (focusChange < 0) {
                // Cleared first so that the next resume asks for focus again; gains are ignored,
                // so playback does not restart by itself.
                focusState = FocusState.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    //endregion
}
