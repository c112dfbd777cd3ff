/*
 * Turns a stream URL into server statistics. doInBackground builds the status-page URL on the
 * stream's own scheme, host and port; fetch downloads that page as text; and parse splits its body
 * into a StreamMetadata for the callback. Every failure, whether a bad URL, a network error, a
 * non-200 reply, a malformed body or cancellation, becomes the single StreamMetadata.none()
 * instance. Callers can therefore test the result by identity.
 */
package com.zennonix.olamide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page (scheme://host:port/7.html of the stream URL). Any failure
 * gives StreamMetadata.none().
 */
public class StreamInfoTask extends MetadataTask<String, StreamMetadata> {

    public interface Listener {
        void onStreamInfo(StreamMetadata metadata);

        void onStreamError(String html, int code);
    }

    public StreamInfoTask(IMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            // A task cancelled during the fetch skips parsing and returns none.
            return isCancelled() ? StreamMetadata.none() : parse(page);
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.none();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        callback.onPostExecute(result);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // Shoutcast v1 answers 7.html only to browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The first call sends the request; the second call only reads the stored code for the
            // message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 regardless of the charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // disconnect in finally also releases the connection when the status check or a read
            // throws.
            conn.disconnect();
        }
    }

    /**
     * The body holds "current,status,peak,max,unique,bitrate,song"; the song title is everything
     * after the sixth comma. Anything else gives StreamMetadata.none().
     */
    static StreamMetadata parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body");
        // Skips to just past the > of the opening body tag, whatever attributes it has. With no
        // body tag the whole page is used.
        start = (start < 0) ? 0 : lower.indexOf('>', start) + 1;
        int end = lower.indexOf("</body>", start);
        if (end < 0) {
            end = page.length();
        }
        // The limit of 7 keeps commas in the song title: 5,1,9,100,7,128,Artist, Song gives the
        // title Artist, Song.
        String[] f = page.substring(start, end).trim().split(",", 7);
        // Fewer than six commas means the body is not a status line.
        if (f.length != 7) {
            return StreamMetadata.none();
        }
        try {
            // A single non-numeric field among the first six throws, and the whole result becomes
            // none.
            StreamMetadata m = new StreamMetadata(f[6].trim());
            m.currentListeners = Integer.parseInt(f[0].trim());
            m.status = Integer.parseInt(f[1].trim());
            m.peakListeners = Integer.parseInt(f[2].trim());
            m.maxListeners = Integer.parseInt(f[3].trim());
            m.uniqueListeners = Integer.parseInt(f[4].trim());
            m.bitrate = Integer.parseInt(f[5].trim());
            return m;
        } catch (NumberFormatException e) {
            return StreamMetadata.none();
        }
    }
}
