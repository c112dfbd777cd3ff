package com.zennonix.olamide;

/**
 * Sends stream metadata for one item to the outer activity.
 */
final class Audio334366$16 implements StreamInfoTask.Listener {
    final Audio334366 outer;

    final AudioItem item;

    Audio334366$16(Audio334366 paramAudio334366, AudioItem paramAudioItem) {
        this.outer = paramAudio334366;
        this.item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamMetadata paramStreamMetaData) {
        this.outer.showTrackInfo(this.item, paramStreamMetaData);
    }

    @Override
    public final void onStreamError(String paramString, int paramInt) {
        switch (paramInt) {
            // Only codes -1 and -3 keep the error text in lastBadHtml. Every other code is
            // ignored.
            case -1:
            case -3:
                this.outer.lastBadHtml = paramString;
                break;
            case -2:
            case -4:
            default:
                break;
        }
    }
}
