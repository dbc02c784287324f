/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file, an
 * EXPAND intent builds a larger playlist from the current one plus four string-array resources and
 * can chain into a save, and a SAVE intent writes the current playlist to a file. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. Results go out as local
 * broadcasts, and a loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE intents read. A CANCEL intent is caught in onStartCommand on the calling thread and flags
 * the running loader or expander.
 */
package com.dalvito.daddyyankeenewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273850_PlaylistManager extends IntentService
{

	/**
	 * Every ACTION_ constant below begins with this prefix, and getActionPrefix hands it out so
	 * receivers can match on it; the EXTRA_ keys use a different prefix.
	 */
	private static final String ACTION_PREFIX = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.";
	private static final String ACTION_LOAD = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.action.CANCEL";
	/**
	 * Outgoing broadcast actions, sent through LocalBroadcastManager so only receivers in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private SharedPreferences file that holds the status under the key SP_STATUS.
	 */
	private static final String NAME_PLAYLISTS = "com.dalvito.daddyyankeenewsongs.Audio273850.PlaylistManager";
	private static final String SP_STATUS = "STATUS";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86400000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// fields
	private static Playlist currentPlaylist = null;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; cancelling goes through these references.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read its
	 * name, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a CANCEL intent in onStartCommand and never reset, so it holds for the
	 * rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio273850_PlaylistManager()
	{
		super("Audio273850_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio273850_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the loaded playlist or null. Null comes back when the file is stale, missing or
	 * unreadable, when the loader is still busy, or when it was cancelled; every case except plain
	 * cancellation also stores a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			PlaylistStatus newStatus;
			try
			{
				// Taken before load, so age is measured from the start of this call rather than
				// from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isBusy())
				{
					// Example: with maxAgeMillis 86400000, a file stamped two days ago gives age
					// 172800000, over the limit, so STALE; a timestamp in the future gives a
					// negative age and is STALE too.
					long age = now - loader.timestamp;
					// a positive maxAgeMillis rejects files that are too old
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it as
					// current and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.isBusy())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
	 * text that is not a constant name, which setStatus avoids by always writing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				NAME_PLAYLISTS, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SP_STATUS))
		{
			result = PlaylistStatus.valueOf(sharedPrefs.getString(SP_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast; an IOException from save ends the same way after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a receiver that calls getStatus after a later broadcast sees
	 * this value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(NAME_PLAYLISTS,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(SP_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist ID extras are added only when non-null; the status extra is
	 * whatever the field holds at call time.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any context without
	 * a reference to the service.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING
				|| state == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish: the loader is marked cancelled only when the
		// status is not SAVING, while the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// onHandleIntent handles one queued intent at a time on the worker thread, so LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a loaded playlist, and a cancelled loader or expander
					// is reported as cancelled, not as an error.
					if (cancelled
							|| (loader != null && loader.isCancelled() || (expander != null && expander
									.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getCurrentPlaylist sees this playlist.
							Audio273850_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager
									.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager
								.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last load or expand; when there is none
				// it fails at once.
				Playlist source = currentPlaylist;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist result = null;
				String playlistID = source.id;
				// Each array ID reads 0 when absent, and 0 is not a valid resource ID, so
				// getStringArray throws Resources.NotFoundException; callers must send all four.
				int filesResID = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test: with the flag set it reaches savePlaylist,
				// which then reports ERROR_SAVING.
				boolean continueToSave = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				// A CANCEL that arrived before expansion began stops here, before any resources
				// are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(source.id,
								source.name);
						if (expander != null)
						{
							String[] filenames = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res
									.getStringArray(descriptionsResID);
							String[] trackTypes = res
									.getStringArray(trackTypesResID);
							// The expanded playlist keeps the source's directory, filter,
							// extension and options.
							expander.directory = source.directory;
							expander.filter = source.filter;
							expander.extension = source.extension;
							expander.options = source.options;
							result = expander.expand(filenames, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even when build returned a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (result != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the expanded result, which also becomes the current
					// playlist below.
					AudioService.onPlaylistExpanded(result);
					if (result != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio273850_PlaylistManager.setCurrentPlaylist(result);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager
								.sendBroadcast(broadcast);
					}
					if (continueToSave)
					{
						// The save runs after the expanded broadcast on the same worker thread,
						// and its SAVED or ERROR_SAVING status replaces EXPANDED.
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input; with no current playlist it ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still working on an earlier intent; the cancel intent is still handed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then checks the loader and expander
				// once more.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
