/*
 * Extracts tag metadata from a bundled asset with MediaMetadataRetriever and hands the resulting
 * AudioItem to the callback in onPostExecute.
 */
package com.zennonix.olamide;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset; AudioItem.emptyItem() when they cannot be read.
 */
public class AssetMetadataReader extends MetadataTask<AssetFileDescriptor, AudioItem> {

    public AssetMetadataReader(IMetadataCallback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor passed in is used.
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Tags fill a blank ASSET item; a RuntimeException from the retriever yields the
            // shared empty item instead.
            return readTags(retriever, new AudioItem(null, null, null, AudioItem.Type.ASSET));
        } catch (RuntimeException e) {
            return AudioItem.emptyItem();
        } finally {
            // Runs on both paths: the retriever is released and the descriptor closed, with close
            // errors ignored.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem result) {
        callback.onPostExecute(result);
    }
}
