package com.dalvito.daddyyankeenewsongs;

/**
 * Fallback that opens the info dialog with only the item's own title and description, with every
 * fetched field blank.
 */
final class Audio253226TrackInfoErrorRunnable implements Runnable {
	
	final Audio253226 this$0;
	final AudioItem audioItem;
	
	Audio253226TrackInfoErrorRunnable(Audio253226 self, AudioItem item) {
		this.this$0 = self;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		// Same teardown as the info callback, so either path leaves dialog 3 closed and nothing
		// pending.
		this$0.removeDialog(3);
		this$0.clearPendingTrackInfo();
		this$0.hideTrackInfoPanel();
		
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		
		this$0.updateTrackInfoLabels();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
