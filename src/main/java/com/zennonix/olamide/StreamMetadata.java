package com.zennonix.olamide;

/**
 * The status a Shoutcast-style server reports on its 7.html page.
 */
public class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared "no metadata" instance, compared by identity. */
    public static StreamMetadata none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
