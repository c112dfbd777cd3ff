/*
 * Reads the tags of a remote audio file with MediaMetadataRetriever inside a MetadataTask. The
 * result is a REMOTE_FILE AudioItem keyed by the URL, or the empty item on any failure, and it is
 * handed to the callback in onPostExecute.
 */
package com.zennonix.olamide;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL; AudioItem.emptyItem() when they cannot be read.
 */
public class RemoteMetadataTask extends MetadataTask<String, AudioItem> {

    public RemoteMetadataTask(IMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map makes this the network form of setDataSource. A malformed URL or an
            // unreachable host throws a RuntimeException, which turns into the empty item below.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever, new AudioItem(urls[0], null, null, AudioItem.Type.REMOTE_FILE));
        } catch (RuntimeException e) {
            return AudioItem.emptyItem();
        } finally {
            // The retriever goes to release on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        callback.onPostExecute(result);
    }
}
