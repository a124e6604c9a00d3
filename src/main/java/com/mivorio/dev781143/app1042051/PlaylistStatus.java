package com.mivorio.dev781143.app1042051;

/**
 * The state of a playlist manager's last job, stored and broadcast by name.
 */
enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant breaks stored values and receivers that
     * match on it.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
