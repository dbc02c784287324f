package com.dalvito.daddyyankeenewsongs;

/**
 * Listener for fetched track data; data goes to showTrackInfo for the captured item.
 */
final class Audio253226StreamInfoListener implements LiveStreamInfoTask.DataListener {
	
	final Audio253226 owner;
	final AudioItem audioItem;
	
	Audio253226StreamInfoListener(Audio253226 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void onDataLoaded(TrackInfo trackInfo) {
		// Uses the item captured when the listener was made, not whichever item is current when
		// data arrives.
		owner.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only a page without a usable status line keeps the stream address as bad; a failed
		// fetch is ignored.
		if (errorCode == LiveStreamInfoTask.ERROR_BAD_STATUS_LINE ||
			errorCode == LiveStreamInfoTask.ERROR_NO_STATUS_LINE) {
			owner.lastBadHtml = streamUri;
		}
	}

}
