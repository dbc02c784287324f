package com.dalvito.daddyyankeenewsongs;

/**
 * Listener for fetched track data; data goes to showTrackInfo for the captured item.
 */
final class Audio253226StreamInfoListener implements LiveStreamInfoTask.DataListener {
	
	final Audio253226 this$0;
	final AudioItem audioItem;
	
	Audio253226StreamInfoListener(Audio253226 self, AudioItem item) {
		this.this$0 = self;
		this.audioItem = item;
	}

	@Override
	public final void onDataLoaded(TrackInfo ldata) {
		this$0.showTrackInfo(audioItem, ldata);
	}

	@Override
	public final void onError(String html, int subtype) {
		// Only subtypes -3 and -1 keep the returned HTML; other errors are ignored.
		if (subtype == -3 ||
			subtype == -1) {
			this$0.lastBadHtml = html;
		}
	}

}
