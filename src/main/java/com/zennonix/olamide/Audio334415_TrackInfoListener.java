/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result, then opens dialog
 * 2 after removing the loading dialog and buffering indicator.
 */
package com.zennonix.olamide;

final class Audio334415_TrackInfoListener implements TrackInfoListener {
	final Audio334366 owner;

	final AudioItem item;

	Audio334415_TrackInfoListener(Audio334366 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		owner.hideBufferingActivity();
		owner.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year as empty strings while
		// title and description come from the item.
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.removeTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.setPauseButtonImage();
		owner.showDialog(2);
	}
}
