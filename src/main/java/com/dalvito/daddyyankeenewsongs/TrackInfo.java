package com.dalvito.daddyyankeenewsongs;

/**
 * What a track-info task found: a live stream's status line (status, listener figures, bitrate
 * and its current song as the summary) or a file's tags (artist, album, year, and its title tag
 * as the summary). empty() is the one "nothing found" value, compared by identity.
 */
class TrackInfo
{
	/**
	 * One shared instance, so setting its fields would change every empty result. Results are
	 * tested against it with ==.
	 */
	private static final TrackInfo EMPTY = new TrackInfo();

	/** 0 when the stream is offline. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String artist = "";
	String album = "";
	String year = "";
	String summary = "";

	static TrackInfo empty()
	{
		return EMPTY;
	}

	String getSummary()
	{
		// A null summary reads as "".
		return (summary != null) ? summary : "";
	}
}
