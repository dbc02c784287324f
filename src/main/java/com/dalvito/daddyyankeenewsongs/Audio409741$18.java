package com.dalvito.daddyyankeenewsongs;

	/**
	 * Fallback that shows only the item's own title and description, with the other fields blank.
	 */
	final class Audio409741$18 implements Runnable {
		final Audio409741 outer;
		final AudioItem item;
		Audio409741$18(Audio409741 audio409741, AudioItem audioitem) {
	        outer = audio409741;
	        item = audioitem;
	    }
		
		@Override
		public final void run() {
	        outer.removeDialog(3);
	        Audio409741.resetTrackInfo(outer);
	        // Here the dialog is prepared before the fields are set, unlike the callback path that
	        // prepares it after.
	        Audio409741.prepareTrackInfoDialog(outer);
	        outer.trackInfoTitle = item.title;
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	        outer.trackInfoShoutcast = "";
	        outer.trackInfoDescription = item.description;
	        Audio409741.updateTrackInfoViews(outer);
	        outer.showingTrackInfo = true;
	        outer.showDialog(2);
	    }
	}
