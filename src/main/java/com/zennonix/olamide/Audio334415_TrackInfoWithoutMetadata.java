/*
 * Shows the track-info dialog from the AudioItem alone: artist, album, year and shoutcast stay
 * empty, unlike the TrackInfo listener's result.
 */
package com.zennonix.olamide;

final class Audio334415_TrackInfoWithoutMetadata implements Runnable {
	final Audio334366 owner;

	final AudioItem item;

	Audio334415_TrackInfoWithoutMetadata(Audio334366 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		owner.hideBufferingActivity();
		// The pause button is updated here, before the fields, while the listener updates it after
		// setting showingTrackInfo.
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
