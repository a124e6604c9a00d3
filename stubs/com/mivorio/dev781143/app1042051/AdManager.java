package com.mivorio.dev781143.app1042051;

/**
 * Stand-in for the ad service, which is not part of this app: ads are never enabled and there is
 * nothing to reset.
 */
final class AdManager {
    private AdManager() {
    }

    static boolean isEnabled() {
        return false;
    }

    static void reset() {
    }
}
