/*
 * Keeps an in-memory map of cached audio items for one current cache file and coordinates the
 * separate loader, saver, downloader and updater services that act on it, all reached by explicit
 * intents. Their results come back as local broadcasts to four inner receivers, which update the
 * map, the shared download bookkeeping (pendingDownloads and activeDownloads) and the loading,
 * saving and current file names, and then re-announce the outcome as AudioCache broadcasts. A
 * static registry of maps by file name lets a map be handed to the saver by name alone. A download
 * raises the active count and puts the service in the foreground. Each finished pending URI lowers
 * the count, and at zero the map is saved if it changed and the foreground state ends. onCreate
 * must run first, since it sets up the broadcast manager, the cache directory and the receivers
 * that everything else relies on.
 */
package com.zennonix.olamide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service (onStartCommand actions) and as a bound service whose public
 * final methods are called directly through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask {

    /**
     * Static, so it is shared by every instance and outlives any one service. It is created lazily
     * by registerMap and stays null until the first registration, which is why getMap checks for
     * null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate, and every broadcast below is sent through it, so no broadcast helper
     * can be used before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent, and only when
     * it is not null.
     */
    private PlaylistLoadTask.StatusListener listener;
    /**
     * Name of the file whose save is in flight, or empty when none is. startSaver skips a name
     * equal to it, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads are tracked by this service. The set is set back to null each time its
     * last entry is removed, so read it only through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download started in download(), lowered once per finished pending URI by the
     * receivers, and clamped at 0. Reaching 0 triggers saveCurrentMap and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds: when the last completed save started.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds at which the save in flight was started.
     */
    private long saveStartTime;
    /**
     * Wall-clock milliseconds of the latest change to the map, set by status changes, loads,
     * merges and savePosition.
     */
    private long lastChangeTime;
    /**
     * Empty means that no cache file has been chosen yet, which switchFile handles separately.
     */
    private String currentFilename = "";
    /**
     * File to load once the save in flight finishes; the saver receiver starts it and then clears
     * it.
     */
    private String queuedFilename = "";
    /**
     * Name passed to the loader most recently and not yet answered. loadFile skips a request for
     * the same name, and the loader receiver clears it on every outcome for that name.
     */
    private String loadingFile;
    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * localized message. The file argument travels as FROM_URI.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (file, path, success) -> {
        if (success) {
            broadcastDeleted(file, path);
        } else {
            broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts as an empty map with the delete listener attached. setCurrentFile and the merge
     * handler replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * Stamping lastChangeTime first makes every status change count as unsaved for
     * hasUnsavedChanges. The status travels as its enum constant name.
     */
    private PlaylistLoadTask.StatusListener statusListener = (file, status) -> {
        lastChangeTime = System.currentTimeMillis();
        // Broadcast change
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.STATUS_CHANGE");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.STATUS", status.name());
        bIntent.putExtra("com.example.olamide.extra.FILE", file);
        localBroadcastManager.sendBroadcast(bIntent);
        // Notify listener
        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    };

    /**
     * A null or empty name does nothing, and a null map removes the entry, which is how merged
     * files are dropped from the registry.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(name);
        }
        return map;
    }

    /**
     * Saves under currentFilename only when something changed after the last completed save
     * started. With an empty current file name, startSaver ignores the request.
     */
    private void saveCurrentMap() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records under the key "notfound_" plus the file name, in the private preferences named
     * "AudioCacheService", the same key requestLoad reads to skip that file. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A second request for the name already being saved is dropped, while a different name
     * replaces savingFile, so the earlier save's result is later ignored. The map is registered
     * first so that the name in the intent resolves to it. ContextCompat picks
     * startForegroundService or startService depending on the API level.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerMap(filename, map);
                intent.putExtra("com.example.olamide.extra.FILENAME", filename);
                savingFile = filename;
                // The start time, not the finish time, becomes lastSaveTime. A save started at
                // 1000, a change at 1500 and SAVED at 2000 leave lastSaveTime at 1000, so the
                // change at 1500 still counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered under filename, a new empty map (with reset, the current map) becomes
     * current, is registered under that name, and is filled asynchronously by loadFile. If one is
     * registered, it becomes current with this service's listeners attached. With reset, the
     * previous current map is first passed to mergeFrom on it.
     */
    private void setCurrentFile(String filename, boolean reset) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // With reset and an existing map, that same map object is reused and also registered
            // under the new name, so its items carry over to the new file.
            if (!reset || cacheMap == null)
                cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            // loadFile skips the call when this name is already loading. When LOADED for the
            // current file arrives, the loader receiver calls this method again with reset, taking
            // whatever map is then registered under the name.
            loadFile(filename);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = statusListener;
            if (reset) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
            } else {
                cacheMap = map;
            }
        }
        // Set in both branches only after the map is chosen, so receivers comparing against
        // currentFilename see the new name together with the new map.
        currentFilename = filename;
    }

    /**
     * The change and save timestamps are compared in milliseconds. For example, a change at 5000
     * after a save at 4000 counts as unsaved. lastSaveTime is only set when a SAVED broadcast for
     * savingFile arrives, to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service reports no unsaved changes until something
        // sets lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. Text and progress set by callers stay on the shared builder, which is
     * why download() resets the content text before each build. The "audio_cache" channel is
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles two kinds of load. Plain loads started by loadFile are tracked through loadingFile.
     * Loads started by requestLoad carry MERGE_AND_DELETE and fold another file's items into the
     * current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.olamide.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Example: the current file is "a" and requestLoad("b") finishes. The map
                    // registered for "b" absorbs the current map, becomes current and is
                    // registered under "a". Then b's stored file is deleted, "notfound_b" is set
                    // so requestLoad never asks for it again, and "b" is removed from the
                    // registry.
                    if (intent.getBooleanExtra("com.example.olamide.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // A merge of the current file into itself is skipped, so nothing is
                        // deleted and no LOADED broadcast is sent.
                        if (file != null && file.length() > 0 && !file.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getMap(file);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.registerMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the map file for that name is
                                // looked up and deleted.
                                File mapFile = getFileStreamPath(file);
                                String path = mapFile.getAbsolutePath();
                                if (mapFile.exists()) {
                                    // The merged file is deleted; its result is not used
                                    FileDeleteTask task = new FileDeleteTask(res -> {

                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                AudioCacheService.registerMap(file, null);
                                success = true;
                            }
                        }
                        if (success) {
                            // Marking the merge as a change lets the next saveCurrentMap write the
                            // merged items under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFilename)) {
                        // A load of the current file runs setCurrentFile with reset, so items
                        // gathered while it was loading are merged into the loaded map instead of
                        // being lost.
                        setCurrentFile(file, true);
                        if (file.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.example.olamide.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // A cancellation is reported only for the file this service is still waiting on.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.example.olamide.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // A merge file that does not exist is marked so that requestLoad skips it from
                // then on. A missing plain load is reported only if it is the file still awaited.
                if (intent.getBooleanExtra("com.example.olamide.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.example.olamide.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // Errors in merge loads are ignored, so the file is not marked and a later
                // requestLoad tries it again.
                if (!intent.getBooleanExtra("com.example.olamide.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three outcomes ends the save only when it names savingFile. Ending it frees
     * savingFile for new saves and starts any queued load, so the load runs after the write has
     * finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.olamide.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // Only broadcast the message if it's not for an obsolete file
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, to the moment that save started,
                    // as explained at startSaver.
                    lastSaveTime = saveStartTime;
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.example.olamide.AudioCache.broadcast.SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.example.olamide.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(bIntent);
                    savingFile = "";

                    // Load the queued file
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.olamide.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // Only broadcast the message if it's not for an obsolete file
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";

                    // Load the queued file
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.olamide.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.olamide.extra.FILENAME");
                // Only broadcast the message if it's not for an obsolete file
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // Load the queued file
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves whatever cacheMap holds under the given name, whether or not anything changed.
     */
    private void saveToFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * currentFile is true when the broadcast was tagged with the current file name, as download()
     * tags each request with the name current at the time. Broadcasts tagged with another file are
     * still applied to the current map if it reports the URI as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFile = intent.getStringExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = (intentFile != null && intentFile.equals(currentFilename));
            if ("com.example.olamide.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
                // The ArraySet ignores duplicates, so a URI already added by download() is not
                // counted twice in the set.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.olamide.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Add the URI to the set pending downloads
                    addPendingDownload(fromUri);
                    // Broadcast change
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.olamide.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.isDownloaded(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.olamide.extra.TO_PATH");
                        // Mark it as downloaded
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Should it be played? Results for another file are played by the updater's
                        // SAVED handler.
                        if (currentFile && intent.getBooleanExtra("com.example.olamide.extra.AUTOPLAY", false)) {
                            // Yes, play it
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.olamide.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // No action here
                                }
                            }
                        }
                        // Remove the URI from the set of pending downloads
                        boolean removed = currentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast change
                        if (currentFile)
                            broadcastDownloaded(fromUri, toPath);
                        // Update active count if this was removed from the set
                        if (removed) {
                            // Example: with two downloads running, the first result lowers the
                            // count to 1 and the second to 0. At 0 the map is saved if it changed
                            // and stopForeground(true) also removes the progress notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentMap();
                                stopForeground(true);
                            }
                        }
                    }

                    // Results for another cache file are handed to AudioCacheUpdater, which
                    // records them in that file. This also runs when the block above accepted the
                    // URI through isDownloaded; the updater's SAVED handler then plays and
                    // announces it. All three values must be non-empty.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.example.olamide.extra.TO_PATH");
                        if (intentFile != null && !intentFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent uIntent = new Intent("com.example.olamide.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT to the updater along with the rest. The keys set
                                // after it override any extras of the same name.
                                uIntent.putExtras(intent.getExtras());
                            }
                            uIntent.putExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME", intentFile);
                            uIntent.putExtra("com.example.olamide.extra.KEY", fromUri);
                            uIntent.putExtra("com.example.olamide.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, uIntent);
                        }
                    }
                }
            } else if ("com.example.olamide.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.example.olamide.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.olamide.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.olamide.extra.TO_PATH");
                    if (toPath != null && toPath.length() > 0) {
                        // Only the last path segment is shown. For example, "dir/track.mp3" shows
                        // "track.mp3", a path with no separator is shown whole, and a missing path
                        // shows nothing.
                        int separator = toPath.lastIndexOf('/');
                        if (separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            toPath = toPath.substring(separator + 1);
                        }
                    } else {
                        toPath = "";
                    }
                    // Both byte counts default to 0 when their extras are missing and are narrowed
                    // to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.olamide.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
                // Unlike DOWNLOADED, the pending set is touched only when the URI counts as
                // removed, and no CANCELLED broadcast is sent for a download.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
                    // Download cancelled
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Remove URI from set of pending downloads and update active count
                    boolean removed = currentFile || isPendingDownload(fromUri);
                    if (removed) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.olamide.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cacheMap.isDownloaded(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.example.olamide.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // The one-argument form puts the downloader's message into the FILE extra.
                        broadcastErrorMessage(error);
                    } else {
                        broadcastError();
                    }
                    // Remove URI from set of pending downloads and update active count
                    boolean removed = currentFile || isPendingDownload(fromUri);
                    if (removed) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the bookkeeping for results handed to AudioCacheUpdater from the downloader
     * receiver, for files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.olamide.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.olamide.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.example.olamide.extra.PATH");

                    if (intent.getBooleanExtra("com.example.olamide.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.olamide.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // No-op
                            }
                        }
                    }

                    // When the downloader receiver already accepted the URI through isDownloaded,
                    // it removed the URI and lowered the count, so the URI is no longer pending
                    // here. That avoids a second decrement, and only the announcement is made.
                    if (isPendingDownload(uri)) {
                        // Remove the URI from the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast change
                        broadcastDownloaded(uri, path);
                        // Update active count if this was removed from the set
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.olamide.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.olamide.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    // A cancelled update only releases the pending URI and its count; nothing is
                    // broadcast.
                    if (isPendingDownload(uri)) {
                        // Remove the URI from the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active count now that the download is cancelled
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.olamide.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.olamide.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    // Same as cancellation: the count drops and the foreground ends at zero, with
                    // no error broadcast.
                    if (isPendingDownload(uri)) {
                        // Remove the URI from the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Update active count now that the download has failed
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentMap();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    /**
     * loadingFile is set before the loader starts and is cleared by the loader receiver on each
     * outcome, so only one plain load per name is in flight at a time.
     */
    final void loadFile(String filename) {
        // Only need to load the file if it's different from one that's already loaded
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.olamide.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // The load starting now fulfils any queued request for the same file.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Like the other delegating setters, this does nothing once onDestroy has set cacheMap to
     * null.
     */
    public final void setItemProgress(String uri, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percent);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * The set is recreated here each time after being nulled on becoming empty.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns false for a null URI and while no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    final void broadcastLoaded(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.LOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.CANCELLED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * The FILE extra is present but empty, so receivers cannot tie this error to a file.
     */
    final void broadcastError() {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bIntent);
    }

    // The message is sent in the file extra
    final void broadcastErrorMessage(String error) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FILE", error);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Unlike the one-argument form, this keeps the file name in FILE and puts the message in
     * ERROR_MESSAGE, so receivers must check both extras.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.ERROR_MESSAGE", error);
        bIntent.putExtra("com.example.olamide.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.DOWNLOADING");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FROM_URI", uri);
        bIntent.putExtra("com.example.olamide.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.DOWNLOADED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FROM_URI", uri);
        bIntent.putExtra("com.example.olamide.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Used both by the map's delete listener and by deleteCached, with the URI or file name in
     * FROM_URI.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent bIntent = new Intent();
        bIntent.setAction("com.example.olamide.AudioCache.broadcast.DELETED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.example.olamide.extra.FROM_URI", uri);
        bIntent.putExtra("com.example.olamide.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(bIntent);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started. It returns false for a null map, a null or empty URI, or when
     * CacheSettings.isAllowed() is false.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri))
            return true;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Already cached and the file is still there
            if (!overwrite && cacheMap.isCached(uri)) {
                String cachedPath = cacheMap.getFilePath(uri);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.example.olamide.AudioCache.broadcast.ALREADY_IN_CACHE");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.example.olamide.extra.FROM_URI", uri);
                    bIntent.putExtra("com.example.olamide.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(bIntent);
                    return true;
                }
            }
            if (CacheSettings.isAllowed()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Set up the AudioCache folder
                File dir = new File(cacheMap.getDirectory());
                // The result of mkdirs is ignored; an existing directory is left as it is.
                dir.mkdirs();
                // Set up the file
                String path = cacheMap.generatePath(uri);
                cacheMap.setPath(uri, path);
                // Download the stream
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.olamide.extra.FROM_URI", uri);
                intent.putExtra("com.example.olamide.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.example.olamide.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.olamide.extra.AUTOPLAY", autoplay);
                // The tag lets the receivers tell later whether this result still belongs to the
                // current map after a switch.
                intent.putExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.olamide.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.olamide.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // Always false. The overwrite argument only decides whether the cached-copy check
                // above is skipped.
                intent.putExtra("com.example.olamide.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.example.olamide.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Only a download that starts is counted and shown in the foreground. The
                // receivers decrement the count once per finished pending URI.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                activeDownloads++;
                // Each call reuses the same notification id, so any number of running downloads
                // share one foreground notification.
                startForeground(R.id.audio_download_notification, notification);

                // Added after counting so that the URI's first finishing broadcast finds it
                // pending and lowers the count.
                addPendingDownload(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * No overwrite, no autoplay and no play intent.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only queued or downloading items get a cancel request. Status and counters are not changed
     * here; the FileDownloaderReceiver CANCELLED branch is where they are updated.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.olamide.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.olamide.extra.FROM_URI", uri);
                intent.putExtra("com.example.olamide.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.olamide.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached item is handled, before the background delete finishes; the
     * outcome arrives later as a DELETED or ERROR broadcast. An empty stored path still returns
     * true without changing anything.
     */
    public final boolean deleteCached(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isAllowed() && cacheMap.isCached(uri)) {
            String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            res -> {
                                if (res) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    );
                    task.execute(path);
                } else {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.hasItem(uri);
    }

    /**
     * Resolves against the static cache directory set in onCreate, not against the current map.
     */
    public final String getCachePath(String fileName) {
        return new File(AudioCacheMap.directory, fileName).getAbsolutePath();
    }

    /**
     * lastChangeTime is set here directly so that a position alone counts as an unsaved change.
     */
    public final void savePosition(String uri, int ms) {
        if (cacheMap != null) {
            cacheMap.setPosition(uri, ms);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, each wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager is needed by the receivers registered below, and
        // the directory must be set before any path is generated.
        super.onCreate();

        // Get the broadcast and notification managers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and from then on notifications need one;
        // low importance keeps download progress silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache folder for every map's files
        AudioCacheMap.directory = new File(getFilesDir(), "AudioCache");

        // Set up the cache map and its status listener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Register the FileDownloader broadcast listener
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.olamide.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.olamide.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.olamide.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.olamide.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.olamide.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register the AudioCacheSaver broadcast listener
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.olamide.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.olamide.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.olamide.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared whenever the saver receiver is registered, so no leftover name blocks
                // startSaver.
                savingFile = "";
            }
        }

        // Register the AudioCacheLoader broadcast listener
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.olamide.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.olamide.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.olamide.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.olamide.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so no leftover name blocks loadFile.
                loadingFile = "";
            }
        }

        // Register the AudioCacheUpdater broadcast listener
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.olamide.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.olamide.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.olamide.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregister the broadcast receivers
        if (downloaderReceiver != null) {
            // Unregistering happens before the final save, so the result of that save is never
            // received by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile first lets saveCurrentMap start even if a save of the same file
            // is still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentMap();
        // The map stays in the static registry, so detaching the listeners keeps it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here the delegating methods become no-ops and return their empty defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks. START_NOT_STICKY tells the
        // system not to restart the service after it is killed.
        String action = intent.getAction();
        if (action.equals("com.example.olamide.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.example.olamide.AudioCache.action.SAVE_CACHE")) {
            // Get the filename
            String filename = intent.getStringExtra("com.example.olamide.extra.FILENAME");
            // Falls back to the current file. If both names are empty, startSaver ignores the
            // request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Determine whether to save the file
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.olamide.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the map is always written. With it, the map is written only
            // when a change followed the last completed save's start.
            if (!onlyIfChanged || (hasUnsavedChanges())) {
                saveToFile(filename);
            }
        } else if (action.equals("com.example.olamide.AudioCache.action.LOAD_CACHE")) {
            // Get the filename
            String filename = intent.getStringExtra("com.example.olamide.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Falls back to the current file; an empty or already-loading name is ignored by
            // loadFile.
            loadFile(filename);
        } else if (action.equals("com.example.olamide.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.example.olamide.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.olamide.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.olamide.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.olamide.extra.AUTOPLAY_INTENT");
            // The boolean result of download() is not passed back to the sender.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.example.olamide.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.olamide.extra.FROM_URI");
            // The result is dropped here as well; the outcome arrives as a DELETED or ERROR
            // broadcast.
            deleteCached(uri);
        }

        return START_NOT_STICKY; // Don't restart if terminated
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind for later bindings.
        return true; // Use onRebind from now on
    }

    public final void requestLoad(String file) {
        // file must not be null, since length() is called on it. An empty name does nothing.
        if (file.length() > 0) {
            boolean isNotFound = false;
            if (file.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    isNotFound = sharedPref.getBoolean("notfound_" + file, false);
                }
            }
            // Files merged earlier or found missing are skipped through the "notfound_" flag, and
            // so is the current file. Any other file is loaded with MERGE_AND_DELETE, which the
            // loader receiver handles.
            if (!isNotFound && !file.equals(currentFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.example.olamide.extra.FILENAME", file);
                intent.putExtra("com.example.olamide.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void switchFile(String file) {
        // file must not be null. After onDestroy, cacheMap is null, so the save is skipped and the
        // file is made current directly.
        if (file.length() > 0) {
            if (cacheMap != null) {
                // Check to see whether it's the current file
                if (file.equals(currentFilename)) {
                    return;
                }
                // No current file yet: take over the current map
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                }
                // Re-registering and saving the outgoing map keeps it reachable by name and writes
                // it, changed or not, before it is replaced.
                AudioCacheService.registerMap(currentFilename, cacheMap);
                saveToFile(currentFilename);
            }
            // Example: the current file is "a" and "b" is not registered. Map a stays registered
            // as "a", while an empty map is registered as "b", made current and filled by the
            // loader.
            setCurrentFile(file, false);
        }
    }

}
