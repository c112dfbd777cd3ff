/*
 * Declares a callback that reports a file together with its new cache state.
 */
package com.zennonix.olamide;

public interface PlaylistLoadTask {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

}
