package com.mivorio.dev781143.app1042051;

/**
 * Told when a lookup of a track's tags ends; null means that there are none.
 */
interface InfoCallback {
    /**
     * Implementers must accept null.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
