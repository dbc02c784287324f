/*
 * Reads a track's title, artist, album and year off the main thread with a MediaMetadataRetriever
 * and hands them, as a TrackInfo, to the callback through PlaybackTask. A runtime failure while
 * opening or reading the source gives TrackInfo.empty(), and the retriever is released in either
 * case.
 */
package com.dalvito.daddyyankeenewsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of a track given by file path or web address.
 */
class FileInfoTask extends PlaybackTask<String>
{
	FileInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String uri = uris[0];
			// Web addresses go through the overload that takes a header map, here an empty one;
			// anything else is treated as a local file path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return readTags(retriever);
		} catch (RuntimeException e)
		{
			return TrackInfo.empty();
		} finally
		{
			release(retriever);
		}
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.summary = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// Absent tags become empty strings, so the TrackInfo fields filled by readTags are never
		// null.
		return (value != null) ? value : "";
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// Failures while releasing are swallowed because release runs in doInBackground's
			// finally block, where a thrown exception would replace the result being returned.
			retriever.release();
		} catch (IOException | RuntimeException ignored)
		{
		}
	}
}
