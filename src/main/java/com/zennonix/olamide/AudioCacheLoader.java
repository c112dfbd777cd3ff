/*
 * IntentService that handles one request at a time on its worker thread: reads the named cache
 * file into a fresh AudioCacheMap, registers it with AudioCacheService and broadcasts the outcome
 * locally as LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name. MERGE_AND_DELETE is passed back in every broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.olamide.extra.FILENAME");
        String result;
        // A missing name gives ERROR without touching any file; a failed read registers nothing,
        // so a map already registered under that name stays.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (Exception e) {
                // Unreadable or broken JSON
                result = "ERROR";
            }
        }
        // The filename is echoed, null included, so the receiver can tell requests apart.
        Intent bIntent = new Intent("com.example.olamide.AudioCacheLoader.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILENAME", filename);
        bIntent.putExtra("com.example.olamide.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.olamide.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
