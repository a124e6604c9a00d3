package com.mivorio.dev781143.app1042051;

/**
 * The download cache's entry for one key (an audio URL).
 */
class CacheItem {
    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * empty() always returns this one instance, so every caller of empty() shares the same object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    /** Whether the cached copy is played instead of the URL. */
    boolean cacheActive;
    /** The cached file, by name in the cache directory. */
    String fileName;
    /** The saved play position, in ms. */
    int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
