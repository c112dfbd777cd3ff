/*
 * Drives the Audio334366 playback screen against a local media host on port 8765. It checks that
 * the playlist loads, that row taps and control buttons reach AudioService, and that shuffle and
 * repeat choices are stored and restored on relaunch. Every test begins in start(), which retries
 * binding the host and then calls launch. launch builds a new AppHost, activity and service, then
 * asserts that six rows show with the given playlist status. The small helpers read text, click
 * views, tap recycler children and check the repeat mode in both the service's playlist and shared
 * preferences.
 */
package com.zennonix.olamide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennonix.olamide.Playlist.PlaylistMode;
import com.zennonix.olamide.Playlist.RepeatMode;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.List;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ScreenPlaybackTest {
    private HttpServer media;
    private AppHost host;
    private Audio334366 a;
    private AudioService s;

    @Before
    public void start() throws Exception {
        // Only a BindException is retried, every 200 ms, so a port still held by the previous
        // test's host delays setup instead of failing it; any other exception from MediaHost.start
        // ends setup.
        while (media == null) // port may be busy
            try { media = MediaHost.start(8765, new File("stubs/mediahost/media")); } catch (BindException e) { Thread.sleep(200); }
        // Each test starts from a launch that expects SAVED; a relaunch inside a test can expect a
        // different status, as the FRESH checks below do.
        launch(PlaylistStatus.SAVED);
    }

    @After
    public void stop() {
        a.onStop(); // unregisters its receivers
        // A delay of 0 closes the server without waiting for open exchanges, which frees the port
        // for the next test's start loop.
        media.stop(0);
    }

    /** A (re)start of the app, until six rows show with this status. */
    private void launch(PlaylistStatus status) throws Exception {
        // A relaunch stops the previous activity first, as stop() does, so its receivers are not
        // left registered alongside the new activity's.
        if (a != null)
            a.onStop();
        host = new AppHost();
        a = (Audio334366) host.launch();
        s = host.service(AudioService.class);
        // The result of pump is asserted, so a launch that never reaches six rows with this exact
        // status fails here rather than in a later check.
        assertTrue(host.pump(() -> AppHost.rows(a).size() == 6 && Audio334366_PlaylistManager.getStatus(a) == status));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * getChildAt indexes laid-out child views of the recycler, not adapter positions, so row
     * counts from the first child on screen.
     */
    private void tap(int row) {
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
    }

    /**
     * The mode is checked in two places: the service's current playlist and the REPEAT_MODE
     * preference, stored as the enum's name. The "" default makes a missing key fail the
     * comparison.
     */
    private void assertRepeat(RepeatMode mode) {
        assertEquals(mode, s.getPlaylist().repeatMode);
        assertEquals(mode.name(), a.getSharedPreferences("com.zennonix.olamide.AudioActivity", 0).getString("REPEAT_MODE", ""));
    }

    @Test
    public void opensExpandedAndLoadsFreshOnSecondStart() throws Exception {
        List<String> rows = AppHost.rows(a);
        // The regex fixes only the order of the six titles and lets any other row text, such as a
        // status, sit between them.
        assertTrue(rows.toString().matches(".*Chime.*Song One.*Live Radio.*Song 1.*Song 2.*Song 3.*"));
        assertTrue(new File(a.getFilesDir(), "Audio334366_playlist.json").exists());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        // The play button already carries a color filter before any track plays; the shuffle test
        // compares against this filter.
        assertNotNull(((ImageView) a.findViewById(R.id.play)).getColorFilter());
        assertEquals(a.getString(R.string.ad_placeholder), AppHost.texts(a.findViewById(R.id.contentAdLayout)));
        // Relaunching with FRESH must show exactly the rows the first, SAVED launch showed.
        launch(PlaylistStatus.FRESH);
        assertEquals(rows, AppHost.rows(a));
    }

    @Test
    public void stopBeforeServicesConnectUnbindsThem() {
        // The bindings of the already launched activity are counted first, so only the extra
        // activity's effect is measured.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        // create, start and stop run back to back with no looper idle in between, so stop comes
        // before any service connection is reported.
        Robolectric.buildActivity(Audio334366.class).create().start().stop();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        tap(1);
        assertTrue(host.pump(s::isPlaying));
        // The control texts join title, elapsed time and total time; the 3000 ms seekbar maximum
        // matches the 0:03 total.
        assertEquals("Song One | 0:00 | 0:03", AppHost.texts(a.findViewById(R.id.music_controls)));
        assertEquals(3000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertTrue(a.findViewById(R.id.pause).isShown());
        // Registering an IOException for the stream URL makes the player fail on row 2 (Live
        // Radio), so the service must end stopped with the error title shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException());
        tap(2);
        assertTrue(host.pump(() -> s.isStopped() && text(R.id.track_title).equals(a.getString(R.string.error_playing_track))));
    }

    @Test
    public void buttonsSeekBarAndStopDriveService() {
        tap(1);
        assertTrue(host.pump(s::isPlaying));
        click(R.id.pause);
        assertTrue(host.pump(() -> s.isPaused() && a.findViewById(R.id.play).isShown()));
        click(R.id.play);
        assertTrue(host.pump(s::isPlaying));
        click(R.id.next);
        // next moves from Song One, row 1, to Live Radio, row 2, and prev below moves back.
        assertTrue(host.pump(() -> s.isPlaying() && text(R.id.track_title).equals("Live Radio")));
        click(R.id.prev);
        assertTrue(host.pump(() -> s.isPlaying() && text(R.id.track_title).equals("Song One")));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; a position
        // of 1500 ms or more is expected to show as 0:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        assertTrue(host.pump(() -> s.getCurrentPosition() >= 1500));
        assertEquals("0:01", text(R.id.time_current));
        // Stop comes from the options menu rather than a button and must leave the play button
        // visible again.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        assertTrue(host.pump(() -> s.isStopped() && a.findViewById(R.id.play).isShown()));
    }

    @Test
    public void nextWhileOtherPlaylistPlaysMovesSelectionOnly() {
        // This one-track playlist is built outside the screen's list from parallel arrays: URL,
        // title "O", empty description and type "file".
        Playlist other = new Playlist.PlaylistBuilder("o", "O").addTracks(new String[] {"http://localhost:8765/files/song2.wav"},
                new String[] {"O"}, new String[] {""}, new String[] {"file"}).build();
        s.setPlaylist(other);
        // Playback starts through the service's own play action, without any row tap on the
        // screen.
        s.onStartCommand(new Intent(s.getPlayAction()), 0, 1);
        assertTrue(host.pump(s::isPlaying));
        click(R.id.next);
        // While the other playlist plays, next only moves the screen's selection: row 0 must end
        // in "| Stopped", while the service keeps the other playlist and its track.
        assertTrue(host.pump(() -> AppHost.rows(a).get(0).endsWith("| Stopped")));
        assertSame(other, s.getPlaylist());
        assertEquals("O", s.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatStoredAppliedAndKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, s.getPlaylist().playlistMode);
        ImageView play = a.findViewById(R.id.play), shuffle = a.findViewById(R.id.indicator_shuffle);
        // Shuffle being on is shown by giving the indicator the same color filter as the play
        // button.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        // Three taps on the repeat indicator cycle through ONE_TRACK, ALL_TRACKS and OFF, each
        // with its own toast and stored value.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertRepeat(modes[i]);
        }
        // The menu items are then chosen in reverse order, so the last stored repeat mode is
        // ONE_TRACK (i = 0).
        for (int i = 2; i >= 0; i--) {
            a.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertRepeat(modes[i]);
        }
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(PlaylistMode.SEQUENTIAL, s.getPlaylist().playlistMode);
        // Shuffle is switched back on last, so the relaunch must restore SHUFFLE and ONE_TRACK
        // from storage.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        launch(PlaylistStatus.FRESH);
        assertEquals(PlaylistMode.SHUFFLE, s.getPlaylist().playlistMode);
        assertEquals(RepeatMode.ONE_TRACK, s.getPlaylist().repeatMode);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        // After the relaunch the repeat indicator must be drawn from the repeat-one icon resource.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
