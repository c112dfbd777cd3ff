/*
 * Passes StreamInfoTask callbacks to one Audio334366 for the AudioItem bound at construction;
 * metadata goes to showTrackInfo with that item.
 */
package com.zennonix.olamide;

final class Audio334415_StreamInfoListener implements StreamInfoTask.Listener {
	final Audio334366 owner;

	final AudioItem item;

	Audio334415_StreamInfoListener(Audio334366 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStreamError(String html, int res) {
		// Only the error codes -3 and -1 keep the returned text.
		switch (res) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
			// Any other code leaves the owner's lastBadHtml unchanged.
			default:
				break;
		}
	}
}
