package com.mivorio.dev781143.app1042051;

/**
 * The download cache's settings. The app has no settings screen, so they are fixed.
 */
final class CachePreferences {
    /**
     * Holds only static settings, so no instance is made.
     */
    private CachePreferences() {
    }

    /** Caching is on. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Queued items may be fetched automatically. */
    static boolean isAutoRemoveStreamed() {
        return true;
    }
}
