/*
 * Screen tests for the options menu, sharing, the info dialog and activity recreation of
 * Audio334366, run inside AppHost with the stub media host on port 8765. setUp launches the
 * activity through a launcher intent and pumps until six rows are shown and the playlist manager
 * reports SAVED; tearDown takes the activity to destroyed and destroys every host service,
 * stopping the media host even if that fails. shared takes the next started activity, checks it is
 * a plain-text ACTION_SEND and returns its text. openInfoThenRecreate opens a row's info dialog
 * through a group 6 context item, recreates the activity and shows the last dialog again, so the
 * recreation tests check what survives a configuration change.
 */
package com.zennonix.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class ScreenMenuTest {
    /**
     * Share text expected for row 1, built from its title and URL.
     */
    private static final String SONG_ONE = "Listening to Song One http://localhost:8765/files/song1.wav";
    private HttpServer media;
    private AppHost host;
    private ActivityController<Audio334366> controller;
    private Audio334366 activity;

    @Before
    public void setUp() throws Exception {
        media = MediaHost.start(8765, new File("stubs/mediahost/media"));
        host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio334366.class.getName());
        controller = Robolectric.buildActivity(Audio334366.class, launcher).setup();
        activity = controller.get();
        // Each test starts only once the playlist is loaded, shown as six rows, and saved.
        assertTrue(host.pump(() -> rowCount() == 6
                && Audio334366_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: unregister the screen's and services' receivers
        try {
            // Inside try so the media host is stopped even if destroying the activity or a service
            // throws.
            controller.pause().stop().destroy();
            for (Service service : host.services.values()) {
                service.onDestroy();
            }
        } finally {
            media.stop(0);
        }
    }

    private int rowCount() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns 0 until the adapter has been set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private String shared() {
        // getNextStartedActivity consumes the intent, so each call reads only the share sent since
        // the previous one.
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog infoDialog() {
        // Pumps until dialog 2 exists and is showing and then returns it; the assertion fails the
        // test if it never shows.
        assertTrue(host.pump(() -> shadowOf(activity).getDialogById(2) != null
                && shadowOf(activity).getDialogById(2).isShowing()));
        return shadowOf(activity).getDialogById(2);
    }

    private void openInfoThenRecreate(int row, boolean waitForInfo) {
        RoboMenuItem info = new RoboMenuItem(row);
        // Group 6 with the row as item id is the context entry that opens the info dialog for that
        // row.
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        // With waitForInfo false the activity is recreated while the dialog's data may still be
        // pending, so the new activity has to resume the fetch.
        if (waitForInfo) {
            infoDialog();
        }
        // ShadowActivity.showDialog keeps dialogs out of the saved managed dialogs: restore by hand
        int shown = shadowOf(activity).getLastShownDialogId();
        controller.recreate();
        activity = controller.get();
        // Shows the same dialog id on the new activity.
        activity.showDialog(shown);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshShowsSpinnerUntilExpanded() {
        MenuItem refresh = menuItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While expanding, the refresh item shows a ProgressBar action view, cleared once the
        // status is SAVED again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(host.pump(() -> refresh.getActionView() == null
                && Audio334366_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED));
        assertEquals(6, rowCount());
    }

    @Test
    public void expansionErrorStopsSpinner() {
        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // Sends a manager-style ERROR broadcast with ERROR_EXPANDING directly; that broadcast
        // alone must stop the spinner.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.zennonix.olamide.Audio334366.PlaylistManager.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, refresh.getActionView());
    }

    @Test
    public void gotoCurrentTrackScrollsToPlayingRowElseShowsToast() {
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        // With nothing playing, the menu entry only shows a toast.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        activity.onPlaylistItemSelected(5);
        assertTrue(host.pump(host.service(AudioService.class)::isPlaying));
        RecyclerView list = activity.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Scrolls to the top and waits until row 5 is off screen, so the later check proves the
        // menu scrolled it into view.
        list.scrollToPosition(0);
        assertTrue(host.pump(() -> rows.findLastVisibleItemPosition() < 5));
        // Clearing toasts lets shownToastCount count only toasts shown after this point.
        ShadowToast.reset();
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertTrue(host.pump(() -> rows.findLastVisibleItemPosition() == 5));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareWithoutTrackSendsAppName() {
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Olamide", shared());
    }

    @Test
    public void shareSendsPlayingTrackThenSelectedRow() {
        activity.onPlaylistItemSelected(1);
        AudioService service = host.service(AudioService.class);
        assertTrue(host.pump(service::isPlaying));
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals(SONG_ONE, shared());
        // After stopping, sharing still sends row 1's text.
        activity.onOptionsItemSelected(menuItem(R.id.stop));
        assertTrue(host.pump(service::isStopped));
        activity.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals(SONG_ONE, shared());
    }

    @Test
    public void contextShareSendsRow() {
        RoboMenuItem item = new RoboMenuItem(1);
        // Group 4 with item id 1 shares row 1.
        item.setGroupId(4);
        assertTrue(activity.onContextItemSelected(item));
        assertEquals(SONG_ONE, shared());
    }

    @Test
    public void recreationKeepsInfoDialogStatusAndFlags() {
        activity.onPlaylistItemSelected(1);
        assertTrue(host.pump(host.service(AudioService.class)::isPlaying));
        // Opens row 2's info while row 1 plays; after recreation the dialog shows a "Live Radio"
        // title and bitrate text, the playing title is kept and the options menu exists again.
        openInfoThenRecreate(2, true);
        Dialog dialog = infoDialog();
        assertTrue(text(dialog, R.id.title_text).startsWith("Live Radio"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("kbps"));
        assertEquals("Song One", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertNotNull(menuItem(R.id.refresh));
    }

    @Test
    public void recreationResumesPendingFetch() {
        // Opened without waiting, so row 1's info must be fetched after recreation.
        openInfoThenRecreate(1, false);
        assertEquals("Song One", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void recreationResumesPendingAssetFetchBeforePlaylistLoads() {
        // The same for row 0, whose info dialog must show the title "Chime".
        openInfoThenRecreate(0, false);
        assertEquals("Chime", text(infoDialog(), R.id.title_text));
    }
}
