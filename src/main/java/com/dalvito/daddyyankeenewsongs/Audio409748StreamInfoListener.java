package com.dalvito.daddyyankeenewsongs;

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
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML. Every other error is ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }
}
