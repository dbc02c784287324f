/*
 * Reads a bundled track's tags in the background: it points a MediaMetadataRetriever at the asset
 * descriptor's byte range and lets FileInfoTask read the tags, giving an empty TrackInfo on a
 * runtime error.
 */
package com.dalvito.daddyyankeenewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled track's tags (title, artist, album, year) from its asset descriptor.
 */
class AssetInfoTask extends PlaybackTask<AssetFileDescriptor>
{
	AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return FileInfoTask.readTags(retriever);
		} catch (RuntimeException e)
		{
			return TrackInfo.empty();
		} finally
		{
			// On every path the retriever is released and the descriptor closed; an error while
			// closing is ignored.
			FileInfoTask.release(retriever);
			try
			{
				descriptor.close();
			} catch (IOException ignored)
			{
			}
		}
	}
}
