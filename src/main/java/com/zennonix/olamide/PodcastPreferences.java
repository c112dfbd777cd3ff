/*
 * Reads the user's chosen player type from the app's private shared preferences, falling back to
 * STREAM when nothing usable is stored.
 */
package com.zennonix.olamide;

import android.content.Context;
import android.content.SharedPreferences;

public class PodcastPreferences {

    /**
     * Anything that saves the player type must use this file name and key, or reads here only ever
     * see the default.
     */
    private static final String PREFS_NAME = "com.zennonix.olamide.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    /** The stored player type, STREAM when none or an unknown name is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
            // constant, and NullPointerException on a null name; both cases give STREAM.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return PlayerType.STREAM;
        }
    }
}
