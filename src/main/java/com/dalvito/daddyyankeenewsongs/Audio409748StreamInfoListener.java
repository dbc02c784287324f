package com.dalvito.daddyyankeenewsongs;

/**
 * Passes loaded data to showTrackInfo for the item captured at construction. Errors only ever set
 * lastBadHtml.
 */
final class Audio409748StreamInfoListener implements LiveStreamInfoTask.DataListener {
    final Audio409748 owner;
    final AudioItem item;
    
    Audio409748StreamInfoListener(Audio409748 audio409748, AudioItem item) {
        this.owner = audio409748;
        this.item = item;
    }
    
    @Override
    public final void onDataLoaded(TrackInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }
    
    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only a missing or bad status line marks the address as bad. Every other error is ignored.
        if (errorCode != LiveStreamInfoTask.ERROR_BAD_STATUS_LINE && errorCode != LiveStreamInfoTask.ERROR_NO_STATUS_LINE) {
            return;
        }
        this.owner.lastBadHtml = streamUri;
    }
}
