package com.dalvito.daddyyankeenewsongs;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks a screen keeps as pending: each reads its source off
 * the main thread and hands the TrackInfo (or TrackInfo.empty()) to its callback.
 */
abstract class PlaybackTask<Source> extends AsyncTask<Source, Void, TrackInfo>
{
	private final TrackInfoCallback callback;

	PlaybackTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// A null result becomes TrackInfo.empty(). A null callback, as LiveStreamInfoTask passes,
		// skips delivery.
		if (callback != null)
			callback.onTrackInfoReceived((info != null) ? info : TrackInfo.empty());
	}
}
