/*
 * Keeps an ordered list of audio items, a current index and the play order that next and previous
 * walk, plus two nested helpers that produce such playlists. In SEQUENTIAL mode the order is the
 * list order; in SHUFFLE mode it is a stored permutation that is rebuilt whenever its length no
 * longer matches the item count. PlaylistBuilder collects items from string arrays, optionally
 * replacing remote playlist entries with the entries of their M3U file fetched over HTTP, and
 * build copies its fields into a new Playlist. PlaylistLoader saves a Playlist as JSON and
 * restores it by calling read and then parse. Its state field accepts a CANCELLED set from outside
 * and keeps it.
 */
package com.zennonix.olamide;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and a play order that follows the playlist
 * and repeat modes.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, FILE }

    /**
     * One generator shared by every Playlist for shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * PlaylistBuilder.build and PlaylistLoader copy these fields, and the loader stores them under
     * keys of the same names.
     */
    public String id, title, annotation, info, creator, image, location, audioFolder, owner;
    public PlaylistSource source;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistBuilder.build does not copy this field and PlaylistLoader does not write it, so
     * every built or loaded playlist starts out Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current item; next and previous then move to the first entry of the play order.
     */
    private int currentIndex = -1;
    // Item indexes in shuffled play order; used while playlistMode is SHUFFLE.
    private int[] shuffleOrder;

    public AudioItem getItem(int index) {
        // Null for any out-of-range index, so getCurrentItem and getPath return null while
        // currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        // An invalid index clears the selection instead of being clamped, e.g. 5 on a three-item
        // list gives -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getPath(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.path : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // First match by AudioItem.isSameItem, so with duplicates the lowest index is
            // returned.
            if (AudioItem.isSameItem(item, items.get(i)))
                return i;
        }
        return -1;
    }

    public int indexOfPath(String path) {
        if (path == null)
            return -1;
        // Exact, case-sensitive path match; when several items share a path, the first one wins.
        for (int i = 0; i < items.size(); i++) {
            if (path.equals(items.get(i).path))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next item of the play order. ONE_TRACK on COMPLETED stays on the track,
     * ALL_TRACKS wraps after the last item; otherwise false at the last item (index unchanged).
     */
    public boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0)
            return false;
        // Fetched before any move, so in shuffle mode the current shuffleOrder is used, or created
        // if needed.
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            // With no current item, both next and previous take the first entry of the play order,
            // which in shuffle mode is shuffleOrder[0].
            currentIndex = order[0];
            return true;
        }
        // Only a COMPLETED advance repeats the track; a MANUAL next under ONE_TRACK moves on, and
        // at the end it returns false because the mode is not ALL_TRACKS.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
            return true;
        // The order holds every index from 0 to size-1, so a valid currentIndex is always found.
        int pos = positionOf(order, currentIndex);
        // Example with three items in SEQUENTIAL order and current 2: pos is 2 and 3 is not below
        // 3, so OFF returns false and ALL_TRACKS goes to 0.
        if (pos + 1 < n)
            currentIndex = order[pos + 1];
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = order[0];
        else
            return false;
        return true;
    }

    /** Moves to the previous item of the play order; wraps at the first item only with ALL_TRACKS. */
    public boolean previous() {
        int n = items.size();
        if (n == 0)
            return false;
        int[] order = playOrder();
        if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
            return true;
        }
        int pos = positionOf(order, currentIndex);
        // previous has no ONE_TRACK case; with three sequential items and current 0, OFF returns
        // false and ALL_TRACKS goes to index 2.
        if (pos > 0)
            currentIndex = order[pos - 1];
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = order[n - 1];
        else
            return false;
        return true;
    }

    /** Makes a new shuffled play order that starts with the current item. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            list.add(i);
        // Indexes are shuffled, not items, so the item list keeps its own order.
        Collections.shuffle(list, RANDOM);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the element equal to currentIndex rather than the
            // element at that position.
            list.remove(Integer.valueOf(currentIndex));
            // Example: four items, current 2, shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1], so next
            // from the current item carries on into the new order.
            list.add(0, currentIndex);
        }
        int[] order = new int[list.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = list.get(i);
        // With no valid current item the order is fully random; it stays in use until shuffle is
        // called again or the item count changes.
        shuffleOrder = order;
    }

    /** Same id and the same item paths in the same list. */
    public boolean isSame(Playlist other) {
        // Items are compared by list position, not play order; titles, modes and other fields are
        // ignored, and a null id matches only a null id.
        if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).path, other.items.get(i).path))
                return false;
        }
        return true;
    }

    public boolean matches(Object other) {
        return this == other || (other != null && equals(other));
    }

    /** Same paths in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        // Ids are not compared here, and playOrder may create a shuffle order on either playlist
        // as it runs.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            // Example: two playlists with paths [x, y], one sequential and one shuffled to [1, 0],
            // differ at the first position.
            if (!TextUtils.equals(items.get(order[i]).path, other.items.get(otherOrder[i]).path))
                return false;
        }
        return true;
    }

    public static void validate() {
    }

    /** True when the types array holds a remote playlist entry that expansion replaces. */
    public static boolean isExpandable(Context c, int typesRes, int filesRes) {
        // Only the types array is read; a single REMOTE_PLAYLIST entry is enough.
        for (String type : c.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.REMOTE_PLAYLIST)
                return true;
        }
        return false;
    }

    private int[] playOrder() {
        int n = items.size();
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // Only the length is checked, so an order of the right size is reused, and switching
            // from SEQUENTIAL back to SHUFFLE resumes the old permutation.
            if (shuffleOrder == null || shuffleOrder.length != n)
                shuffle();
            return shuffleOrder;
        }
        // The sequential order is rebuilt as 0, 1, ..., n-1 on each call.
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        // -1 when the index is absent; next and previous call this only with a valid currentIndex.
        return -1;
    }

    /**
     * Builds a Playlist from resource arrays. addTracks replaces each remote playlist entry by the
     * entries of its M3U file, fetched over HTTP.
     */
    public static class PlaylistBuilder {
        /**
         * build copies these into the Playlist unchanged.
         */
        public String id, title, annotation, info, creator, image, location, audioFolder, owner;
        public PlaylistSource source;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a flag written on one thread, such as cancel() while addItems runs, is seen
         * by the loops in addItems and fetchM3u and by the is* getters.
         */
        private volatile boolean cancelled;
        private volatile boolean building;
        private volatile boolean expanding;
        /**
         * Set by a failed fetch and never reset, so every later build of this builder returns
         * null.
         */
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            // Default name of the audio folder.
            audioFolder = "audio";
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            audioFolder = "audio";
        }

        /** Adds one item per array entry; remote playlist entries are kept as they are. */
        public PlaylistBuilder fromResources(Context c, int filesRes, int titlesRes, int descsRes, int typesRes) {
            Resources r = c.getResources();
            // expand is false, so nothing is fetched from the network and remote playlist entries
            // stay single items.
            addItems(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descsRes),
                    r.getStringArray(typesRes), false);
            return this;
        }

        /** Adds one item per array entry, replacing remote playlists by their M3U entries. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Each remote playlist entry is fetched on the calling thread, which blocks for up to
            // the 15-second connect and read timeouts.
            addItems(files, titles, descs, types, true);
            return this;
        }

        /** Null when a remote playlist could not be fetched. */
        public Playlist build() {
            if (failed)
                return null;
            // Items are copied into the new playlist's own list, so later additions to the builder
            // do not change it; the AudioItem objects are shared.
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.annotation = annotation;
            p.info = info;
            p.creator = creator;
            p.image = image;
            p.location = location;
            p.audioFolder = audioFolder;
            p.owner = owner;
            p.source = source;
            p.playlistMode = playlistMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while a remote playlist is being fetched. */
        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        private void addItems(String[] files, String[] titles, String[] descs, String[] types, boolean expand) {
            // files sets the count; a shorter titles, descs or types array gives null for the
            // missing values through at.
            building = true;
            try {
                // A cancel ends the loop before the next entry and keeps the items already added.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String typeName = at(types, i);
                    AudioItem item = new AudioItem(files[i], at(titles, i), at(descs, i),
                            AudioItem.Type.fromString(typeName));
                    // a bundled asset never has an http url
                    if (item.type == AudioItem.Type.ASSET && item.hasUrl())
                        item.type = AudioItem.Type.REMOTE_FILE;
                    if (expand && item.type == AudioItem.Type.REMOTE_PLAYLIST) {
                        expanding = true;
                        try {
                            List<AudioItem> entries = fetchM3u(item);
                            // Entries fetched before a cancel are dropped, so a cancelled
                            // expansion adds nothing.
                            if (!cancelled)
                                items.addAll(entries);
                        } catch (IOException e) {
                            // a playlist that cannot be fetched fails the build
                            failed = true;
                            // The loop goes on with the following entries, but build returns null
                            // because failed is now set.
                            e.printStackTrace();
                        } finally {
                            // Cleared in finally, so isExpanding is false after both success and
                            // failure.
                            expanding = false;
                        }
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                // Cleared even when an unchecked exception leaves the loop.
                building = false;
            }
        }

        private List<AudioItem> fetchM3u(AudioItem playlistItem) throws IOException {
            // The playlist URL is also the base that relative entry lines are resolved against.
            URL base = new URL(playlistItem.path);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            List<AudioItem> entries = new ArrayList<>();
            try {
                int code = conn.getResponseCode();
                // Only 200 is accepted; any other code, including other 2xx codes, throws and
                // fails the build.
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + playlistItem.path);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String entryTitle = null;
                // A #EXTINF line only sets the title for the next entry line, taking the text
                // after its first comma; other # lines and blank lines are skipped, and a cancel
                // ends reading with the entries found so far.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        entryTitle = (comma >= 0 ? line.substring(comma + 1).trim() : null);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Example: the line tracks/a.mp3 in a file at .../lists/p.m3u resolves to
                        // .../lists/tracks/a.mp3, while a line holding an absolute URL stays as it
                        // is.
                        String path = new URL(base, line).toString();
                        // Without a preceding #EXTINF, or with an empty title after its comma, the
                        // entry takes the playlist item's own title.
                        String t = (entryTitle != null && entryTitle.length() > 0) ? entryTitle : playlistItem.title;
                        entries.add(new AudioItem(path, t, playlistItem.description, AudioItem.Type.REMOTE_FILE));
                        // Reset so that one #EXTINF title is never used for two entries.
                        entryTitle = null;
                    }
                }
                reader.close();
            } finally {
                conn.disconnect();
            }
            return entries;
        }

        private static String at(String[] a, int i) {
            // Null when the array is missing or shorter than files.
            return (a != null && i < a.length) ? a[i] : null;
        }
    }

    /**
     * Reads and writes a Playlist as JSON in the app's files. The managers set state to CANCELLED
     * from outside; it is checked between steps and never overwritten.
     */
    public static class PlaylistLoader {
        /**
         * DONE follows each finished step, so its meaning depends on whether read, parse or write
         * was called last.
         */
        public enum State { IDLE, READING, PARSING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read loop and by the
         * item loop in parse.
         */
        public volatile State state = State.IDLE;
        /**
         * Modification time of the file in milliseconds, set by read before the content is read.
         */
        public long lastModified;

        private Playlist playlist;
        /**
         * Raw file content kept by read for parse; parse fails with "nothing read" while it is
         * null.
         */
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file's text and modification time; FileNotFoundException when it is missing. */
        public void read(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without touching text, so a following
            // parse throws InterruptedIOException.
            if (isCancelled())
                return;
            setState(State.READING);
            try {
                File file = context.getFileStreamPath(filename);
                // Thrown inside the try, so the catch below marks FAILED before passing it on.
                if (!file.exists())
                    throw new FileNotFoundException(file.getPath());
                lastModified = file.lastModified();
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel stops reading between buffers; text then holds the part read so
                    // far, and the DONE below has no effect because the state stays CANCELLED.
                    while (!isCancelled() && (n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
            setState(State.DONE);
        }

        /** Turns the text read into a Playlist; IOException when it is not a valid playlist. */
        public Playlist parse(Context context) throws IOException {
            // InterruptedIOException is an IOException, so callers catching IOException also see
            // the cancel; setState in the catch leaves CANCELLED in place.
            if (isCancelled())
                throw new InterruptedIOException("cancelled");
            setState(State.PARSING);
            try {
                if (text == null)
                    throw new IOException("nothing read");
                // Text that is not a JSON object throws JSONException, which is reported as a
                // broken playlist file.
                JSONObject o = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = str(o, "id");
                p.title = str(o, "title");
                p.annotation = str(o, "annotation");
                p.info = str(o, "info");
                p.creator = str(o, "creator");
                p.image = str(o, "image");
                p.location = str(o, "location");
                p.audioFolder = str(o, "audioFolder");
                p.owner = str(o, "owner");
                String s = str(o, "source");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException; a missing source becomes null, and missing
                // modes keep SEQUENTIAL and OFF.
                p.source = (s != null ? PlaylistSource.valueOf(s) : null);
                s = str(o, "playlistMode");
                if (s != null)
                    p.playlistMode = PlaylistMode.valueOf(s);
                s = str(o, "repeatMode");
                if (s != null)
                    p.repeatMode = RepeatMode.valueOf(s);
                // A file with no items array fails with JSONException.
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    if (isCancelled())
                        throw new InterruptedIOException("cancelled");
                    JSONObject io = a.getJSONObject(i);
                    String type = str(io, "type");
                    AudioItem item = new AudioItem(str(io, "path"), str(io, "title"), str(io, "description"),
                            type != null ? AudioItem.Type.valueOf(type) : AudioItem.Type.ASSET);
                    item.metaTitle = str(io, "metaTitle");
                    item.album = str(io, "album");
                    item.artist = str(io, "artist");
                    item.year = str(io, "year");
                    p.items.add(item);
                }
                setState(State.DONE);
                // Kept so that a later write on this loader saves the parsed playlist.
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.FAILED);
                throw new IOException("broken playlist file", e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** Writes the playlist given to the constructor to the app's private files. */
        public void write(Context context, String filename) throws IOException {
            // Unlike read and parse, write does not check for a cancel first and runs to the end.
            setState(State.WRITING);
            try {
                if (playlist == null)
                    throw new IOException("no playlist");
                JSONObject o = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and str reads them back as null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("annotation", playlist.annotation);
                o.put("info", playlist.info);
                o.put("creator", playlist.creator);
                o.put("image", playlist.image);
                o.put("location", playlist.location);
                o.put("audioFolder", playlist.audioFolder);
                o.put("owner", playlist.owner);
                o.put("source", name(playlist.source));
                o.put("playlistMode", name(playlist.playlistMode));
                o.put("repeatMode", name(playlist.repeatMode));
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject io = new JSONObject();
                    io.put("path", item.path);
                    io.put("title", item.title);
                    io.put("description", item.description);
                    io.put("type", name(item.type));
                    io.put("metaTitle", item.metaTitle);
                    io.put("album", item.album);
                    io.put("artist", item.artist);
                    io.put("year", item.year);
                    a.put(io);
                }
                o.put("items", a);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as one UTF-8 block, the same charset that read decodes with.
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isParsing() {
            return state == State.PARSING;
        }

        // A cancel set from outside stays.
        private void setState(State s) {
            // Once CANCELLED, read, parse and write can no longer change the state, so callers
            // test isCancelled rather than wait for DONE or FAILED.
            if (state != State.CANCELLED)
                state = s;
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for both a missing key and a JSON null, so either gives null instead
            // of the empty string optString returns for a missing key.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static String name(Enum<?> e) {
            // A null enum gives null, which put then leaves out of the file.
            return e != null ? e.name() : null;
        }
    }
}
