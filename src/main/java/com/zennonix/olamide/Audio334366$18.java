package com.zennonix.olamide;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field blank.
 */
final class Audio334366$18 implements Runnable {
	final Audio334366 outer;

	final AudioItem item;

	Audio334366$18(Audio334366 paramAudio334366, AudioItem paramAudioItem) {
		this.outer = paramAudio334366;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.prepareTrackDialog();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackFields();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
