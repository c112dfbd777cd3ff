package com.zennonix.olamide;

public class ConnectivityUtil {

    public static boolean isCacheAllowed() {
        return CacheSettings.isAllowed();
    }

    // The cache folder is in the app's own files, so no shared storage has to be present
    public static boolean isDownloadAllowed() {
        return isCacheAllowed();
    }

}
