/*
 * Clients check hasItem before getItem, as ItemInfoLoader does, and request downloads by key;
 * StatusListener hears each status change for a key.
 */
package com.elnobex.eno.songs;

/**
 * What a client of the bound AudioCacheService asks of the cache. Items are keyed by their source
 * URL.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    boolean download(String key);
}
