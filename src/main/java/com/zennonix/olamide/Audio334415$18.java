package com.zennonix.olamide;

final class Audio334415$18 implements Runnable {
	final Audio334366 owner;

	final AudioItem item;

	Audio334415$18(Audio334366 a, AudioItem audioItem) {
		owner = a;
		item = audioItem;
	}

	/**
	 * This is the same as the null-info case of the track info callback: only the title and
	 * description come from the item.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideBufferingActivity();
		owner.setPauseButtonImage();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.removeTrackInfoDialog();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
