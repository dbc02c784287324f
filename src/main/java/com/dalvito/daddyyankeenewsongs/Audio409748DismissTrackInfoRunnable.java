/*
 * Removes dialog 3 from its Audio409748 owner and shows a long toast saying the track info could
 * not be obtained.
 */
package com.dalvito.daddyyankeenewsongs;

import android.widget.Toast;

final class Audio409748DismissTrackInfoRunnable implements Runnable {
    final Audio409748 owner;
    
    Audio409748DismissTrackInfoRunnable(Audio409748 audio409748) {
        this.owner = audio409748;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
