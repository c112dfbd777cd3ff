package com.zennonix.olamide;

final class Audio334415$17 implements TrackInfoListener {
	final Audio334366 owner;

	final AudioItem item;

	Audio334415$17(Audio334366 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideBufferingActivity();
		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blanked so no values
		// from an earlier track remain.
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
		// All fields are set above before the dialog is shown, so it reads the new values.
		owner.showDialog(2);
	}
}
