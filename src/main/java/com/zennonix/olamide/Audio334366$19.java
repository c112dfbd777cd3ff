package com.zennonix.olamide;

import android.widget.Toast;

final class Audio334366$19 implements Runnable {
	final Audio334366 outer;

	Audio334366$19(Audio334366 paramAudio334366) {
		this.outer = paramAudio334366;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(
			this.outer,
			R.string.unable_to_get_track_info,
			1)
			.show();
	}
}
