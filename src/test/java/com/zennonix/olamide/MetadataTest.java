/*
 * Runs the two metadata tasks end to end and checks what they hand to their callbacks.
 * StreamInfoTask gets a /stream URL on a local HTTP server that only answers /7.html with a
 * comma-separated status line. RemoteMetadataTask reads tags that Robolectric's metadata retriever
 * fake holds for a URL. In both cases the callback stores its result in a one-element array, which
 * run reads after the task and the main looper have finished.
 */
package com.zennonix.olamide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /** Runs a task to its end and returns what it handed its callback. */
    private static Object run(MetadataTask<String, ?> task, Object[] out, String arg) throws Exception {
        // get blocks up to 15 seconds for the background work; idling the main looper afterwards
        // lets onPostExecute fill out[0] before it is read.
        task.execute(arg);
        task.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    private static StreamMetadata streamInfo(String streamUrl) throws Exception {
        final Object[] out = new Object[1];
        return (StreamMetadata) run(new StreamInfoTask(new AbsIMetadataCallback(null) {
            @Override
            public void onPostExecute(StreamMetadata result) {
                out[0] = result;
            }
        }), out, streamUrl);
    }

    /** A Shoutcast v1 lookalike: answers 7.html with the given body only to a browser. */
    private static HttpServer statusPage(final String body) throws Exception {
        // Port 0 picks any free loopback port; streamUrl reads the chosen port back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent starting with "Mozilla" gets the body; any other request gets the
            // plain "ICY 200 OK" text.
            byte[] b = (agent != null && agent.startsWith("Mozilla") ? body : "ICY 200 OK")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        return server;
    }

    private static String streamUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void songTitleIsEverythingAfterTheSixthComma() throws Exception {
        // The first six fields give currentListeners 3, status 0, peakListeners 7, maxListeners
        // 100, uniqueListeners 5 and bitrate 64. Everything after the sixth comma, inner commas
        // included, is the song title, and the html tags around the line are not part of any
        // field.
        HttpServer server = statusPage("<html><body>3,0,7,100,5,64,Smith, Jones - Song, Part 2</body></html>");
        try {
            StreamMetadata m = streamInfo(streamUrl(server));
            assertEquals("Smith, Jones - Song, Part 2", m.getSongTitle());
            assertEquals(3, m.currentListeners);
            assertEquals(0, m.status);
            assertEquals(7, m.peakListeners);
            assertEquals(100, m.maxListeners);
            assertEquals(5, m.uniqueListeners);
            assertEquals(64, m.bitrate);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void malformedPagesGiveNone() throws Exception {
        // The first page has only six fields and no html body; the second has a non-numeric third
        // field. Both must yield the shared none() instance, compared by identity.
        for (String page : new String[] {"1,1,1,32,1,128", "<html><body>1,1,x,32,1,128,Song</body></html>"}) {
            HttpServer server = statusPage(page);
            try {
                assertSame(page, StreamMetadata.none(), streamInfo(streamUrl(server)));
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void remoteMetadataTaskReadsTagsOrGivesEmptyItem() throws Exception {
        String url = "http://127.0.0.1:8765/files/song1.wav";
        // The retriever fake answers from the metadata registered for this exact URL string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        AudioItem item = remoteTags(url);
        assertEquals("Tone", item.metaTitle);
        assertEquals("Sox", item.artist);
        assertEquals("Tests", item.album);
        assertEquals("2024", item.year);
        // A URL with nothing registered still yields an item, only with null tags.
        assertNull(remoteTags("http://127.0.0.1:8765/files/song2.wav").artist);

        String bad = "http://127.0.0.1:8765/missing";
        // When the retriever throws, the task hands back the shared emptyItem() instance, compared
        // by identity.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        assertSame(AudioItem.emptyItem(), remoteTags(bad));
    }

    private static AudioItem remoteTags(String url) throws Exception {
        final Object[] out = new Object[1];
        return (AudioItem) run(new RemoteMetadataTask(new AbsIMetadataCallback(null) {
            @Override
            public void onPostExecute(AudioItem result) {
                out[0] = result;
            }
        }), out, url);
    }
}
