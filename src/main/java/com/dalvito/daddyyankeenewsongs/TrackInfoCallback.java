package com.dalvito.daddyyankeenewsongs;

/**
 * Receives a track-info task's result on the main thread; TrackInfo.empty() when nothing was found.
 */
interface TrackInfoCallback
{
	/**
	 * Runs on the main thread, so views can be updated directly.
	 */
	void onTrackInfoReceived(TrackInfo info);
}
