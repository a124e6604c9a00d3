package com.mivorio.dev781143.app1042051;

/**
 * What the app reads about a track: a live stream's statistics from its server, or a file's tags.
 */
class TrackInfo {
    /** Told when a track info task ends. */
    interface TrackInfoCompleteListener {
        void onTrackInfoComplete(TrackInfo info);

        /** The task was cancelled. */
        default void onCancel() {
        }
    }

    /**
     * Every empty result is this one object, so its fields must not be changed.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /**
     * Starts empty rather than null, so getStreamTitle never returns null unless it is set so.
     */
    String streamTitle = "";
    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String artist;
    String album;
    String year;

    /** The shared instance that stands for no information. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
