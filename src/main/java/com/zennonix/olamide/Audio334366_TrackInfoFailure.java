/*
 * Runnable that dismisses the track-information progress dialog on the activity and shows a long
 * toast saying track info is unavailable.
 */
package com.zennonix.olamide;

import android.widget.Toast;

final class Audio334366_TrackInfoFailure implements Runnable {
	final Audio334366 outer;

	Audio334366_TrackInfoFailure(Audio334366 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		Toast.makeText(
			this.outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
			.show();
	}
}
