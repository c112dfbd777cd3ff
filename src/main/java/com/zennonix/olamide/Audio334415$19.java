package com.zennonix.olamide;

import android.widget.Toast;

final class Audio334415$19 implements Runnable {
	final Audio334366 owner;

	Audio334415$19(Audio334366 a) {
		owner = a;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, so the failure toast is not hidden behind it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
