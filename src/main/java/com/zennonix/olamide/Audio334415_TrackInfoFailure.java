package com.zennonix.olamide;

import android.widget.Toast;

final class Audio334415_TrackInfoFailure implements Runnable {
	final Audio334366 owner;

	Audio334415_TrackInfoFailure(Audio334366 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// The progress dialog is dismissed first, so the failure toast is not hidden behind it.
		owner.removeDialog(Audio334366.STATE_GETTING_TRACK_INFORMATION);
		Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
