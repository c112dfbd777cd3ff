package com.zennonix.olamide;

/**
 * One cache record, keyed by URI in AudioCacheMap. fileName is the name inside the cache folder.
 */
public class CacheItem {

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String fileName;
    public int position;
    public int progress;

    // A fresh record each time, so a caller writing to it changes no shared instance
    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

}
