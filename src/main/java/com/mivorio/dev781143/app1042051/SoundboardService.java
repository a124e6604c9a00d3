/*
 * Foreground media-playback service built on AudioService that supplies soundboard action strings,
 * a notification id and a service type. onStartCommand matches the intent action against fixed
 * strings and calls the matching playback method. Audio focus goes through focusListener: a lazily
 * built AudioFocusRequest on API 26 and above, stream-based calls below that. A receiver
 * registered in onCreate and removed in onDestroy turns becoming-noisy broadcasts into a pause
 * command. The AudioService playback hooks are empty apart from onPrepared, which marks playback
 * as Playing and shows the notification.
 */
package com.mivorio.dev781143.app1042051;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService  extends AudioService {

    /**
     * Built on the first call to getAudioFocusRequest and reused afterwards, so request and
     * abandon pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public final String getPlayAction(){
        return "com.mivorio.dev781143.app1042051.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev781143.app1042051.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.mivorio.dev781143.app1042051.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.mivorio.dev781143.app1042051.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.mivorio.dev781143.app1042051.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId(){
        return 1;
    }

    @Override
    final int getServiceType(){
        // Declares the foreground service as media playback.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    //region AudioService methods implemented:

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onBuffering() {
    }

    @Override
    protected final void onTrackProgress(String trackPath, long currentTime) {
    }

    @Override
    final void play(Intent intent) {
        // If a track is already playing and the controls support seeking, it seeks to 0 before
        // super.play handles the intent, so the current track starts over.
        if(playbackState == PlaybackState.Playing && playerControls != null && playerControls.isSupported(PlaybackControl.Action.SEEK_TO)){
            playerControls.seekTo(0);
        }
        super.play(intent);
    }

    //endregion

    //region Binder methods:

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    //endregion

    //region Audio Focus Listener related methods:

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // In this class it is only called inside the API 26 branches, because AudioFocusRequest
        // needs that level.
        if(audioFocusRequest == null){
            // Requests full gain and allows delayed gain; setWillPauseWhenDucked makes the system
            // notify the listener of ducking instead of lowering the volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is abandoned only when it is held, and state moves to NoFocus only if the
            // listener reports success, so a failed abandon leaves it Focused.
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonFocus(getAudioFocusRequest())) {
                    focusState = FocusState.NoFocus;
                }
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonFocus()) {
                    focusState = FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Skips the request when focus is already held; on failure focusState is unchanged.
            if (focusState != FocusState.Focused && focusListener != null) {
                if (focusListener.requestFocus(getAudioFocusRequest())) {
                    focusState = FocusState.Focused;
                }
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null) {
                // Before API 26, focus is requested for the music stream.
                if (focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.Focused;
                }
            }
        }
    }

    //endregion

    //region BecomingNoisy Broadcast Receiver

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pause audio on ACTION_AUDIO_BECOMING_NOISY
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // Builds the PAUSE action intent that onStartCommand expects and calls
                // onStartCommand directly, without a new service start; that branch calls
                // pause(true).
                Intent action = new Intent("com.mivorio.dev781143.app1042051.soundboard.action.PAUSE", null, context, AudioService.class);
                action.putExtra("com.mivorio.dev781143.app1042051.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(action, 0, 0);
            }
        }
    };

    //endregion

    //region Service lifecycle handling:

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, as onDestroy unregisters it; an exception
            // here is swallowed so creation continues.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex){}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Exceptions, such as the receiver not being registered, are swallowed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex){}
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, state becomes Playing and the notification shows the
        // now-playing text with the localized playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches no branch, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev781143.app1042051.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev781143.app1042051.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if("com.mivorio.dev781143.app1042051.soundboard.action.SKIP".equals(action)){
                skip();
            } else if ("com.mivorio.dev781143.app1042051.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev781143.app1042051.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if("com.mivorio.dev781143.app1042051.soundboard.action.URL".equals(action)){
                playUrl(intent);
            } else if("com.mivorio.dev781143.app1042051.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if("com.mivorio.dev781143.app1042051.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    //endregion

}
