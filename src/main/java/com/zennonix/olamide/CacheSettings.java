package com.zennonix.olamide;

public class CacheSettings {

    // The app has no setting that turns caching off
    public static boolean isAllowed() {
        return true;
    }

}
