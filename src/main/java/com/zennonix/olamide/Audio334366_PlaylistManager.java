/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads and
 * parses a file, EXPAND rebuilds the current playlist with tracks taken from resource string
 * arrays, and SAVE writes the current playlist. CANCEL is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks. Every status change is written to shared
 * preferences, so other components can query it through the static methods without a service
 * instance. Results go out as local broadcasts. The static currentPlaylist is shared by all jobs,
 * so EXPAND and SAVE need it to have been loaded or set first.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
	 
	 <action android:name="com.zennonix.olamide.Audio334366.PlaylistManager.action.LOAD" />
	 <action android:name="com.zennonix.olamide.Audio334366.PlaylistManager.action.EXPAND" />
	 <action android:name="com.zennonix.olamide.Audio334366.PlaylistManager.action.SAVE" />
	 <action android:name="com.zennonix.olamide.Audio334366.PlaylistManager.action.CANCEL" />
 */
public class Audio334366_PlaylistManager extends IntentService {

    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
     * by the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    private static Playlist currentPlaylist;	// Currently loaded or expanded playlist

    private LocalBroadcastManager broadcastManager;


    public Audio334366_PlaylistManager() {
        super("Audio334366_PlaylistManager");
    }

    /** Convenience method for creating an intent to load a playlist */
    static Intent createLoadIntent(Context context, String filename) {
        // Creates an intent this service can process
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio334366_PlaylistManager.class);
        i.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. An intent with no such
        // extra defaults to one day in onHandleIntent.
        i.putExtra("com.zennonix.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null if the read is cancelled or fails, in which case the caller's status is left
     * unchanged, and also when the file is missing, stale or unreadable. Each of those last cases
     * sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMSecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured against when loading
                // started.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    return loadedPlaylist;
                long age = now - loader.lastModified;
                // A negative age, meaning a file modified in the future, also counts as stale.
                // Example: a one-day limit and a file modified 25 hours ago give age 90,000,000 >
                // 86,400,000, so the status becomes STALE and null is returned.
                if (maxPlaylistAgeMSecs > 0 && (age < 0 || age > maxPlaylistAgeMSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    loadedPlaylist = null;
                } else {
                    loadedPlaylist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends its
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see the last value written by setStatus, or UNKNOWN if none has been written.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.zennonix.olamide.Audio334366.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return "com.zennonix.olamide.Audio334366.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, is reported as ERROR_SAVING, with no write
     * attempted.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the writer, which is why onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bi = new Intent();
                    bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.zennonix.olamide.Audio334366.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the current status, so each caller sets the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(bi);
    }

    /** Provides this class' current playlist so clients can query it
     * @return	The current playlist. May return null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus ps = getStatus(cw);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running read or parse is cancelled by setting the loader's state directly. A running
        // expand or build is cancelled through the builder.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isParsing())
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isExpanding() || expander.isBuilding())
                expander.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Intent bi ;
        if (intent != null) {
            final String action = intent.getAction();
            // The action strings are built from the same prefix used by createLoadIntent and the
            // broadcasts.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.zennonix.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals wins over a loaded result, and the
                    // result is then discarded.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
                            bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        // Covers the null results from loadPlaylist, with the status telling
                        // receivers why: for example NOT_FOUND, STALE or ERROR_LOADING.
                        bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS", this.status.name());
                        bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bi);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    int urlsId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes the empty-string test. savePlaylist then
                    // reports ERROR_SAVING for it.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.zennonix.olamide.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {

                                    String[] files = res.getStringArray(urlsId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descs = res.getStringArray(descriptionsId);
                                    String[] types = res.getStringArray(typesId);

                                    // The metadata is copied from the current playlist, so the
                                    // expanded playlist keeps it while gaining the new tracks.
                                    expander.annotation = playlist.annotation;
                                    expander.info = playlist.info;
                                    expander.creator = playlist.creator;
                                    expander.image = playlist.image;
                                    expanded = expander.addTracks(files, titles, descs, types).build();
                                }
                            }
                        }
                    }

                    // A cancel that reaches the builder during expansion takes precedence over any
                    // built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            bi = new Intent();
                            bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist get the new version.
                            currentPlaylist = expanded;
                            bi.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(bi);
                        }
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Setting SAVING here lets isSavingOrExpanding report true while the job waits to
                // be written.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel can reach a
            // job that is already running on the worker thread. The CANCEL intent is still passed
            // to super and later reaches onHandleIntent, where it does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
