/*
 * Applies one SET_DOWNLOADED request per intent on the IntentService worker thread: it checks the
 * file name, key and path extras, obtains the target map, marks the key downloaded and writes the
 * whole map back. It then broadcasts SAVED, CANCELLED or ERROR, echoing the request's extras so
 * the receiver can act on AUTOPLAY and AUTOPLAY_INTENT.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one in that file, gets KEY marked as
 * downloaded at PATH and is saved.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 1102;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification under its own id, shown before super queues the work.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are dropped without any broadcast.
        if (intent == null || !"com.example.olamide.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.olamide.extra.KEY");
        String path = intent.getStringExtra("com.example.olamide.extra.PATH");
        String result;
        // Any missing or empty extra cancels the request; nothing is read or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is updated in place, so its holder sees the change; otherwise
                // the file is read fresh.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // The file was never saved: start it with this record
                        map = new AudioCacheMap(null);
                    }
                }
                // setPath stores only the file name; setDownloaded and setStatus may each notify
                // the map's status listener, which by then sees that name.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent bIntent = new Intent("com.example.olamide.AudioCacheUpdater.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME", filename);
        bIntent.putExtra("com.example.olamide.extra.KEY", key);
        bIntent.putExtra("com.example.olamide.extra.PATH", path);
        bIntent.putExtra("com.example.olamide.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.olamide.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.example.olamide.extra.AUTOPLAY_INTENT");
        bIntent.putExtra("com.example.olamide.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
