/*
 * Fills the activity's track fields from the item alone, blanking artist, album, year and
 * shoutcast, then refreshes them and opens dialog 2.
 */
package com.zennonix.olamide;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other field blank.
 */
final class Audio334366_TrackInfoWithoutMetadata implements Runnable {
	final Audio334366 outer;

	final AudioItem item;

	Audio334366_TrackInfoWithoutMetadata(Audio334366 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		this.outer.resetTrackInfo();
		// prepareTrackDialog runs here before the fields are set, whereas the track info listener
		// calls it after refreshTrackFields.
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
