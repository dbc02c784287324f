/*
 * onHandleIntent reads the item, asset folder and sound type from the intent, and open turns the
 * item into an input stream. store then copies that stream into shared storage and returns its
 * media store uri, and only a non-null uri becomes the default sound. Each handled intent ends
 * with one local broadcast, success or failure, so a listener learns the outcome.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (a bundled asset,
 * a local file or a web file) to the shared Ringtones, Notifications or Alarms folder, registered
 * with the media store, makes it the default sound of that type and broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Keys of the extras onHandleIntent reads: the item, an optional asset folder and a
	 * RingtoneManager type.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * One of these two is broadcast at the end of each handled intent, even a null one.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A missing type reads as 0, which matches no sound type, so store throws and ERROR is
		// sent.
		AudioItem item = (intent != null) ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		int type = (intent != null) ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
		boolean set = false;
		if ((item != null) && (item.uri != null))
		{
			// The input is closed after store returns or throws; the folder only matters for
			// assets.
			try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)))
			{
				// A null uri means the media store refused the row, so no default is set.
				Uri soundUri = store(in, item, type);
				if (soundUri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
					set = true;
				}
			} catch (IOException | RuntimeException e)
			{
				e.printStackTrace();
			}
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// For an asset with folder "Audio253226" and uri "tone.wav" the path opened is
		// "Audio253226/tone.wav".
		if (item.isAsset())
			return getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri);
		if (item.isStream())
			return new URL(item.uri).openStream();
		String path = item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
		return new FileInputStream(path);
	}

	/** Copies the sound into the shared folder of its type and registers it; returns its media uri. */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException
	{
		String directoryName;
		// Only the three RingtoneManager types are accepted; the type also picks the shared
		// folder.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directoryName = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directoryName = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directoryName = Environment.DIRECTORY_ALARMS;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null)
			name = "sound";
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && !item.title.isEmpty()) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
		// Marks exactly one of the three sound kinds and never music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// From Q on, the row is inserted first to get a uri, then the bytes are written through
		// it; if the insert fails, nothing is copied and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// Shared storage takes the file through the media store
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (soundUri != null)
			{
				try (OutputStream out = getContentResolver().openOutputStream(soundUri))
				{
					copy(in, out);
				}
			}
			return soundUri;
		}

		// Before Q, the file is written first and its absolute path registered afterwards; a file
		// of the same name is overwritten.
		File directory = Environment.getExternalStoragePublicDirectory(directoryName);
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot create " + directory);
		File copy = new File(directory, name);
		try (OutputStream out = new FileOutputStream(copy))
		{
			copy(in, out);
		}
		values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
		// getContentUriForPath picks the internal or external audio table from the copy's path.
		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
	}

	/**
	 * Moves 8 KB at a time until end of stream; both streams stay open for their callers to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}
}
