/*
 * Keeps per-URI cache records (download flag, state, file name, progress, playback position) for
 * one cache file and converts them to and from a JSON object keyed by URI. Setters create a record
 * on first use through obtain, while getters fall back to CacheItem.empty() so callers never get
 * null. File paths are stored as bare names and rebuilt against the shared static directory. State
 * changes are pushed to statusListener, and mergeFrom can delete superseded downloads in the
 * background and report through deleteListener.
 */
package com.zennonix.olamide;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by URI. Methods are synchronized because the saver,
 * the updater and CacheSyncTask use a map off the main thread.
 */
public class AudioCacheMap {

    /**
     * Receives the record's URI as file, the deleted path and whether the deletion succeeded.
     */
    public interface DeleteListener {
        void onDelete(String file, String path, boolean success);
    }

    /**
     * A shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    // The cache folder, set by AudioCacheService.onCreate
    static File directory;

    /**
     * Guarded by this map's lock; read fills it before the map is returned to anyone.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * When set, hears every state change and every downloaded-flag change, and is called while
     * this map's lock is held.
     */
    PlaylistLoadTask.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        // A null or absent URI gives CacheItem.empty(), never null, so the status and flag getters
        // need no null checks.
        CacheItem item = (uri != null ? items.get(uri) : null);
        return (item != null ? item : CacheItem.empty());
    }

    // The record for uri, created when absent
    private CacheItem obtain(String uri) {
        // Only called from synchronized methods, which hold the lock across the lookup and the
        // insert.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        // Runs on the caller's thread, inside the lock of the synchronized caller.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        // A null URI is ignored; setting the current state again still creates a missing record,
        // but sends nothing.
        if (uri != null) {
            CacheItem item = obtain(uri);
            if (item.state != state) {
                item.state = state;
                notifyStatus(uri, state);
            }
        }
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        if (uri != null) {
            CacheItem item = obtain(uri);
            if (item.downloaded != downloaded) {
                item.downloaded = downloaded;
                // Reported as a change so that the map gets saved
                notifyStatus(uri, item.state);
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        // Example: downloaded with fileName "a.mp3" is cached; downloaded with no name, or named
        // but not downloaded, is not. Whether the file exists is not checked.
        CacheItem item = getItem(uri);
        return item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized String getFilePath(String uri) {
        return getFilePath(getItem(uri));
    }

    private static String getFilePath(CacheItem item) {
        // Example: fileName "a.mp3" gives the absolute path of directory/a.mp3; no name gives an
        // empty string rather than null.
        if (item.fileName != null && item.fileName.length() > 0) {
            return new File(directory, item.fileName).getAbsolutePath();
        }
        return "";
    }

    // Only the name is kept: the file is in the cache folder
    public synchronized void setPath(String uri, String path) {
        if (uri != null) {
            // Example: "/x/cache/song.mp3" stores "song.mp3"; a null or empty path clears the
            // name, which makes isCached false.
            obtain(uri).fileName = (path != null && path.length() > 0 ? new File(path).getName() : null);
        }
    }

    /**
     * Progress and position updates notify no listener, unlike state and downloaded changes.
     */
    public synchronized void setProgress(String uri, int percent) {
        if (uri != null) {
            obtain(uri).progress = percent;
        }
    }

    public synchronized void setPosition(String uri, int ms) {
        if (uri != null) {
            obtain(uri).position = ms;
        }
    }

    public String getDirectory() {
        // Empty string while directory is unset.
        return (directory != null ? directory.getAbsolutePath() : "");
    }

    /**
     * A path in the cache folder named after the URI's last segment, with "-1", "-2"... before the
     * extension when a file or a record already has that name.
     */
    public synchronized String generatePath(String uri) {
        // Example: a URI ending in "My%20Song.mp3" decodes to "My Song.mp3", becomes
        // "My_Song.mp3", and if that is taken "My_Song-1.mp3", then "-2" and so on.
        String name = (uri != null ? Uri.parse(uri).getLastPathSegment() : null);
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name such as ".mp3" whole, so its counter goes at
        // the end, as ".mp3-1".
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String ext = (dot > 0 ? name.substring(dot) : "");
        String fileName = name;
        for (int i = 1; isTaken(fileName); i++) {
            fileName = base + "-" + i + ext;
        }
        return new File(directory, fileName).getAbsolutePath();
    }

    /**
     * Runs under generatePath's lock; a name counts as taken if it is on disk or claimed by any
     * record, even one whose download never finished.
     */
    private boolean isTaken(String fileName) {
        if (new File(directory, fileName).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes over the records of other that this map lacks, and every downloaded one. A downloaded
     * copy of this map's that a taken-over record replaces is deleted, if the new file exists.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Other's records are copied under its lock and then applied under this lock, so the two
        // locks are never held at once. Null and self-merges do nothing.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final String uri = entry.getKey();
                CacheItem mine = items.get(uri);
                CacheItem theirs = entry.getValue();
                // Example: mine downloaded as "a.mp3", theirs downloaded as "a-1.mp3" and present
                // on disk: theirs replaces mine and "a.mp3" is deleted in the background. If
                // theirs is not downloaded, an existing record of mine stays. The CacheItem object
                // itself is put, so both maps then hold the same record.
                if (mine == null || theirs.downloaded) {
                    items.put(uri, theirs);
                    if (mine != null && mine.downloaded && mine.fileName != null
                            && !mine.fileName.equals(theirs.fileName)
                            && new File(getFilePath(theirs)).exists()) {
                        final String path = getFilePath(mine);
                        // deleteListener is read when the deletion finishes, not when it starts.
                        new FileDeleteTask(res -> {
                            if (deleteListener != null) {
                                deleteListener.onDelete(uri, path, res);
                            }
                        }).execute(path);
                    }
                }
            }
        }
    }

    /**
     * Reads a map written by write from the app's files. FileNotFoundException when it is missing.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // Reads the whole file in 8 KB chunks, then parses it as UTF-8 JSON. An unknown state name
        // makes valueOf throw IllegalArgumentException; missing numbers read as 0 and a missing
        // flag as false.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject record = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.downloaded = record.optBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(record.optString("state", "NONE"));
            // An absent key becomes null, matching toJson, which leaves the key out for a null
            // name.
            item.fileName = (record.has("fileName") ? record.getString("fileName") : null);
            item.position = record.optInt("position");
            item.progress = record.optInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    /**
     * Holds this map's lock for the whole walk, so the text reflects a single moment.
     */
    private synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("downloaded", item.downloaded);
            record.put("state", item.state.name());
            if (item.fileName != null) {
                record.put("fileName", item.fileName);
            }
            record.put("position", item.position);
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        return json.toString();
    }

    void write(Context context, String filename) throws IOException {
        String text;
        try {
            // JSON failures are rethrown as IOException so callers handle a single type;
            // MODE_PRIVATE replaces any earlier contents of the file.
            text = toJson();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

}
