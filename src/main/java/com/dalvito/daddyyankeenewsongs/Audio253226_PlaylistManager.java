/*
 * Runs playlist file work on the IntentService worker thread: loading a saved playlist with an age
 * check, expanding the current playlist from string-array resources, and saving it. Each outcome
 * is published two ways, as a status written to shared preferences, which the static isLoading,
 * isSaving and isExpanding helpers read from any component, and as a local broadcast carrying that
 * status, the file name or the playlist id. The loaded or expanded playlist is held in a static
 * field that later expand and save requests read. Cancel requests bypass the one-at-a-time work
 * queue by acting in onStartCommand on the main thread.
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

public class Audio253226_PlaylistManager extends IntentService {
	
	/**
	 * Preference file and key through which the status is shared; getStatus reads it back by enum
	 * name.
	 */
	private static final String PREF_NAME = "com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every action and broadcast name starts with the string returned by getActionPrefix; the
	 * EXTRA names below use a different prefix.
	 */
	public static final String ACTION_LOAD_PLAYLIST = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_LOAD_OR_EXPAND = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_NOTIFICATION_PLAYLIST_LOADED = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOTIFICATION_PLAYLIST_NOT_LOADED = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_NOTIFICATION_PLAYLIST_SAVED = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_NOTIFICATION_PLAYLIST_EXPANDED =
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_NOTIFICATION_PLAYLIST_ERROR = 
		"com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Only createLoadIntent in this class sets this extra, with 0, which turns the age check in
	 * loadPlaylist off; other load intents fall back to the 24-hour default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 
		24*60*60*1000;	// 24 hours
	
	/**
	 * Static so the playlist survives between intents and service instances; expand and save both
	 * start from it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status set, read by broadcastError and the not-loaded broadcast
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set on the main thread by a cancel and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever file operation ran last, load or save, so a cancel can reach it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Kept in a field for the same reason as loader, so a cancel on the main thread can reach a
	 * running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	
	public Audio253226_PlaylistManager() {
		super("Audio253226_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A save can still follow an expansion when saveAfterExpanding is true.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		// expanding may be followed by an automatic save
		return (stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The field is updated first, then the value is written with commit, which writes before
	 * returning, so another component's getStatus sees it by the time the broadcast that follows
	 * goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads and is fresh; every other outcome returns null with
	 * the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistFile();
		
		if (this.loader != null) {
			try {
				// Taken before loading so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();

				this.loader.load(this,
					filename);
					
				if (this.loader.isCancelled() || this.loader.isAborted()) {
					// loader was cancelled or aborted: an abort is a load error
					if (this.loader.isAborted()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// get age of loaded playlist
				long loadedAge = now - this.loader.timestamp;
				// discard the playlist if it is too old
				if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty name,
	 * before anything is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces any earlier loader so a cancel or onDestroy acts on this save.
		this.loader = new Playlist.PlaylistFile(playlist);
		
		if (this.loader == null) {
			return;
		}
		
		try {
			this.loader.save(this,
					filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_NOTIFICATION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses the status field, so callers set the status before calling; the file name and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_NOTIFICATION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts reach receivers inside this app's process only.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or save still running under another status
		// is marked cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		// IntentService hands intents here one at a time and in arrival order, on its worker
		// thread.
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Cancellation is checked after the load returns, because a cancel can arrive from the
			// main thread while it runs.
			Playlist playlist = loadPlaylist(filename, maxAge);
		
			if (cancelled || 
				(this.loader != null && this.loader.isCancelled()) || 
				(this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_NOTIFICATION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_NOTIFICATION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast is sent, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					setCurrentPlaylist(playlist);
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
			}

		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist p = getCurrentPlaylist();
			
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String id = p.id;
			
			// Each resource id defaults to 0 when the extra is absent.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since an empty string never equals null;
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// build the expanded playlist from the string-array resources
			// passed in the intent
			Playlist expanded = null;
			
			// A cancel that arrived before the expansion started stops it here, and the error
			// broadcast carries the playlist id rather than a file name.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
				
			} else if (p != null) {
				Resources res = getResources();
				
				if (res != null) {
					this.expander = new Playlist.PlaylistExpander(p.id, p.name);
					
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(typesResId);
						// The expanded playlist keeps the current playlist's id, name, title,
						// author, description and image, and takes its tracks from the four string
						// arrays.
						this.expander.title = p.title;
						this.expander.author = p.author;
						this.expander.description = p.description;
						this.expander.imageUrl = p.imageUrl;
						expanded = this.expander.expand(
							files,
							titles,
							descriptions,
							types
						).build();
					}
				}
			}
			
			// A cancel during expand takes priority over any result it returned.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				
			} else {
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					
				} else {					
					setStatus(PlaylistStatus.EXPANDED);
					
					// The audio service is notified first, then the static playlist is replaced
					// and the expanded broadcast is sent.
					AudioService.onPlaylistExpanded(expanded);
					
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOTIFICATION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expanded);
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// The status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING
					// inside savePlaylist.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
			}
			
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// savePlaylist sets the same status again, or ERROR_SAVING when there is no current
			// playlist.
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(getCurrentPlaylist(), filename);

		} else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * A cancel must act here on the main thread. Queued in onHandleIntent, it would only run after
	 * the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
			// The flag covers the gap before a loader or expander exists; each existing one is
			// also stopped directly.
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Asks the service to stop once its queued intents are done; IntentService stops
			// itself only after the queue is empty.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, and reaches the empty cancel branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(Audio253226_PlaylistManager.ACTION_LOAD_PLAYLIST,
				null,
				ctx,
				Audio253226_PlaylistManager.class);
		
		intent.putExtra(Audio253226_PlaylistManager.EXTRA_FILENAME, 
				filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(Audio253226_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		
		return intent;
	}

}
