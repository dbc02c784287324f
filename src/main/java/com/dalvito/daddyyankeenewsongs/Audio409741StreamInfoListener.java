package com.dalvito.daddyyankeenewsongs;

	/**
	 * Shows the stream info once loaded; on failure the reason is kept, not shown.
	 */
	final class Audio409741StreamInfoListener implements LiveStreamInfoTask.DataListener {
		final Audio409741 outer;
		final AudioItem item;
		Audio409741StreamInfoListener(Audio409741 audio409741, AudioItem audioitem) {
	        outer = audio409741;
	        item = audioitem;
	    }
		
		@Override
		public final void onDataLoaded(TrackInfo info) {
	        outer.showTrackInfo(item, info);
	    }
		
		@Override
		public final void onError(String s, int i) {
	        // Only codes -3 and -1 keep the returned text in lastBadHtml; any other failure is
	        // dropped silently.
	        if (i == -3 || i == -1) {
	        	outer.lastBadHtml = s;
	        }
	    }
	}
