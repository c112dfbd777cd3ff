/*
 * End-to-end screen tests for the cache and playback entries of the row context menu, running the
 * whole app inside AppHost against a stub media host on port 8765. start clears the registered
 * cache map, launches a new host and screen, and pumps until the list shows six rows, a cache map
 * is registered and the playlist is saved. items builds the row's context menu as a long press
 * would and keeps entries of group 11 and up, and groups turns them into the list of group ids
 * each test compares to see which actions are offered. Tests select a group, then pump until the
 * cache or audio service reaches the expected state.
 */
package com.zennonix.olamide;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import mediahost.MediaHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the cache and playback entries (groups 11-19) of the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    /**
     * URL of the track in row 1, used as the key when the cache service is queried.
     */
    private static final String SONG = "http://localhost:8765/files/song1.wav";
    private HttpServer server;
    private AppHost host;
    private Activity a;
    private AudioCacheService cache;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        server = MediaHost.start(8765, new File("stubs/mediahost/media"));
        start();
    }

    /** A process start: no cache map in memory, a fresh host and screen. */
    private void start() throws Exception {
        // Registering null clears the map held under this file name, so the pump below waits until
        // a map is registered again.
        AudioCacheService.registerMap("audio_cache.dat", null);
        host = new AppHost();
        a = host.launch();
        cache = host.service(AudioCacheService.class);
        audio = host.service(AudioService.class);
        RecyclerView list = a.findViewById(R.id.recycler);
        // Waits for more than one child view, six adapter items, a registered cache map and the
        // SAVED status, since the menu contents tested later depend on all of them.
        assertTrue(host.pump(() -> list.getChildCount() > 1 && list.getAdapter().getItemCount() == 6
                && AudioCacheService.getMap("audio_cache.dat") != null
                && PlaylistStatus.SAVED == Audio334366_PlaylistManager.getStatus(a)));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroys every service the host created so the next test starts from a new host.
        host.services.values().forEach(Service::onDestroy);
    }

    /** The row's context menu items of groups 11 and up, built as a long press builds them. */
    private List<MenuItem> items(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        RecyclerView list = a.findViewById(R.id.recycler);
        // createContextMenu on the row view fills the builder the same way a long press does.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // The item id carries the row index, so entries for other rows and groups below 11 are
            // dropped.
            if (menu.getItem(i).getGroupId() >= 11 && menu.getItem(i).getItemId() == row) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private List<Integer> groups(int row) {
        return items(row).stream().map(MenuItem::getGroupId).collect(Collectors.toList());
    }

    private void select(int row, int group) {
        // findFirst().get() throws if that group is not offered for the row, and the assertion
        // requires the screen to report the selection as handled.
        assertTrue(a.onContextItemSelected(items(row).stream().filter(i -> i.getGroupId() == group).findFirst().get()));
    }

    private File cached() {
        // The cached copy is named after the URL's last path segment, inside the cache map's
        // directory.
        return new File(AudioCacheMap.directory, "song1.wav");
    }

    @Test
    public void downloadIsSavedAndOfferedAgainOnNextStart() throws Exception {
        // Before any download, row 1 offers groups 11, 12, 14 and 18.
        assertEquals(Arrays.asList(11, 12, 14, 18), groups(1));
        int[] progressMax = {0};
        IntentFilter filter = new IntentFilter("com.example.olamide.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's receiver: sees the notification it just posted
        LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the download notification at the moment each progress broadcast arrives
                // and keeps the last maximum seen.
                Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressMax[0] = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, filter);
        select(1, 12);
        File saved = a.getFileStreamPath("audio_cache.dat");
        // Pumps until the song is marked downloaded and the map file has been written.
        assertTrue(host.pump(() -> cache.isDownloaded(SONG) && saved.length() > 0));
        assertEquals(32044, cached().length());
        // The notification's progress maximum matches the cached file's size, 32044 bytes in both.
        assertEquals(32044, progressMax[0]);
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("\"downloaded\":true"));

        // Destroying the services and calling start again mimics a restart; the download must then
        // come from the saved map, so the menu offers 15, 18 and 19.
        host.services.values().forEach(Service::onDestroy);
        start();
        assertTrue(host.pump(() -> cache.isDownloaded(SONG)));
        assertEquals(Arrays.asList(15, 18, 19), groups(1));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        select(1, 11);
        // Group 11 downloads and then plays: the current item keeps the remote URL as its path,
        // yet isStreaming is false because the cached copy is played.
        assertTrue(host.pump(() -> audio.isPlaying()));
        assertTrue(cache.isCached(SONG) && cached().exists());
        assertEquals(SONG, audio.getCurrentItem().path);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsTheDownload() {
        select(1, 12);
        // While downloading, group 13 replaces 11 and 12.
        assertEquals(Arrays.asList(13, 14, 18), groups(1));
        select(1, 13);
        // After cancelling, the partial file is gone and the menu is back to the groups offered
        // before the download.
        assertTrue(host.pump(() -> cache.getItem(SONG).state == CacheItem.CacheState.CANCELLED));
        assertFalse(cached().exists());
        assertEquals(Arrays.asList(11, 12, 14, 18), groups(1));
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        select(1, 12);
        assertTrue(host.pump(() -> cache.isDownloaded(SONG)));
        assertEquals(Arrays.asList(15, 18, 19), groups(1));
        // Group 19 deletes the cached copy and restores the pre-download groups.
        select(1, 19);
        assertTrue(host.pump(() -> !cache.isDownloaded(SONG)));
        assertFalse(cached().exists());
        assertEquals(Arrays.asList(11, 12, 14, 18), groups(1));
    }

    @Test
    public void playResetPauseAndStopFromTheRow() {
        select(1, 14);
        assertTrue(host.pump(() -> audio.isPlaying()));
        // While playing, groups 16 and 17 replace 14.
        assertEquals(Arrays.asList(11, 12, 16, 17, 18), groups(1));
        // Advances the main looper's clock by one second, so the play position reaches at least
        // 1000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(audio.getCurrentPosition() >= 1000);
        // Group 18 resets the position to 0 without dropping the song's cache item.
        select(1, 18);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, audio.getCurrentPosition());
        assertTrue(cache.hasItem(SONG));
        select(1, 16);
        // After pausing, 14 is offered again next to 17; after stopping only the groups offered
        // before playback remain.
        assertTrue(host.pump(() -> audio.isPaused()));
        assertEquals(Arrays.asList(11, 12, 14, 17, 18), groups(1));
        select(1, 17);
        assertTrue(host.pump(() -> audio.isStopped()));
        assertEquals(Arrays.asList(11, 12, 14, 18), groups(1));
    }
}
