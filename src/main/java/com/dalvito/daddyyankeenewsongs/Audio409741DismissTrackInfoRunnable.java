/*
 * Runnable that, when run, removes the activity's dialog 3 and shows a long toast saying track
 * info could not be obtained.
 */
package com.dalvito.daddyyankeenewsongs;

import android.widget.Toast;

	final class Audio409741DismissTrackInfoRunnable implements Runnable {
		final Audio409741 outer;
		Audio409741DismissTrackInfoRunnable(Audio409741 audio409741) {
	        outer = audio409741;
	    }
		
		@Override
		public final void run() {
	        outer.removeDialog(3);
	        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	                .show();
	    }
	}
