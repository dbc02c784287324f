/*
 * Shows the fetched TrackInfo for an AudioItem on the Audio409748 owner: closes dialog 3, clears
 * the pending track info, takes the title and description from the item and the artist, album and
 * year from the TrackInfo, or blanks them when it is null, clears the shoutcast text, resets the
 * scroll, clears the pending task and opens dialog 2.
 */
package com.dalvito.daddyyankeenewsongs;

final class Audio409748TrackInfoReceiver implements TrackInfoCallback {
    final Audio409748 owner;
    final AudioItem item;
    
    Audio409748TrackInfoReceiver(Audio409748 audio409748, AudioItem item) {
        this.owner = audio409748;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoShowing = true;
        this.owner.clearPendingTask();
        this.owner.showDialog(2);
    }
}
