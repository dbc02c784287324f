/*
 * Handles a failed track-info lookup for one item: removes dialog 3, clears the activity's pending
 * info and task, fills the track-info fields from the item's title and description with the others
 * blank, resets scrolling and opens dialog 2.
 */
package com.dalvito.daddyyankeenewsongs;

	final class Audio409741TrackInfoErrorRunnable implements Runnable {
		final Audio409741 outer;
		final AudioItem item;
		Audio409741TrackInfoErrorRunnable(Audio409741 audio409741, AudioItem audioitem) {
	        outer = audio409741;
	        item = audioitem;
	    }
		
		@Override
		public final void run() {
	        outer.removeDialog(3);
	        outer.clearPendingTrackInfo();
	        outer.clearPendingTask();
	        outer.trackInfoTitle = item.title;
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        outer.resetTrackInfoScroll();
	        outer.showingTrackInfo = true;
	        outer.showDialog(2);
	    }
	}
