package com.dalvito.daddyyankeenewsongs;

import android.widget.Toast;

/**
 * Failure path: closes the getting-info dialog and shows a long toast. The info dialog does not open.
 */
final class Audio253226DismissTrackInfoRunnable implements Runnable {
	final Audio253226 owner;
	
	Audio253226DismissTrackInfoRunnable(Audio253226 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only the dialog and the toast. Pending track info and task are left as they are.
		owner.removeDialog(Audio253226.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
