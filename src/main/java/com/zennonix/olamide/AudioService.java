/*
 * Plays one playlist's tracks: action intents reach onStartCommand, which picks a track and loads
 * it into a new MediaPlayer that prepares asynchronously, while onPrepared, onCompletion and
 * onError carry playback on. Every state change goes through setState, which copies it into the
 * playlist and broadcasts STATE_CHANGED locally, next to the title, track, position and error
 * broadcasts. A play request for a playlist the service does not hold waits in pendingPlaylistId
 * and pendingIndex until the static playlist callbacks deliver it on the main thread. Assets play
 * from the APK; other items prefer a downloaded cache copy over their URL.
 */
package com.zennonix.olamide;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer. Started with the action intents below and
 * bound through LocalBinder; every change is reported with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState broadcasts the value's name in the STATE extra.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused, Completed, Error }

    private static final String TAG = "AudioService";

    private static final String ACTION_PREFIX = "com.zennonix.olamide.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.zennonix.olamide.broadcast.";
    private static final String EXTRA_PREFIX = "com.zennonix.olamide.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";

    // The running service, for the playlist managers' static callbacks.
    private static volatile AudioService instance;

    /**
     * Taken from each start intent's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared for the current player and the next releasePlayer.
     */
    private boolean prepared;
    /**
     * True when the current item plays from an http or https URL rather than an asset or cached
     * file.
     */
    private boolean streaming;
    private boolean cachedPlayback;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    // A download-and-play request waiting for its playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * -1 means no track was named; play then falls back to the current or first track.
     */
    private int pendingIndex = -1;

    /** Called by the playlist managers on their worker thread. */
    static void onPlaylistLoaded(Playlist p) {
        deliverPlaylist(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        deliverPlaylist(p);
    }

    /**
     * Posts to the main thread so playlistArrived changes fields on the thread that runs
     * onStartCommand. instance is read when the post runs, so a playlist arriving after onDestroy
     * is dropped; a null playlist is ignored at once.
     */
    private static void deliverPlaylist(final Playlist p) {
        if (p == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.playlistArrived(p);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before any start command is handled, so playlists delivered afterwards reach this
        // service; onDestroy clears it only if it still points here.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY means the system
        // does not restart the service after killing it.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track is reloaded only when the playlist reports that it moved; otherwise
            // playback is left alone.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // ACTION_START only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * These expose the private action strings so callers can build start intents for this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    public void setCachedPlayback(boolean b) {
        cachedPlayback = b;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isTrackLoaded() {
        return player != null && prepared;
    }

    public int getDuration() {
        // -1 until the current player has prepared, and also while stopped.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public String getTrackTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    /** The item in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Ignored until prepared; the broadcast carries the requested position, not one read back from
     * the player.
     */
    public void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            Intent i = newBroadcast("POSITION_CHANGED");
            i.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(i);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this is OFF, and setRepeatMode does nothing, so a mode set before
        // setPlaylist is not kept.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    private void handlePlay(Intent intent) {
        // Example: holding playlist "a" paused at track 2, a PLAY intent with no index or id
        // resumes track 2; with index 4 it loads track 4 fresh.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play of a playlist this service does not hold: have it loaded first,
            // playlistArrived plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The request is parked even without a load intent, so a playlist delivered later by
            // other means still starts it; a cancelled intent clears only the id, which stops
            // playlistArrived from matching.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "playlist load intent cancelled", e);
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null)
            return;
        int target = (index == -1 ? playlist.getCurrentIndex() : index);
        // isSameItem compares path and type, so an equal item at another index also counts as
        // already loaded.
        if (currentItem != null && AudioItem.isSameItem(currentItem, playlist.getItem(target))) {
            // The requested track is already in the player: resume it, or leave it playing.
            if (state == PlaybackState.Paused)
                resume();
            else if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                return;
            else
                play(target);
        } else {
            play(target);
        }
    }

    /**
     * Other playlists are ignored. The pending fields are cleared before playing, so a second
     * delivery of the same playlist does not restart the track.
     */
    private void playlistArrived(Playlist p) {
        // An empty playlist (not expanded yet) leaves the request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id) && p.size() > 0) {
            int index = pendingIndex;
            pendingPlaylistId = null;
            pendingIndex = -1;
            setPlaylist(p);
            play(index);
        }
    }

    /** Loads the item at index (the current one, else the first, when invalid) and prepares it. */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: with 3 items and current index 1, play(5) plays item 1; if the current index is
        // invalid too, it plays item 0.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // The old player is released before the new item is set, and any later callback of it
        // fails the mp != player checks.
        releasePlayer();
        currentItem = item;
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        // Preparing is set before prepareAsync, so onPrepared starts the track unless a pause
        // arrives first.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));

        // A new MediaPlayer for every track; errors thrown while setting the source or starting
        // preparation go to playbackFailed, later ones arrive in onError.
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            setDataSource(mp, item);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + item.path, e);
            playbackFailed();
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.type == AudioItem.Type.ASSET) {
            String folder = (playlist != null ? playlist.audioFolder : null);
            // Example: with audioFolder "music" and path "a.mp3" the asset "music/a.mp3" is
            // opened; a null or empty folder uses the path as is. The descriptor is closed right
            // after, as MediaPlayer permits once setDataSource returns.
            String assetPath = (folder == null || folder.isEmpty()) ? item.path : folder + "/" + item.path;
            AssetFileDescriptor afd = getAssets().openFd(assetPath);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            streaming = false;
        } else {
            // A downloaded copy in the cache the screen uses ("audio_cache.dat") plays from its
            // file; otherwise remote files and live streams play from their URL.
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            String cached = (cache != null && cache.isCached(item.path)) ? cache.getFilePath(item.path) : "";
            // The cached file must still exist, so a deleted copy falls back to the URL; streaming
            // is true only for http or https paths.
            if (!cached.isEmpty() && new File(cached).exists()) {
                mp.setDataSource(cached);
                streaming = false;
            } else {
                mp.setDataSource(item.path);
                streaming = item.hasUrl();
            }
        }
    }

    /**
     * Only handlePlay calls this, when the requested track is the one already paused.
     */
    private void resume() {
        if (isTrackLoaded()) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // In any other state, such as Stopped or Paused, this changes nothing and broadcasts
        // nothing.
        if (state == PlaybackState.Playing && isTrackLoaded()) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared leaves a paused track unstarted.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The playlist and its current index are kept; stopSelf ends the service only once no client
     * remains bound.
     */
    private void stop() {
        releasePlayer();
        currentItem = null;
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", "");
        broadcastManager.sendBroadcast(text);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void playbackFailed() {
        releasePlayer();
        currentItem = null;
        // Stopped before ERROR: the screen blanks its title on Stopped and then shows the message.
        setState(PlaybackState.Stopped);
        Intent i = newBroadcast("ERROR");
        i.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track));
        broadcastManager.sendBroadcast(i);
        stopSelf();
    }

    /**
     * With no player only the flags are reset, so this can run at any point.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState s) {
        // Broadcasts even when s equals the current state, so listeners can receive repeats.
        state = s;
        if (playlist != null)
            playlist.playerState = s;
        Intent i = newBroadcast("STATE_CHANGED");
        i.putExtra(EXTRA_PREFIX + "STATE", s.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(i);
    }

    private Intent newBroadcast(String name) {
        // Actions are BROADCAST_PREFIX plus the name, in the default category so receivers
        // filtering on it match.
        Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts only while still Preparing; a pause during preparation leaves the track loaded
        // but silent until resume starts it.
        if (mp != player)
            return;
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next reports no further track, stop clears the current item and may end the
        // service.
        if (mp != player)
            return;
        // The playlist applies the repeat and playlist modes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // errors from a player that is no longer current are swallowed the same way.
        if (mp != player)
            return true;
        Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
        playbackFailed();
        return true;
    }
}
