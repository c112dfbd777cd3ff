/*
 * Persists an in-memory cache map: onHandleIntent looks the map up by file name in
 * AudioCacheService, writes it as JSON through AudioCacheMap.write and broadcasts SAVED, CANCELLED
 * or ERROR with the file name. Every start first calls startForeground so the service meets the
 * foreground requirement.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files. Started with
 * startForegroundService, so it shows a notification on the "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two services' notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1101;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shared with AudioCacheUpdater; setOnlyAlertOnce stops repeated starts from alerting again.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super, so the notification is up before the request is queued.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.olamide.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        // No registered map means nothing is written and the file on disk stays as it was.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent bIntent = new Intent("com.example.olamide.AudioCacheSaver.broadcast." + result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
