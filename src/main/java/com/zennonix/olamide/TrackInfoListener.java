/*
 * Callback through which a TrackInfo is delivered to its listener.
 */
package com.zennonix.olamide;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
