// Stand-in for the media host the app's remote tracks come from, run on localhost.
// Run: java stubs/mediahost/MediaHost.java [port] [mediaDir]   (defaults: 8765, stubs/mediahost/media)
// Serves:
//   /files/<name>   the .wav files of the media dir (audio/wav), 404 for anything else
//   /playlist.m3u   an M3U of the media dir's .wav files, pointing at /files/<name>
//   /stream         a live stream: the first .wav looped in real time, chunked, while the client reads
//   /7.html         Shoutcast v1 status: current,status,peak,max,unique,bitrate,song of /stream
//   /html.wav       an HTML page under an audio name (text/html)
//   anything else   404
// Tests call MediaHost.start(port, mediaDir) in-process (port 0 picks a free one).
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves a directory of WAV files over HTTP on the loopback address, with handle routing each
 * request by path and closing the exchange afterwards. The WAV list is rebuilt from the directory,
 * sorted by name, for each playlist, stream or status request, and its first file feeds both the
 * live stream and the status line. The stream sends the header with its RIFF and data sizes set to
 * -1, then loops the samples, sleeping only once it is more than a second ahead of real time.
 * Stream requests update the shared current, peak and unique-address counters under the object's
 * lock, and status reads them under the same lock.
 */
public class MediaHost {
    static final int CAPACITY = 32;

    private final File dir;
    private int current;
    private int peak;
    private final Set<String> unique = ConcurrentHashMap.newKeySet();

    MediaHost(File dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/mediahost/media");
        HttpServer server = start(port, dir);
        System.out.println("MediaHost on http://localhost:" + server.getAddress().getPort() + "/ serving " + dir);
        Thread.currentThread().join(); // the server's threads are daemons: keep running until killed
    }

    public static HttpServer start(int port, File mediaDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MediaHost host = new MediaHost(mediaDir);
        server.createContext("/", host::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediahost");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                file(ex, path.substring(7));
            } else if (path.equals("/playlist.m3u")) {
                playlist(ex);
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", status());
            } else if (path.equals("/html.wav")) {
                send(ex, 200, "text/html", "<html><head><title>Not audio</title></head><body><h1>This is a web page, not a sound</h1></body></html>");
            } else {
                send(ex, 404, "text/plain", "Not found\n");
            }
        } finally {
            ex.close();
        }
    }

    private List<File> wavs() {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".wav"));
        List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    // "song1.wav" -> "Song 1"
    static String title(File f) {
        String name = f.getName().replaceFirst("\\.wav$", "").replaceAll("(\\D)(\\d)", "$1 $2");
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private File streamed() {
        List<File> list = wavs();
        return list.isEmpty() ? null : list.get(0);
    }

    private void file(HttpExchange ex, String name) throws IOException {
        File f = new File(dir, name);
        if (name.contains("/") || !name.endsWith(".wav") || !f.isFile()) {
            send(ex, 404, "text/plain", "Not found\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, f.length());
        Files.copy(f.toPath(), ex.getResponseBody());
    }

    private void playlist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + ex.getLocalAddress().getPort();
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (File f : wavs()) {
            sb.append("#EXTINF:-1,").append(title(f)).append('\n')
                    .append("http://").append(host).append("/files/").append(f.getName()).append('\n');
        }
        send(ex, 200, "audio/x-mpegurl", sb.toString());
    }

    private String status() throws IOException {
        File f = streamed();
        int bitrate = f == null ? 0 : new Wav(f).byteRate * 8 / 1000;
        synchronized (this) {
            // The second field is fixed at 1 even when there is no WAV to stream, while a
            // Shoutcast v1 server reports 0 there when no source is connected.
            return "<html><body>" + current + ",1," + peak + "," + CAPACITY + "," + unique.size() + ","
                    + bitrate + "," + (f == null ? "" : title(f)) + "</body></html>";
        }
    }

    private void stream(HttpExchange ex) throws IOException {
        File f = streamed();
        if (f == null) {
            send(ex, 404, "text/plain", "Nothing to stream\n");
            return;
        }
        Wav w = new Wav(f);
        synchronized (this) {
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
            peak = Math.max(peak, ++current);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(w.header);
            // Real-time pace after one second of prebuffer; ends when the client stops reading.
            int chunk = Math.max(1, w.byteRate / 4);
            long start = System.nanoTime();
            long sent = 0;
            int pos = 0;
            while (w.data.length > 0) {
                int n = Math.min(chunk, w.data.length - pos);
                out.write(w.data, pos, n);
                out.flush();
                pos = (pos + n) % w.data.length;
                sent += n;
                long ahead = sent * 1000 / w.byteRate - (System.nanoTime() - start) / 1000000 - 1000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // A RIFF WAVE file split into its header (sizes set to "unknown" for streaming) and its data.
    static final class Wav {
        byte[] header;
        byte[] data = new byte[0];
        int byteRate = 1;

        Wav(File f) throws IOException {
            byte[] b = Files.readAllBytes(f.toPath());
            header = b;
            for (int pos = 12; pos + 8 <= b.length; ) {
                String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
                int size = le(b, pos + 4);
                if (id.equals("fmt ")) {
                    byteRate = Math.max(1, le(b, pos + 16));
                } else if (id.equals("data")) {
                    header = Arrays.copyOf(b, pos + 8);
                    data = Arrays.copyOfRange(b, pos + 8, Math.min(b.length, pos + 8 + size));
                    putLe(header, 4, -1);
                    putLe(header, pos + 4, -1);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
        }

        static int le(byte[] b, int i) {
            return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
        }

        static void putLe(byte[] b, int i, int v) {
            for (int k = 0; k < 4; k++) {
                b[i + k] = (byte) (v >> (8 * k));
            }
        }
    }
}
