/*
 * Holds an ordered, mutable list of audio items with a current position, repeat and shuffle modes,
 * and the playlist's details, and steps through the list with next and previous. Builder makes a
 * playlist from parallel resource string arrays. PlaylistExpander does the same but replaces each
 * entry of type playlist with the tracks read from that .m3u or .pls file. PlaylistLoader writes a
 * playlist as JSON to the app's files and reads it back. The expander and loader report pending,
 * running and cancelled states through volatile flags, and asset playlist files are opened through
 * a static application context set by Builder and by createPlaylist.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes and the playlist's own
 * details. The screens and AudioService share one instance.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum ExpandMode { AUTOMATIC }

    enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /** The asset folder of the tracks of type asset. */
    static final String FOLDER = "audio";

    /**
     * Group 1 is the key, group 2 the entry number and group 3 the value, with the key's case
     * ignored: "Title2=News" gives Title, 2 and News.
     */
    private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

    /** Lets the expander open playlist files among the assets; set by the Builder. */
    private static Context appContext;

    String id;
    String name;
    String title;
    String author;
    String description;
    String imageUrl;
    String webUrl;
    String year;
    String album;
    int version;
    String folder = FOLDER;
    String ownerClassName;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list handed to the constructor is kept, not copied, and shuffle reorders it in place.
     */
    private final List<AudioItem> items;
    /**
     * Stays -1 for an empty list and otherwise inside the list's range, because setCurrentIndex
     * ignores any index that is out of range.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        // Returns null for any index out of range, including the -1 of an empty playlist.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The same playlist: the same id. */
    boolean matches(Playlist other) {
        // A playlist whose id is null matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list. */
    boolean isSameList(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, so there is no need to shuffle again. */
    boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // isSameTrack compares the tracks pairwise, so the same tracks in another order do not
            // count as the same order.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Identity is checked first; otherwise isSameTrack decides.
            if (items.get(i) == item || items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            // Items without a uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. A completed track is played again when repeating one track; the
     * end of the list wraps round only when repeating all tracks.
     *
     * @return false when there is no next track
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The index does not move, so returning true makes the caller play the same track again; a
        // MANUAL advance ignores ONE_TRACK and moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With 3 tracks and index 2, OFF returns false and leaves the index at 2, while ALL_TRACKS
        // wraps round to 0.
        if (currentIndex + 1 < size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track; from the first it wraps round only when repeating all tracks. */
    void previous() {
        // At index 0 with repeat off, the index stays at 0; an empty list keeps -1 because neither
        // branch applies.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = size() - 1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // With no current item (an empty list), the index is left alone; otherwise List.indexOf
        // finds the item again by equals.
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Whether the resource playlist has an entry of type playlist, which a manager expands. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        final String[] types = context.getResources().getStringArray(typesArrayRes);
        // Only positions that have both a type and a file are checked, so extra entries in the
        // longer array are ignored.
        final int entries = Math.min(types.length, context.getResources().getStringArray(filesArrayRes).length);
        for (int i = 0; i < entries; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        final List<AudioItem> tracks = new ArrayList<>();
        // The arrays are parallel, and files sets the count, so titles, descriptions and types
        // must each be at least as long as files.
        for (int i = 0; i < files.length; i++) {
            final AudioItem item = new AudioItem(files[i], titles[i], AudioItem.TrackType.fromName(types[i]));
            item.description = descriptions[i];
            tracks.add(item);
        }
        return tracks;
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // org.json leaves out any key whose value is null, so fromJson's null fallbacks
            // restore those fields as null.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("trackType", item.trackType.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("author", author)
                .put("description", description).put("imageUrl", imageUrl).put("webUrl", webUrl)
                .put("year", year).put("album", album).put("version", version).put("folder", folder)
                .put("ownerClassName", ownerClassName).put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.description = track.optString("description", null);
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // The current index, repeat mode, shuffle mode and player state are not saved, so a loaded
        // playlist starts at index 0 (or -1 when empty) with the default modes.
        final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.webUrl = json.optString("webUrl", null);
        playlist.year = json.optString("year", null);
        playlist.album = json.optString("album", null);
        playlist.version = json.optInt("version");
        // Files without a folder fall back to the audio asset folder.
        playlist.folder = json.optString("folder", FOLDER);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        return playlist;
    }

    /** Builds a playlist on a screen, empty or from its resource arrays. */
    static class Builder {
        String name;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
            // readEntries opens asset playlists through this static context, so an expander can
            // read assets only after a Builder or createPlaylist has set it; the application
            // context is kept, not the screen passed in.
            appContext = context.getApplicationContext();
        }

        Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            items.addAll(tracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
            return this;
        }

        Playlist build() {
            // The copy keeps later addTracks calls on this builder out of the built playlist, and
            // keeps a shuffle of the playlist out of the builder. The name is used as both id and
            // name.
            final Playlist playlist = new Playlist(name, name, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist from resource arrays on a manager's worker thread, turning each entry of
     * type playlist (an .m3u or .pls file, by URL or asset path) into its entries.
     */
    static class PlaylistExpander {
        String author;
        String imageUrl;
        String description;
        String webUrl;
        String title;
        int version;
        String year;
        String album;
        private final String id;
        private final String name;
        /**
         * These three flags are volatile because addTracks runs on a worker thread while other
         * threads read them.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private List<AudioItem> items;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending is cleared before the work starts, so a caller never sees pending and
            // running both false while the work is still to come.
            pending = false;
            running = true;
            try {
                final List<AudioItem> expanded = new ArrayList<>();
                for (AudioItem item : tracks(files, titles, descriptions, types)) {
                    // Cancelling between entries leaves items null, so build then returns null; a
                    // file already being read is finished first.
                    if (cancelled) {
                        return this;
                    }
                    if (item.trackType == AudioItem.TrackType.PLAYLIST) {
                        // readEntries gives only stream or file entries, so there is no nested
                        // expansion.
                        expanded.addAll(readEntries(item));
                    } else {
                        expanded.add(item);
                    }
                }
                items = expanded;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                running = false;
            }
            return this;
        }

        /** @return the expanded playlist, or null when it failed or was cancelled */
        Playlist build() {
            if (items == null || cancelled) {
                return null;
            }
            // The expanded list is passed on as it is, so the playlist owns it from here.
            final Playlist playlist = new Playlist(id, name, items);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.webUrl = webUrl;
            playlist.title = title;
            playlist.version = version;
            playlist.year = year;
            playlist.album = album;
            return playlist;
        }

        /**
         * Reads the entries of an .m3u or .pls file. An entry whose length is -1, or not given, is
         * a live stream; one with a length is an audio file.
         */
        private static List<AudioItem> readEntries(AudioItem source) throws IOException {
            // Remote files are fetched through URL.openStream; any other uri is treated as a path
            // under the audio asset folder.
            final InputStream in = source.isRemote() ? new URL(source.uri).openStream()
                    : appContext.getAssets().open(FOLDER + "/" + source.uri);
            final List<AudioItem> entries = new ArrayList<>();
            // The extension decides the format, whatever its case, and anything that is not .pls
            // is parsed as m3u.
            final boolean pls = source.uri.toLowerCase(Locale.US).endsWith(".pls");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String extinf = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    final Matcher entry = PLS_ENTRY.matcher(line);
                    if (pls && entry.matches()) {
                        final int number = Integer.parseInt(entry.group(2));
                        // PLS entries are numbered from 1, so entry N lives at index N-1; the list
                        // is padded with empty STREAM placeholders so keys may come in any order,
                        // and a first line of File3 creates three items.
                        while (entries.size() < number) {
                            entries.add(new AudioItem(null, null, AudioItem.TrackType.STREAM));
                        }
                        final AudioItem item = entries.get(number - 1);
                        final String key = entry.group(1).toLowerCase(Locale.US);
                        if (key.equals("file")) {
                            item.uri = entry.group(3);
                        } else if (key.equals("title")) {
                            item.title = entry.group(3);
                        } else {
                            // A length of -1 marks a live stream, and any other length marks a
                            // file; a placeholder with no Length line stays STREAM.
                            item.trackType = entry.group(3).trim().equals("-1")
                                    ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        }
                    } else if (!pls && line.startsWith("#EXTINF:")) {
                        // The #EXTINF line is kept until the next non-comment line, which is the
                        // entry it describes.
                        extinf = line;
                    } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                        final AudioItem item = new AudioItem(line, null, AudioItem.TrackType.STREAM);
                        if (extinf != null) {
                            // The title is everything after the first comma: "#EXTINF:-1,Radio
                            // One" gives "Radio One" and STREAM, while "#EXTINF:215,Song" gives
                            // "Song" and FILE.
                            item.title = extinf.indexOf(',') < 0 ? null : extinf.substring(extinf.indexOf(',') + 1);
                            item.trackType = extinf.startsWith("#EXTINF:-1")
                                    ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                            // Cleared so that it describes only this one entry; a later URL with
                            // no #EXTINF stays an untitled STREAM.
                            extinf = null;
                        }
                        entries.add(item);
                    }
                }
            }
            final List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem entry : entries) {
                // Drops PLS placeholders that never got a File line.
                if (entry.uri != null) {
                    // A missing or empty title falls back to the playlist entry's own title, and
                    // each track takes that entry's description.
                    entry.title = entry.title == null || entry.title.isEmpty() ? source.title : entry.title;
                    entry.description = source.description;
                    tracks.add(entry);
                }
            }
            return tracks;
        }
    }

    /** Reads a playlist from, or writes it to, a file in the app's files folder. */
    static class PlaylistLoader {
        enum LoadMode { NORMAL, CANCELLED }

        /**
         * Another thread can set CANCELLED to stop read between 8 KB chunks; read records the
         * outcome in cancelled.
         */
        volatile LoadMode mode = LoadMode.NORMAL;
        /** When the playlist was saved, in ms. */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean cancelled;
        private boolean failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean hasFailed() {
            return failed;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        void read(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int read;
                // The mode is checked before each chunk, so a cancel during the last read still
                // counts as cancelled.
                while (mode != LoadMode.CANCELLED && (read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                // A cancelled read parses nothing and leaves json null.
                cancelled = mode == LoadMode.CANCELLED;
                if (!cancelled) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a timestamp throws JSONException here and is marked as
                    // failed.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        void write(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The same value is kept in the field and saved inside the JSON, so a later read
                // gets it back.
                timestamp = System.currentTimeMillis();
                // playlist is used here, so write needs a loader made with a playlist.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapping the JSON error lets callers handle a single exception type for a write.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /** The playlist that read found. */
        Playlist createPlaylist(Context context) {
            // Sets the static context as Builder does, so that expanders can open asset playlists
            // later.
            appContext = context.getApplicationContext();
            try {
                // json is set only by a read that was neither cancelled nor failed, so call this
                // only after such a read.
                return fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
                return null;
            }
        }
    }
}
