package com.dalvito.daddyyankeenewsongs;

/**
 * Callback that fills the info dialog from the fetched track info. A null result still opens the
 * dialog, with title and description only.
 */
final class Audio253226TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio253226 owner;
	final AudioItem audioItem;
	
	Audio253226TrackInfoReceiver(Audio253226 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// The getting-info dialog is dismissed and the pending request cleared before the info
		// dialog opens, so the two never show together.
		owner.removeDialog(Audio253226.DIALOG_GETTING_TRACK_INFO);
		owner.clearPendingTrackInfo();
		
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blank here, since this path has no stream data.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// The pending task is cleared only after the fields are filled, just before the info
		// dialog opens.
		owner.clearPendingTask();
		owner.showDialog(Audio253226.DIALOG_TRACK_INFO);
	}
	
}
