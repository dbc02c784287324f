package com.dalvito.daddyyankeenewsongs;

/**
 * Fallback that opens the info dialog with only the item's own title and description, with every
 * fetched field blank.
 */
final class Audio253226TrackInfoErrorRunnable implements Runnable {
	
	final Audio253226 owner;
	final AudioItem audioItem;
	
	Audio253226TrackInfoErrorRunnable(Audio253226 owner, AudioItem item) {
		this.owner = owner;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		// Same teardown as the info callback, so either path leaves the getting-info dialog closed
		// and nothing pending.
		owner.removeDialog(Audio253226.DIALOG_GETTING_TRACK_INFO);
		owner.clearPendingTrackInfo();
		owner.clearPendingTask();
		
		// Title and description come from the item, so the dialog has content even when nothing
		// was fetched.
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.resetTrackInfoScroll();
		// Set before showDialog, as the receiver does.
		owner.showingTrackInfo = true;
		owner.showDialog(Audio253226.DIALOG_TRACK_INFO);
	}
	
}
