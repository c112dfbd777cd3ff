/*
 * Handles each start intent on the IntentService worker thread. It reads an item, an optional
 * asset folder and a RingtoneManager type from the extras, and streams the audio from assets or
 * HTTP into the public directory for that type. It then inserts a media store row for the copy and
 * sets that row's URI as the system default, reading the setting back to check it. Every step
 * reports failure by throwing, so a single catch turns any problem into the ERROR broadcast. Both
 * replies carry the requested type.
 */
package com.zennonix.olamide;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies one playlist item into shared storage, registers it with the media store and makes it
 * the default ringtone, notification or alarm sound. Started by Audio334366.setAsSound; answers
 * with a RINGTONE_SET or an ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so senders and receivers
     * must build the names the same way.
     */
    private static final String PREFIX = "com.zennonix.olamide.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent the type is -1, and getDirectoryType then throws, so a missing
        // type ends as an ERROR broadcast.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // The reply is built before the work and already carries the requested type, so whichever
        // branch sets the action, the receiver can tell which sound the result is for.
        Intent bi = new Intent();
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            if (item == null || item.path == null)
                throw new IOException("No audio item");
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            String name = item.hasUrl() ? Uri.parse(item.path).getLastPathSegment() : new File(item.path).getName();
            if (name == null || name.isEmpty())
                throw new IOException("No file name in " + item.path);
            // mkdirs runs only when the directory is missing; a false result from it means the
            // directory could not be created.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Unable to create " + dir);
            // A file of the same name already in the directory is overwritten by the copy.
            File file = new File(dir, name);
            // copy closes the stream that open returns, whether the copy succeeds or fails.
            copy(open(item, folder), file);

            // Registration must follow the copy, because the media store row points at the copied
            // file's path.
            Uri uri = register(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // setActualDefaultRingtoneUri ignores some failures silently, so the setting is read back.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                throw new IOException("Default sound not changed to " + uri);

            bi.setAction(PREFIX + "RINGTONE_SET");
            bi.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            bi.setAction(PREFIX + "ERROR");
            // Some exceptions have no message, so the exception's string form is sent instead.
            bi.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Only receivers registered with this app's LocalBroadcastManager get the reply.
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Maps a RingtoneManager type to its public storage directory. Any other value, including the
     * -1 default, throws.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
    }

    /** Bundled files come from the assets (under the folder when one is given), remote ones over HTTP. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root. With folder sounds and path bell.ogg,
            // the asset opened is sounds/bell.ogg.
            return getAssets().open(folder == null || folder.isEmpty() ? item.path : folder + "/" + item.path);
        } else if (item.hasUrl()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.path).openConnection();
            // The timeouts are in milliseconds: 15 s to connect and 30 s between reads. A stalled
            // server therefore throws instead of blocking the worker thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request. Any status other than 200 fails, including 204
            // and 206.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.path);
            }
            return connection.getInputStream();
        }
        // Items that are neither assets nor URLs, such as plain local files, are refused.
        throw new IOException("Not a bundled or remote file: " + item.path);
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            // read may fill only part of the buffer, so exactly n bytes are written each time; -1
            // marks end of stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // A partial copy is not left behind.
            file.delete();
            throw e;
        }
    }

    /** Adds the file to the media store as a sound of the given type. */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // Takes the text after the last dot, lowercased, so tone.MP3 gives mp3. A name with no dot
        // has lastIndexOf -1, so the whole name is used.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && !title.isEmpty() ? title : name);
        // When MimeTypeMap knows no type for the extension, audio/ plus the extension is used
        // instead.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + ext);
        // The type was already checked by getDirectoryType, so exactly one of these three flags is
        // true. IS_MUSIC stays false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A null result means the provider refused the row. Throwing here keeps a null URI from
        // being set as the default.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("Media store refused " + path);
        return uri;
    }

}
