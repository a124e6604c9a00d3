/*
 * Declares the cache operations by key: starting, running, cancelling and deleting downloads,
 * reading an item and setting its progress, state and flag, and switching or loading the cache
 * file.
 */
package com.mivorio.dev781143.app1042051;

import android.app.PendingIntent;

/**
 * The operations of the audio download cache.
 */
interface ActionTask {
    boolean download(String key);

    boolean startDownload(String key, boolean restart, boolean play, PendingIntent resultIntent);

    CacheItem getItem(String key);

    void setItemProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState cacheState);

    void setItemFlag(String key, boolean flag);

    void switchFile(String file);

    void loadIfNeeded(String file);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);
}
