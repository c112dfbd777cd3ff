/*
 * Holds a track's artist, album and year as plain text fields.
 */
package com.zennonix.olamide;

public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
