package com.elnobex.eno.songs;

/**
 * One record of an AudioCacheMap.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean downloaded;
    // Relative to AudioCacheMap.getDirectory(); empty until a download is queued.
    String fileName = "";
    int value;

    static CacheItem empty() {
        return new CacheItem();
    }
}
