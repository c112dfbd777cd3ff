/*
 * Checks the "Track info" context action. A progress dialog shows while the info is fetched. It is
 * followed by a dialog whose scroll-view text combines the title, metadata tags or live-stream
 * host status, and the item's description. tags gives ShadowMediaMetadataRetriever a fixed artist,
 * album and year for one data source. askInfo selects group 6 for a row and checks the progress
 * dialog. shownInfo waits for a showing non-progress dialog and reads its text. The listeners
 * helper calls the stream and track-info callbacks of two listener families directly, with a built
 * radio item.
 */
package com.zennonix.olamide;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    /**
     * Description text that ends the dialog for every live-stream case, after " | ".
     */
    private static final String DESC = "Description | The media host's live stream.";
    private HttpServer server;
    private AppHost host;
    private Audio334366 a;

    @Before
    public void setUp() throws Exception {
        server = MediaHost.start(8765, new File("stubs/mediahost/media"));
        host = new AppHost();
        a = (Audio334366) host.launch();
        // Waiting for rows and SAVED status keeps row 0 as Chime, row 1 as Song One and row 2 as
        // Live Radio for askInfo.
        assertTrue(host.pump(() -> AppHost.rows(a).size() > 0
                && PlaylistStatus.SAVED == Audio334366_PlaylistManager.getStatus(a)));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the file descriptor transform set in assetInfoShowsItsTags, so it does not carry
        // over into other tests.
        DataSource.reset();
    }

    private void tags(Object source) {
        // Tags are keyed by the source's string, which must match what the retriever is given: a
        // URL, or for the asset the name the transform produces.
        DataSource ds = DataSource.toDataSource(source.toString());
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(ds, METADATA_KEY_YEAR, "2024");
    }

    private void askInfo(int row) {
        a.onContextItemSelected(new RoboMenu(a).add(6, row, 0, "Track info"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && d.isShowing());
        assertEquals(a.getString(R.string.getting_track_info), shadowOf((ProgressDialog) d).getMessage());
    }

    private static Dialog info() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while the latest dialog is the progress dialog or is no longer showing.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private String shownInfo() {
        assertTrue(host.pump(() -> info() != null));
        // As the expected strings show, separate texts inside the scroll view are joined with " |
        // ".
        return AppHost.texts(info().findViewById(R.id.scrollview));
    }

    @Test
    public void assetInfoShowsItsTags() {
        // Every asset file descriptor maps to "chime", so the tags registered under that name are
        // found for row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "chime");
        tags("chime");
        askInfo(0);
        assertEquals("Chime | Artist | Sox | Album | Tests | Year | 2024 | Description | A short chime bundled with the app.",
                shownInfo());
    }

    @Test
    public void remoteFileInfoShowsItsTags() {
        tags("http://localhost:8765/files/song1.wav");
        askInfo(1);
        assertEquals("Song One | Artist | Sox | Album | Tests | Year | 2024 | Description | A song downloaded from the media host.",
                shownInfo());
    }

    @Test
    public void liveStreamInfoShowsTheHostStatus() {
        askInfo(2);
        // The host's status arrives as one text block whose lines are split by the platform line
        // separator.
        String sep = System.lineSeparator();
        assertEquals("Live Radio" + sep + sep + "Song 1 | Stream | Stream is online" + sep + "Listeners: 0 (0 unique)"
                + sep + "Peak listeners: 0" + sep + "Max listeners: 32" + sep + "Bitrate: 128 kbps | " + DESC, shownInfo());
    }

    @Test
    public void liveStreamInfoWithTheHostDownShowsTitleAndDescription() {
        // With the host stopped, only the title and description remain.
        server.stop(0);
        askInfo(2);
        assertEquals("Live Radio | " + DESC, shownInfo());
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        server.stop(0);
        MetadataTask task;
        // A plain socket on the port accepts connections (backlog 5) but never answers, so the
        // fetch stays pending until it is cancelled.
        try (ServerSocket hung = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress())) {
            askInfo(2);
            // The task is saved before cancel, because cancelling must clear pendingTask.
            task = a.pendingTask;
            ShadowDialog.getLatestDialog().cancel();
            assertTrue(host.pump(() -> !ShadowDialog.getLatestDialog().isShowing()));
            assertNull(a.pendingTask);
            assertTrue(task.isCancelled());
        }
        // Once the silent socket closes, the task finishes, and the cancelled task must not open
        // an info dialog.
        assertTrue(host.pump(() -> task.getStatus() == AsyncTask.Status.FINISHED));
        assertNull(info());
    }

    private void listeners(StreamInfoTask.Listener l16, TrackInfoListener l17, Runnable l18, Runnable l19) {
        StreamMetadata m = new StreamMetadata("Song");
        // A bitrate of 64 is shown as "64 kbps"; this metadata is expected to show "Stream is
        // offline".
        m.bitrate = 64;
        l16.onStreamInfo(m);
        String sep = System.lineSeparator();
        assertTrue(shownInfo().startsWith("Radio" + sep + sep + "Song | Stream | Stream is offline" + sep));
        assertTrue(shownInfo().endsWith("Bitrate: 64 kbps | " + DESC));
        TrackInfo ti = new TrackInfo();
        ti.artist = "Sox";
        ti.year = "2024";
        l17.onTrackInfo(ti);
        assertEquals("Radio | Artist | Sox | Year | 2024 | " + DESC, shownInfo());
        l18.run();
        assertEquals("Radio | " + DESC, shownInfo());
        // The expected record: after errors -1 and -2, lastBadHtml still holds bad1; after -3 it
        // holds bad3.
        l16.onStreamError("bad1", -1);
        l16.onStreamError("bad2", -2);
        assertEquals("bad1", a.lastBadHtml);
        l16.onStreamError("bad3", -3);
        assertEquals("bad3", a.lastBadHtml);
        // The failure callback only raises the unable_to_get_track_info toast.
        l19.run();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A separate live-stream item titled "Radio" tells the listener output apart from the
     * playlist's Live Radio row.
     */
    private AudioItem radio() {
        return new AudioItem("http://localhost:8765/stream", "Radio", "The media host's live stream.",
                AudioItem.Type.LIVE_STREAM);
    }

    /**
     * Both listener families must give the same dialog text and the same error handling.
     */
    @Test
    public void listeners366() {
        listeners(new Audio334366_StreamInfoListener(a, radio()), new Audio334366_TrackInfoListener(a, radio()), new Audio334366_TrackInfoWithoutMetadata(a, radio()),
                new Audio334366_TrackInfoFailure(a));
    }

    @Test
    public void listeners415() {
        listeners(new Audio334415_StreamInfoListener(a, radio()), new Audio334415_TrackInfoListener(a, radio()), new Audio334415_TrackInfoWithoutMetadata(a, radio()),
                new Audio334415_TrackInfoFailure(a));
    }
}
