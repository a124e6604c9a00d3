package com.mivorio.dev781143.app1042051;

/**
 * Told when an item of the download cache changes state.
 */
interface StatusListener {
    /**
     * status is the item's new state.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}
