/*
 * Shows an AudioItem with only its title and description: closes dialog 3, clears the owner's
 * pending track info and task, blanks artist, album, year and shoutcast, resets the scroll, marks
 * the info as showing and opens dialog 2.
 */
package com.dalvito.daddyyankeenewsongs;

final class Audio409748TrackInfoErrorRunnable implements Runnable {
    final Audio409748 owner;
    final AudioItem item;
    
    Audio409748TrackInfoErrorRunnable(Audio409748 audio409748, AudioItem item) {
        this.owner = audio409748;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.clearPendingTask();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
