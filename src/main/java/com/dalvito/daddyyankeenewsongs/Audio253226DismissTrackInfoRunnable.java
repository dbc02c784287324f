package com.dalvito.daddyyankeenewsongs;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. The info dialog does not open.
 */
final class Audio253226DismissTrackInfoRunnable implements Runnable {
	final Audio253226 this$0;
	
	Audio253226DismissTrackInfoRunnable(Audio253226 self) {
		this.this$0 = self;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
