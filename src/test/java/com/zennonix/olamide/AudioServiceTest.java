/*
 * Drives AudioService under Robolectric by handing intents straight to onStartCommand, then checks
 * its state, its Playlist and the local broadcasts it sends. setUp registers a fake media source
 * for each track URL plus one that fails, and hooks a receiver that records each broadcast as a
 * short string. It builds the service only after that receiver is in place. Each command is
 * followed by idling the main looper, where the player callbacks and broadcast delivery run.
 * finishTrack moves the fake clock past a track's length so the player reports completion.
 */
package com.zennonix.olamide;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Each URL gets a DURATION-millisecond fake in setUp, so the player can prepare it without a
     * network.
     */
    private static final String[] FILES = { "http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3" };
    private static final int DURATION = 1000;

    /**
     * Broadcasts received so far, in order; tests clear it so they check only what a later step
     * sends.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String f : FILES)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // bad.mp3 prepares like the others, but the fake player raises MEDIA_ERROR_UNKNOWN 100 ms
        // into playback.
        ShadowMediaPlayer.MediaInfo bad = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        bad.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h/bad.mp3"), bad);

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR" })
            filter.addAction("com.zennonix.olamide.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first non-null extra is kept, tried in the order state, now-playing
                // text, error message. A broadcast with none, such as TRACK_CHANGED here, is
                // recorded by name alone. An empty extra still counts and gives entries like
                // "NOW_PLAYING_TEXT_CHANGED:".
                String name = intent.getAction().substring("com.zennonix.olamide.broadcast.".length());
                String extra = intent.getStringExtra("com.zennonix.olamide.extra.STATE");
                if (extra == null)
                    extra = intent.getStringExtra("com.zennonix.olamide.extra.NOW_PLAYING_TEXT");
                if (extra == null)
                    extra = intent.getStringExtra("com.zennonix.olamide.extra.ERROR_MESSAGE");
                events.add(extra != null ? name + ":" + extra : name);
            }
        }, filter);
        // Built after the receiver is registered, so broadcasts from create() onward are recorded.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Titles are "T0", "T1", ... by position and every track type is "file"; the same titles array
     * fills both title arguments of addTracks.
     */
    private static Playlist playlist(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder(id, "t").addTracks(files, titles, titles, types).build();
    }

    private void command(String action, int index) {
        Intent intent = new Intent("com.zennonix.olamide.audio.action." + action, null, app, AudioService.class);
        // -2 means no TRACK_INDEX extra is sent, so PLAY or PAUSE acts on the current track; any
        // other value, -1 included, is sent as an index.
        if (index != -2)
            intent.putExtra("com.zennonix.olamide.extra.TRACK_INDEX", index);
        // A direct call makes the intent reach the service at once; the idle that follows runs
        // what is queued on the main looper, including broadcast delivery.
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void finishTrack() {
        // 100 ms beyond DURATION, so a track started from offset 0 reaches its end and fires
        // completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
    }

    @Test
    public void playPlaysTrackAndBroadcastsInOrder() {
        Playlist p = playlist("id", FILES);
        service.setPlaylist(p);
        command("PLAY", 1);

        // The now-playing text comes before Preparing, and TRACK_CHANGED falls between Preparing
        // and Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:T1", "STATE_CHANGED:Preparing", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, p.playerState);
        assertEquals(1, p.getCurrentIndex());
        assertEquals("T1", service.getTrackTitle());
        assertEquals(DURATION, service.getDuration());
    }

    @Test
    public void finishedTrackAdvancesByRepeatMode() {
        Playlist p = playlist("id", FILES);
        service.setPlaylist(p);

        // ONE_TRACK replays index 0, ALL_TRACKS wraps from the last index 2 back to 0, and OFF
        // moves from 1 to 2 and then stops after the last track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command("PLAY", 0);
        events.clear();
        finishTrack();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED:Preparing"));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 2);
        finishTrack();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command("PLAY", 1);
        finishTrack();
        assertEquals(2, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        events.clear();
        finishTrack();
        // With repeat off, ending the last track clears the current item and broadcasts an empty
        // now-playing text before Stopped.
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:", "STATE_CHANGED:Stopped"), events);
    }

    @Test
    public void pauseThenPlayResumesSameTrack() {
        service.setPlaylist(playlist("id", FILES));
        command("PLAY", 0);
        // 300 ms of playback gives a position that must survive the pause; the last check needs
        // pausedAt >= 300.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        events.clear();

        command("PAUSE", -2);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        command("PLAY", -2);
        assertTrue(service.isPlaying());
        // resumed, not restarted
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt >= 300);
    }

    @Test
    public void playWithUnknownPlaylistLoadsItFirst() throws Exception {
        service.setPlaylist(playlist("other", FILES));
        // The service is expected to start this LOAD intent through the pending intent, because
        // the requested id "saved" differs from the current playlist's "other".
        Intent load = new Intent("LOAD", null, app, Audio334366_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra("com.zennonix.olamide.extra.TRACK_INDEX", 2);
        intent.putExtra("com.zennonix.olamide.extra.PLAYLIST_ID", "saved");
        intent.putExtra("com.zennonix.olamide.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();

        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        // Playback waits until the requested playlist comes back.
        assertTrue(service.isStopped());

        final Playlist saved = playlist("saved", FILES);
        // the managers call back from their worker thread; another playlist is ignored
        Thread worker = new Thread(() -> {
            AudioService.onPlaylistExpanded(playlist("unrelated", FILES));
            AudioService.onPlaylistLoaded(saved);
        });
        worker.start();
        // join and then idle ensure the callbacks have finished and anything they queued on the
        // main looper has run before the asserts.
        worker.join();
        shadowOf(getMainLooper()).idle();

        assertSame(saved, service.getPlaylist());
        // Track index 2 from the first PLAY intent is applied to the playlist once it is loaded.
        assertEquals(2, saved.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorStopsAndBroadcastsError() {
        service.setPlaylist(playlist("id", "http://h/bad.mp3"));
        command("PLAY", 0);
        events.clear();
        // 200 ms passes the error scheduled at 100 ms but stays well short of DURATION, so the
        // stop comes from the error and not from completion.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

        assertTrue(service.isStopped());
        // Stopped arrives before the error, whose message is the app's error_playing_track string.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped",
                "ERROR:" + app.getString(R.string.error_playing_track)), events);
    }
}
