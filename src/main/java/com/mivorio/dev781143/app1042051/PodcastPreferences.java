package com.mivorio.dev781143.app1042051;

import android.content.Context;

/**
 * Playback settings. The app plays every track by streaming.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Always STREAM. The context is not read.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
