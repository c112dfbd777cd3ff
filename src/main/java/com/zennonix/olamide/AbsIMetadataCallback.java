package com.zennonix.olamide;

/**
 * Callback for one item; subclasses override the result they expect.
 */
public abstract class AbsIMetadataCallback implements IMetadataCallback {
    protected final AudioItem audioItem;

    public AbsIMetadataCallback(AudioItem audioItem) {
        this.audioItem = audioItem;
    }

    @Override
    public void onPostExecute(StreamMetadata result) {
    }

    @Override
    public void onPostExecute(AudioItem result) {
    }
}
