/*
 * Runs SetRingtoneService on its own for assets and remote files and checks its single local
 * broadcast. A RINGTONE_SET broadcast must come with a copy in the public directory, a media-store
 * row and the default sound URI; an ERROR broadcast must leave nothing set. LegacyMediaProvider
 * takes the "media" authority and keeps every inserted row, so assertSet can read the values back
 * by the id in the returned URI. run builds the start intent from the PREFIX extras, starts the
 * service, then sleeps and idles the main looper until a broadcast arrives.
 */
package com.zennonix.olamide;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.zennonix.olamide.SetRingtoneService.";
    /**
     * The asset's source file in the project tree; each copy must have its length.
     */
    private static final File CHIME = new File("src/main/assets/audio/chime.wav");

    /**
     * Robolectric's own media provider is the scoped-storage one (API 29+), which refuses the _data
     * column; the app targets API 28, where the media store takes it. This one keeps the rows.
     */
    public static class LegacyMediaProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, so a row's index is its id minus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Storing a copy keeps the row unchanged if the caller alters its ContentValues later.
            rows.add(new ContentValues(values));
            // The id is the new row count, so the first insert gets id 1 and maps back to index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type comes from the stored row; an id with no row makes rows.get throw.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private LegacyMediaProvider mediaStore;
    /**
     * Collects every broadcast matching the filter, in the order received.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(LegacyMediaProvider.class, "media");
        // One receiver takes both result actions, so run sees a success or an error the same way.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the service as startService would and waits for its one broadcast. */
    private Intent run(AudioItem item, String folder, int type) throws InterruptedException {
        // Earlier broadcasts are cleared so the count check sees only this run's answer.
        received.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so
        // broadcasts posted to it are delivered.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Exactly one broadcast is expected, and it must carry back the requested type.
        assertEquals(1, received.size());
        assertEquals(type, received.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        return received.get(0);
    }

    private void assertSet(Intent answer, int type, File file) {
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        // The copy's length must match the source's length.
        assertEquals(CHIME.length(), file.length());
        // The URI in the answer must be both the default for the type and the id of a media-store
        // row.
        Uri uri = Uri.parse(answer.getStringExtra(PREFIX + "RINGTONE_URI"));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The media store row names the copy and flags only this sound type.
        ContentValues values = mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the requested flag may be true; for TYPE_ALARM, IS_ALARM is true and the ringtone
        // and notification flags are false.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION,
                values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    private static File shared(String dir, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(dir), name);
    }

    @Test
    public void assetWithoutAudioFolderBecomesTheNotificationSound() throws Exception {
        // The asset path already includes audio/, so the folder extra is empty; the copy is named
        // chime.wav in the Notifications directory.
        Intent answer = run(new AudioItem("audio/chime.wav", "Chime", null, AudioItem.Type.ASSET), "",
                RingtoneManager.TYPE_NOTIFICATION);
        assertSet(answer, RingtoneManager.TYPE_NOTIFICATION, shared(Environment.DIRECTORY_NOTIFICATIONS, "chime.wav"));
        // The stored title is the item's title, not the file name.
        assertEquals("Chime", mediaStore.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void missingAssetEndsInError() throws Exception {
        Intent answer = run(new AudioItem("nothing.wav", "None", null, AudioItem.Type.ASSET), "audio",
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        // The error message names the missing asset, and neither a copied file nor a default
        // ringtone is left behind.
        assertTrue(answer.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("nothing.wav"));
        assertFalse(shared(Environment.DIRECTORY_RINGTONES, "nothing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteFileIsDownloadedAndHttpErrorEndsInError() throws Exception {
        final byte[] body = Files.readAllBytes(CHIME.toPath());
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/bell.wav", exchange -> {
            // The declared length equals the body size, so the client reads the whole file.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Intent answer = run(new AudioItem(base + "/sounds/bell.wav", "Bell", null, AudioItem.Type.REMOTE_FILE),
                    "audio", RingtoneManager.TYPE_ALARM);
            assertSet(answer, RingtoneManager.TYPE_ALARM, shared(Environment.DIRECTORY_ALARMS, "bell.wav"));

            // No context is registered for /gone.wav, so the server answers 404 and the service
            // must report ERROR with no file left.
            answer = run(new AudioItem(base + "/gone.wav", "Gone", null, AudioItem.Type.REMOTE_FILE),
                    "audio", RingtoneManager.TYPE_ALARM);
            assertEquals(PREFIX + "ERROR", answer.getAction());
            assertFalse(shared(Environment.DIRECTORY_ALARMS, "gone.wav").exists());
        } finally {
            // The server is stopped even when an assertion fails, freeing its port.
            server.stop(0);
        }
    }
}
