/*
 * Handles one intent at a time on IntentService's worker thread. It reads the track, an optional
 * asset folder and the ringtone type from extras, and opens the track from assets, a URL or a
 * local file. It inserts a MediaStore audio entry under the Alarms, Notifications or Ringtones
 * folder, copies the bytes into it and makes it the default for that type. The outcome goes out as
 * a local broadcast whose action is the prefix plus RINGTONE_SET or ERROR.
 */
package com.mivorio.dev781143.app1042051;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder and makes it the
 * default ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared by the extra keys and the result actions, so senders and receivers must build their
     * names from this same string.
     */
    private static final String PREFIX = "com.mivorio.dev781143.app1042051.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the track becomes the default ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        Uri uri;
        try {
            // Any type other than alarm or notification is stored in the Ringtones folder.
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The last path segment, such as "bell.mp3" from "sounds/bell.mp3", becomes the
            // display name, and its extension is what the MIME type is guessed from.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            // An asset path is taken relative to the folder extra when there is one, and is the
            // item's uri itself otherwise.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null ? folder + "/" + item.uri : item.uri)
                    : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // At most one of the three flags is true, the one matching the type; a type other
                // than these three sets none of them.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The bytes are copied only after the insert, because the entry must exist before
                // its output stream can be opened; both streams are closed before the default is
                // set.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            // Reached only when the insert and the whole copy finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure along the way changes the result to ERROR instead of
            // ending the worker with an exception.
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent for both outcomes; the default category is added so that receivers filtering on it
        // match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
