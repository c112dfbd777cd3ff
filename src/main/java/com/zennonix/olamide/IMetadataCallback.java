/*
 * Receives a metadata task's result, as stream metadata or an audio item.
 */
package com.zennonix.olamide;

public interface IMetadataCallback {
    void onPostExecute(StreamMetadata result);

    void onPostExecute(AudioItem result);
}
