package com.zennonix.olamide;

final class Audio334366$17 implements TrackInfoListener {
	final Audio334366 outer;

	final AudioItem item;

	Audio334366$17(Audio334366 paramAudio334366, AudioItem paramAudioItem) {
		this.outer = paramAudio334366;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are set to empty strings rather than null.
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackFields();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackDialog();
		this.outer.showDialog(2);
	}
}
