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
	        // Uses the item captured at construction, so a later change of item does not redirect
	        // the result.
	        outer.showTrackInfo(item, info);
	    }
		
		@Override
		public final void onError(String streamUri, int code) {
	        // Only a page without a usable status line keeps the stream address in lastBadHtml; any
	        // other failure is dropped silently.
	        if (code == LiveStreamInfoTask.ERROR_BAD_STATUS_LINE || code == LiveStreamInfoTask.ERROR_NO_STATUS_LINE) {
	        	outer.lastBadHtml = streamUri;
	        }
	    }
	}
