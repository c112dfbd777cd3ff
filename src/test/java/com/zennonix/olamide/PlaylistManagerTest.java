/*
 * Robolectric tests that drive the playlist manager services directly through onHandleIntent with
 * LOAD, SAVE, EXPAND and CANCEL intents, and check both the status each manager reports and the
 * local broadcasts it sends. setUp builds one Audio334366 manager and registers a receiver for its
 * broadcast actions. run clears the received list, handles one intent, then idles the main looper
 * so queued broadcasts arrive before their names are read. Actions and broadcasts are built from a
 * per-manager prefix, while extras use the fixed key prefix X, so the same helpers also drive the
 * Audio334415 manager. The current playlist and status are static, so tests set the playlist
 * before SAVE or EXPAND.
 */
package com.zennonix.olamide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import mediahost.MediaHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra key prefix used with both managers: FILENAME, STATUS and the resource id extras all
     * hang off it, whereas actions and broadcasts use each manager's own prefix.
     */
    private static final String X = "com.zennonix.olamide.PlaylistManager.extra.";
    /**
     * Filled by the receiver registered in listen; run clears it before each action, so its result
     * holds only that action's broadcasts, while otherManagerWorksUnderItsOwnPrefix lets it build
     * up across four calls.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context c;
    private Audio334366_PlaylistManager m;

    @Before
    public void setUp() {
        c = RuntimeEnvironment.getApplication();
        // Created but never started, so tests call onHandleIntent on it directly and the work runs
        // on the test thread.
        m = Robolectric.buildService(Audio334366_PlaylistManager.class).create().get();
        listen(Audio334366_PlaylistManager.getActionPrefix());
    }

    private void listen(String prefix) {
        IntentFilter f = new IntentFilter();
        // Each name becomes prefix + "broadcast." + name, for example
        // "<prefix>broadcast.PLAYLIST_SAVED".
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            f.addAction(prefix + "broadcast." + a);
        // Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that category match;
        // without it they would be filtered out.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Every listen call registers one more receiver, so listening twice on the same prefix
        // would record each broadcast twice.
        LocalBroadcastManager.getInstance(c).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, f);
    }

    /** Runs one action and returns the broadcasts it sent, as "NAME" or "NAME:STATUS". */
    private List<String> run(Intent i) {
        received.clear();
        m.onHandleIntent(i);
        // Local broadcasts are delivered through the main looper; without idling it, received
        // would still be empty here.
        shadowOf(getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent r : received) {
            String status = r.getStringExtra(X + "STATUS");
            // Keeps the text after the last dot and appends the STATUS extra when present, so
            // "<prefix>broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            names.add(r.getAction().substring(r.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
        return names;
    }

    private static Intent action(String prefix, String action, String file) {
        // Builds "<prefix>action.<ACTION>" and puts the file name under the shared FILENAME key.
        return new Intent(prefix + "action." + action).putExtra(X + "FILENAME", file);
    }

    private static Playlist sample() {
        // A one-track playlist, built anew on each call, so tests compare results with isSame
        // rather than by identity.
        return new Playlist.PlaylistBuilder("pl", "T").addTracks(new String[] {"a.mp3"}, new String[] {"A"},
                new String[] {"d"}, new String[] {"asset"}).build();
    }

    private List<String> load(String file) {
        return run(action(Audio334366_PlaylistManager.getActionPrefix(), "LOAD", file));
    }

    @Test
    public void loadMissingFile() {
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", load("none.json").toString());
        // The status is also readable without a broadcast, through the static getter given the
        // service.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio334366_PlaylistManager.getStatus(m));
    }

    @Test
    public void loadFreshThenStale() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(c, "f.json");
        assertEquals("[PLAYLIST_LOADED]", load("f.json").toString());
        assertEquals(PlaylistStatus.FRESH, Audio334366_PlaylistManager.getStatus(m));
        assertTrue(Audio334366_PlaylistManager.getCurrentPlaylist().isSame(sample()));

        // Backdates the file by two days (2 × 86400000 ms) so the next load rejects it as STALE;
        // the assertTrue makes sure the new time was accepted.
        assertTrue(c.getFileStreamPath("f.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", load("f.json").toString());
    }

    @Test
    public void loadBrokenFile() throws Exception {
        // Writes text that is not JSON straight to the file, bypassing PlaylistLoader, so loading
        // fails while parsing and reports ERROR_LOADING.
        OutputStream out = c.openFileOutput("b.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", load("b.json").toString());
    }

    @Test
    public void cancelDuringLoad() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(c, "c.json");
        // CANCEL goes through onStartCommand before the LOAD is handled, so the load ends in
        // ERROR:CANCELLED_LOADING instead of PLAYLIST_LOADED.
        m.onStartCommand(new Intent(Audio334366_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        assertEquals("[ERROR:CANCELLED_LOADING]", load("c.json").toString());
    }

    @Test
    public void saveCurrentPlaylist() {
        // SAVE writes the static current playlist, so it has to be set first.
        Audio334366_PlaylistManager.setCurrentPlaylist(sample());
        assertEquals("[PLAYLIST_SAVED]", run(action(Audio334366_PlaylistManager.getActionPrefix(), "SAVE", "s.json")).toString());
        assertEquals(PlaylistStatus.SAVED, Audio334366_PlaylistManager.getStatus(m));
        assertTrue(c.getFileStreamPath("s.json").exists());
    }

    private static Intent expand(String prefix, String file) {
        // Besides the file name, EXPAND carries four string-array resource ids for track files,
        // titles, descriptions and types, and asks for a save once expansion is done.
        return action(prefix, "EXPAND", file)
                .putExtra(X + "FILES_RES_ID", R.array.Audio334366_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio334366_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio334366_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio334366_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandWithTheHostDownIsAnErrorAndSavesNothing() {
        // No media host is started in this test, so expansion fails; even with
        // SAVE_AFTER_EXPANDING set, e.json must not be written.
        Audio334366_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("pl", "T").build());
        assertEquals("[ERROR:ERROR_EXPANDING]", run(expand(Audio334366_PlaylistManager.getActionPrefix(), "e.json")).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio334366_PlaylistManager.getStatus(m));
        assertFalse(c.getFileStreamPath("e.json").exists());
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingPlay() throws Exception {
        // Serves the stub media folder on port 8765 so expansion can succeed; stopped in finally
        // so the port is free for later tests.
        HttpServer media = MediaHost.start(8765, new File("stubs/mediahost/media"));
        try {
            AudioService s = Robolectric.buildService(AudioService.class).create().get();
            Audio334415_PlaylistManager m2 = Robolectric.buildService(Audio334415_PlaylistManager.class).create().get();
            // One round per manager class, each with its own playlist id, pl0 and then pl1.
            for (int i = 0; i < 2; i++) {
                Playlist base = new Playlist.PlaylistBuilder("pl" + i, "T").addTracks(new String[] {"a.mp3"},
                        new String[] {"A"}, new String[] {"d"}, new String[] {"asset"}).build();
                // The play request asks for track index 5 of a playlist id whose base playlist has
                // only one track, so it can only be met once the expanded playlist reaches the
                // audio service.
                s.onStartCommand(new Intent(s.getPlayAction(), null, c, AudioService.class)
                        .putExtra("com.zennonix.olamide.extra.TRACK_INDEX", 5)
                        .putExtra("com.zennonix.olamide.extra.PLAYLIST_ID", base.id), 0, i + 1);
                if (i == 0) {
                    Audio334366_PlaylistManager.setCurrentPlaylist(base);
                    m.onHandleIntent(expand(Audio334366_PlaylistManager.getActionPrefix(), ""));
                } else {
                    Audio334415_PlaylistManager.setCurrentPlaylist(base);
                    m2.onHandleIntent(expand(Audio334415_PlaylistManager.getActionPrefix(), ""));
                }
                // Once the main looper is idle, the audio service must hold the expanded playlist
                // with the same id, six tracks, and index 5 current as requested.
                shadowOf(getMainLooper()).idle();
                assertEquals(base.id, s.getPlaylist().id);
                assertEquals(6, s.getPlaylist().size());
                assertEquals(5, s.getPlaylist().getCurrentIndex());
            }
        } finally {
            media.stop(0);
        }
    }

    @Test
    public void otherManagerWorksUnderItsOwnPrefix() throws Exception {
        String prefix = Audio334415_PlaylistManager.getActionPrefix();
        Audio334415_PlaylistManager m2 = Robolectric.buildService(Audio334415_PlaylistManager.class).create().get();
        // A second receiver for this manager's prefix; the one from setUp listens on the other
        // manager's prefix.
        listen(prefix);
        Audio334415_PlaylistManager.setCurrentPlaylist(sample());
        // none.json does not exist, giving NOT_FOUND; SAVE then writes the current playlist to
        // o.json, so the next LOAD finds a fresh file.
        m2.onHandleIntent(action(prefix, "LOAD", "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio334415_PlaylistManager.getStatus(m2));
        m2.onHandleIntent(action(prefix, "SAVE", "o.json"));
        m2.onHandleIntent(action(prefix, "LOAD", "o.json"));
        assertEquals(PlaylistStatus.FRESH, Audio334415_PlaylistManager.getStatus(m2));
        // No media host here, so expansion ends in ERROR_EXPANDING and o2.json is not saved.
        m2.onHandleIntent(expand(prefix, "o2.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio334415_PlaylistManager.getStatus(m2));
        assertFalse(c.getFileStreamPath("o2.json").exists());
        // Broadcasts from all four actions are delivered only now, and the assertions below expect
        // them in the order the actions ran.
        shadowOf(getMainLooper()).idle();
        assertEquals(4, received.size());
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        assertEquals(prefix + "broadcast.ERROR", received.get(3).getAction());
        assertEquals("ERROR_EXPANDING", received.get(3).getStringExtra(X + "STATUS"));
    }
}
