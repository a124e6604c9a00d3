package com.mivorio.dev781143.app1042051;

/**
 * What the current player can do.
 */
interface PlaybackControl {
    enum Action { SEEK_TO }

    /**
     * Lets callers check SEEK_TO before calling seekTo.
     */
    boolean isSupported(Action action);

    void seekTo(int positionMs);
}
