/*
 * Robolectric tests for Playlist: index movement under each repeat mode for manual and completed
 * advances, shuffle order, a JSON round trip through PlaylistLoader and its failure on a broken
 * file, and PlaylistBuilder replacing a remote playlist entry by the entries it fetches over HTTP.
 * Each test builds its own playlist. The last test serves an M3U list from a local JDK HttpServer
 * on a free port and stops it in finally.
 */
package com.zennonix.olamide;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import static com.zennonix.olamide.Playlist.AdvanceReason.COMPLETED;
import static com.zennonix.olamide.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n asset tracks whose file, title and description are all "t<i>.mp3", so n = 3 gives
     * t0.mp3, t1.mp3 and t2.mp3.
     */
    private static Playlist list(int n) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("p", "P").addTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialAdvanceFollowsRepeatMode() {
        Playlist p = list(3);
        // A new playlist has no current track (index -1), and the first manual next moves to index
        // 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // With repeat OFF at the last index both COMPLETED and MANUAL advances return false, and
        // the index stays at 2.
        assertFalse(p.next(COMPLETED));
        assertFalse(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 on a COMPLETED advance, but a MANUAL advance from 1 still
        // moves on to 2.
        assertTrue(p.next(COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous wraps from 0 back to 2; with OFF, previous at
        // 0 returns false and the index does not move.
        assertTrue(p.next(COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryItemOnceFromCurrent() {
        Playlist p = list(10);
        p.setCurrentIndex(4);
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffling keeps index 4 current, so iteration below starts from it.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        assertTrue(p.hasSameOrder(p));
        Set<Integer> seen = new HashSet<>();
        seen.add(4);
        // Each completed advance must land on an index not seen before, and next returns false
        // once the order runs out, so ten distinct indices mean every track was visited exactly
        // once.
        while (p.next(COMPLETED))
            assertTrue(seen.add(p.getCurrentIndex()));
        assertEquals(10, seen.size());
    }

    @Test
    public void jsonRoundTripAndBrokenFile() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id1", "T");
        b.creator = "me";
        b.source = Playlist.PlaylistSource.FILE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = b.addTracks(new String[] {"a.mp3", "http://h/b"}, new String[] {"A", "B"},
                new String[] {"da", "db"}, new String[] {"asset", "stream"}).build();
        // Writes to app-private storage; read loads the file and parse builds the playlist,
        // leaving the loader in State.DONE.
        new Playlist.PlaylistLoader(p).write(c, "t.json");
        Playlist.PlaylistLoader l = new Playlist.PlaylistLoader();
        l.read(c, "t.json");
        Playlist q = l.parse(c);
        assertEquals(Playlist.PlaylistLoader.State.DONE, l.state);
        assertTrue(q.isSame(p));
        assertEquals("me", q.creator);
        // audioFolder is never set on the builder, so the "audio" read back comes from a default.
        assertEquals("audio", q.audioFolder);
        assertEquals(Playlist.PlaylistSource.FILE, q.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("B", q.getItem(1).title);
        // The track typed "stream" is read back as a live stream.
        assertTrue(q.getItem(1).type.isLiveStream());

        OutputStream out = c.openFileOutput("t.json", Context.MODE_PRIVATE);
        // Overwrites the same file with truncated JSON; parse has to throw IOException and leave
        // the loader reporting failure.
        out.write("{\"id\": [".getBytes(StandardCharsets.UTF_8));
        out.close();
        l = new Playlist.PlaylistLoader();
        l.read(c, "t.json");
        try {
            l.parse(c);
            fail();
        } catch (IOException e) {
            assertTrue(l.hasFailed());
        }
    }

    @Test
    public void addTracksReplacesRemotePlaylistByItsEntriesOrFailsTheBuild() throws Exception {
        // Port 0 takes any free port; only /list/a.m3u is served, so /none.m3u below gets a 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list/a.m3u", ex -> {
            // The M3U body has a header, an EXTINF title, a relative path, a blank line and an
            // absolute URL, giving two entries.
            byte[] body = "#EXTM3U\n#EXTINF:-1,First\nsong1.mp3\n\nhttp://other/s2.mp3\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("x", "X");
            Playlist p = b.addTracks(new String[] {"local.mp3", base + "/list/a.m3u"},
                    new String[] {"L", "R"}, new String[] {"", ""}, new String[] {"asset", "playlist"}).build();
            // The remote entry is replaced by its two entries, so one local track plus two makes
            // three.
            assertEquals(3, p.size());
            assertEquals("local.mp3", p.getPath(0));
            // The relative song1.mp3 resolves against the list URL's directory and takes the
            // EXTINF title "First", while the entry without EXTINF keeps the row's own title "R".
            assertEquals(base + "/list/song1.mp3", p.getPath(1));
            assertEquals("First", p.getItem(1).title);
            assertTrue(p.getItem(1).isCacheable());
            assertEquals("http://other/s2.mp3", p.getPath(2));
            assertEquals("R", p.getItem(2).title);
            // After build the builder reports no expansion, build or cancellation still in
            // progress.
            assertFalse(b.isExpanding() || b.isBuilding() || b.isCancelled());
            // a remote playlist that can't be fetched fails the whole build
            assertNull(new Playlist.PlaylistBuilder("y", "Y").addTracks(new String[] {"local.mp3", base + "/none.m3u"},
                    new String[] {"L", "M"}, new String[] {"", ""}, new String[] {"asset", "playlist"}).build());
        } finally {
            server.stop(0);
        }
    }
}
