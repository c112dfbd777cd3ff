package com.zennonix.olamide;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background metadata read whose result goes to an IMetadataCallback from onPostExecute.
 * A cancelled task calls nothing.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
    protected final IMetadataCallback callback;

    protected MetadataTask(IMetadataCallback callback) {
        this.callback = callback;
    }

    /** Copies title, artist, album and year from a retriever whose data source is set. */
    static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem item) {
        item.metaTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
