/*
 * Callback that fills the activity's track-info fields from an audio item and its looked-up
 * TrackInfo, then replaces the progress dialog with the track dialog. The title and description
 * come from the item. A null TrackInfo leaves artist, album and year empty.
 */
package com.zennonix.olamide;

final class Audio334366_TrackInfoListener implements TrackInfoListener {
	final Audio334366 outer;

	final AudioItem item;

	Audio334366_TrackInfoListener(Audio334366 activity, AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed before dialog 2 is shown with the track details.
		this.outer.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The fields are refreshed and the dialog is prepared before showDialog, so the dialog
		// shows the values just set.
		this.outer.refreshTrackFields();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackDialog();
		this.outer.showDialog(2);
	}
}
