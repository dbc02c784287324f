package com.dalvito.daddyyankeenewsongs;

/**
 * Callback that fills the info dialog from the fetched track info. A null result still opens the
 * dialog, with title and description only.
 */
final class Audio253226TrackInfoReceiver implements TrackInfoCallback {
	
	final Audio253226 this$0;
	final AudioItem audioItem;
	
	Audio253226TrackInfoReceiver(Audio253226 self, AudioItem item) {
		this.this$0 = self;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		// Dialog 3 is dismissed and the pending request cleared before dialog 2 opens, so the two
		// never show together.
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		
		this$0.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		
		this$0.updateTrackInfoLabels();
		this$0.showingTrackInfo = true;
		this$0.hideTrackInfoPanel();
		this$0.showDialog(2);
	}
	
}
