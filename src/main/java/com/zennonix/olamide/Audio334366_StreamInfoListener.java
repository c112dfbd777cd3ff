package com.zennonix.olamide;

/**
 * Sends stream metadata for one item to the outer activity.
 */
final class Audio334366_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio334366 outer;

    final AudioItem item;

    Audio334366_StreamInfoListener(Audio334366 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onStreamError(String html, int code) {
        switch (code) {
            // Only codes -1 and -3 keep the error text in lastBadHtml. Every other code is
            // ignored.
            case -1:
            case -3:
                this.outer.lastBadHtml = html;
                break;
            case -2:
            case -4:
            default:
                break;
        }
    }
}
