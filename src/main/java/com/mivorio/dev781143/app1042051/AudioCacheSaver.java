/*
 * Runs as a foreground IntentService. It writes the AudioCacheMap that AudioCacheService holds for
 * the requested file name back to that file. It then broadcasts SAVED, CANCELLED or ERROR locally
 * with the file name. The static startForeground helper is shared with AudioCacheUpdater: it
 * builds a notification on the audio_cache channel and enters the foreground, with the data-sync
 * service type from Android Q on.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered for a file name to that file, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev781143.app1042051.";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Puts a cache service started with startForegroundService in the foreground. */
    static void startForeground(Service service, int notificationId) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false);
        // The three-argument form with a service type exists from Q on; older releases take only
        // the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notificationId, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(notificationId, builder.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before any intent is handled; id 3 keeps this notification apart
        // from the updater's 4 and the player's 2.
        startForeground(this, 3);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(PACKAGE + "extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // Stays CANCELLED when the service was destroyed before the write, so the write is
        // skipped.
        String result = "CANCELLED";
        try {
            if (!cancelled) {
                if (map == null) {
                    // Turned into an IOException so that a file with no registered map takes the
                    // ERROR path.
                    throw new IOException("No cache map for " + file);
                }
                map.write(this, file);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PACKAGE + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PACKAGE + "extra.FILENAME", file));
    }
}
