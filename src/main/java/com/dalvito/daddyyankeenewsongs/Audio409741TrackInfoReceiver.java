/*
 * Receives track info for one item and shows it: removes dialog 3, takes title and description
 * from the item and artist, album and year from the received info, clears the pending task and
 * opens dialog 2.
 */
package com.dalvito.daddyyankeenewsongs;

	final class Audio409741TrackInfoReceiver implements TrackInfoCallback {
		final Audio409741 outer;
		final AudioItem item;
		Audio409741TrackInfoReceiver(Audio409741 audio409741, AudioItem audioitem) {
	        outer = audio409741;
	        item = audioitem;
	    }
		
		@Override
		public final void onTrackInfoReceived(TrackInfo trackinfo) {
	        outer.removeDialog(3);
	        outer.clearPendingTrackInfo();
	        outer.trackInfoTitle = item.title;
	        if (trackinfo != null) {
	        	outer.trackInfoArtist = trackinfo.artist;
	        	outer.trackInfoAlbum = trackinfo.album;
	        	outer.trackInfoYear = trackinfo.year;
	        } else {
	        	outer.trackInfoArtist = "";
	        	outer.trackInfoAlbum = "";
	        	outer.trackInfoYear = "";
	        }
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        outer.resetTrackInfoScroll();
	        outer.showingTrackInfo = true;
	        outer.clearPendingTask();
	        outer.showDialog(2);
	    }
	}
