/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for cached downloads, and mirrors playback in
 * a control bar with a seek bar, times, play/pause buttons and shuffle and repeat indicators. The
 * playlist is either built straight from resource arrays in onCreate or, when expandable, loaded
 * and expanded by Audio253226_PlaylistManager through started-service intents whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * four receivers; onStop saves the playlist, cancels the cache check, unbinds and unregisters.
 * Shuffle and repeat choices live in shared preferences and are pushed into both the activity
 * playlist and the service playlist, while track info, ringtones, sharing and cache actions come
 * from row context menus and managed dialogs.
 */
package com.dalvito.daddyyankeenewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance listens to clicks on the control bar buttons and receives the list adapter's row
 * clicks and row context-menu requests, so all three kinds of input end up in this activity's
 * fields.
 */
public class Audio253226 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 * DIALOG_GETTING_TRACK_INFO shows a spinner while a background task reads the item's info, and
	 * showTrackInfo then removes it and shows DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the menu item id
	 * carries the row position, which is used as the playlist index.
	 */
	private static final int GROUPID_SET_RINGTONE = 1;
	private static final int GROUPID_SET_NOTIFICATION_RINGTONE = 2;
	private static final int GROUPID_SET_ALARM_RINGTONE = 3;
	private static final int GROUPID_SHARE = 4;
	private static final int GROUPID_TRACKINFO = 6;
	private static final int GROUPID_SET_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUPID_SET_DOWNLOAD = 12;
	private static final int GROUPID_SET_CANCEL_DOWNLOAD = 13;
	private static final int GROUPID_SET_PLAY_AND_RESTART_ID = 14;
	private static final int GROUPID_SET_PLAY_ID = 15;
	private static final int GROUPID_SET_PLAY_PAUSE = 16;
	private static final int GROUPID_SET_STOP = 17;
	private static final int GROUPID_SET_REPLAY = 18;
	private static final int GROUPID_SET_DELETE = 19;

	/**
	 * Request codes kept in pendingRequestCode across the permission round trips. The first three
	 * map to sound types in requestStoragePermissionAndSet and onRequestPermissionsResult; 50 is
	 * the write-settings screen opened with startActivityForResult and is told apart in
	 * onActivityResult.
	 */
	private static final int CODE_REQUEST_RINGTONE_PERMISSION = 1;
	private static final int CODE_REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int CODE_REQUEST_ALARM_PERMISSION = 3;
	private static final int CODE_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// Sound types passed to the set ringtone service
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	/**
	 * These values go to SetRingtoneService as the RINGTONE_TYPE extra, and getSoundTypeName
	 * throws IllegalArgumentException for any value other than these three.
	 */
	private static final int SOUND_TYPE_ALARM = 4;

	static private boolean defaultEnabled = true;
	/**
	 * Static, so all instances share it; isParentReachable asks it about the "material" theme.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private int musicControlsColor;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and comparisons with
	 * the no_track string decide whether the title may be overwritten by the service title or
	 * blanked on stop.
	 */
	private String statusText;

	// Audio service variables
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True once the cache connection callback has run; onStart binds the cache service only while
	 * it is false and onStop unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	// Cache background update
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Texts for the track-info dialog are kept in fields so they survive recreation through
	 * onSaveInstanceState and onCreate. A null or empty field hides that section's heading, line
	 * and text in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onSaveInstanceState writes it as GettingTrackInfo, and
	 * when the recreated activity re-prepares the progress dialog, onPrepareDialog starts the
	 * fetch again from it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background task reading info for pendingTrackItem; it is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed, and cleared when the info arrives.
	 */
	PlaybackTask pendingTask;
	/**
	 * Uri compared by isNewHtml: a live item with this uri skips the stream-info task and shows
	 * empty info. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand. It selects the
	 * manager load path in onCreate, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshAnimating records a start request made before the options menu exists, so
	 * onCreateOptionsMenu can honour it; refreshAvailable decides whether the refresh item stays
	 * in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean refreshAvailable;
	/**
	 * True while the track-info dialog is meant to be visible; the OK button and cancel clear it,
	 * and onPrepareDialog only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheManager cacheManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app label, looked up once in onCreate and used for the share text when no
	 * track text is available.
	 */
	int labelResId = -1;
	/**
	 * The sound request and row index waiting on a permission outcome; -1 in both means nothing is
	 * pending. They outlive the trip to the system settings screen and back through
	 * onActivityResult.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionItem = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showMessage so a new message replaces the text of the visible toast instead of
	 * queueing a second toast.
	 */
	private Toast toast = null;
	/**
	 * Tints for the control bar; applyToolbarColors replaces these starting values from the
	 * toolbar theme or from the palette foreground.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBound turns true when the connection callback runs, serviceStarted as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean currentTimeHidden = false;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread even when showTrackInfo is called from a background callback.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, -1 for none. The service connection
	 * or refreshPlaylistView plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Bound in onStart and by playTrack; the callback takes the service object from the binder's
	 * reference and syncs this screen with it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			// Mark activity as service bound so audio controls refresh when the audio status changes.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist hand-off below, so the controls first reflect whatever the
			// service was already playing.
			updatePlaybackUi();

			// Blink the current time if paused
			if ((audioService != null) && (isPlaylistActive()))
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					startTimeBlink();
				}
			}

			// Reconciles the service's playlist with this screen's: an empty service list is
			// seeded with ours, an isSameAs list replaces the activity copy so both share one
			// object and the adapter is pointed at it, and a different list is left alone.
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
				{
					// Service has an empty playlist, so start it with the current playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				} else
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						// Audio service already has this playlist, so use that playlist instead
						playlist = audioPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// A track from the launching intent takes precedence over autoPlayPending; both
				// are consumed here so refreshPlaylistView does not start the same track again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}

			}

			// Indicators are redrawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			serviceBound = false;
		}
	};

	/**
	 * Bound in onStart; on connect it prepares the cache and starts the background check of cache
	 * entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Select and load the audio cache file
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio253226_cache.dat");

			// Check the cache entries against their files and the player; onStop cancels the check
			cacheUpdateTask = new CacheUpdateTask();
			// owner must be set before execute, because doInBackground and onPostExecute read
			// every activity field through it.
			cacheUpdateTask.owner = Audio253226.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component)
		{
			cacheServiceBound = false;
			cacheManager = null;
		}
	};

	// Blinks the current time view while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips between visible and invisible; stopTimeBlink later forces the
				// view visible so a stop never leaves it hidden.
				currentTimeView.setVisibility(currentTimeHidden ? View.VISIBLE : View.INVISIBLE);
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	// Update playback progress every second while audio playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					// getPosition returns -1 when there is no position; the text then falls back
					// to 0:00.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself only while playing, so the loop ends on the first tick
					// after a pause or stop; updatePlaybackUi starts it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title, non-empty album, artist and year are added
	 * in brackets, comma-separated and in that order, and a stream appends its uri after a space;
	 * without a title the uri alone is used. Example: title Song, album A, year Y gives "Song (A,
	 * Y)"; title Song with artist B only gives "Song (B)". A non-empty result is then wrapped in
	 * the listening_to string, and an empty result stays empty so callers can fall back.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String shareText = "";
		if ((item != null))
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				shareText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					shareText += " (";
					if (hasAlbum)
					{
						shareText += album;
						if (hasArtist) shareText += ", " + artist;
						if (hasYear) shareText += ", " + year;
					} else
					{
						if (hasArtist)
						{
							shareText += artist;
							if (hasYear) shareText += ", " + year;
						} else if (hasYear)
						{
							shareText += year;
						}
					}
					shareText += ")";
				}

				if (item.isStream())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item.uri;
				}
			} else
			{
				// Without a title the URI alone is used; a null item or an empty URI leaves an
				// empty string, which gets no prefix.
				if ((item.uri != null) && (item.uri.length() > 0)) shareText = item.uri;
			}
		}

		// Add 'listening to' to the front
		if (shareText.length() > 0)
			shareText = getString(R.string.listening_to, shareText);

		return shareText;
	}

	/**
	 * Stores the request first so the rationale dialog and onRequestPermissionsResult can act on
	 * it later. Without the storage permission it asks for it, showing the rationale dialog first
	 * when the platform says so, and returns; the sound is then set from the permission callback.
	 * With the permission already granted it sets the sound at once.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Request permission, possibly with an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain the need to access storage
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// OK and Cancel share this listener, so which tells them apart;
								// only OK asks again, reusing the stored request code.
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission again
										ActivityCompat.requestPermissions(Audio253226.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
							}
						});
				return;
			}

			// Permission hasn't been granted yet, so request it now
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Maps each request code to its sound type; an unknown code sets nothing but still clears
		// the pending pair below.
		switch (requestCode)
		{
			case CODE_REQUEST_RINGTONE_PERMISSION:
				setItemAsSound(index, SOUND_TYPE_RINGTONE);
				break;

			case CODE_REQUEST_NOTIFICATION_PERMISSION:
				setItemAsSound(index, SOUND_TYPE_NOTIFICATION);
				break;

			case CODE_REQUEST_ALARM_PERMISSION:
				setItemAsSound(index, SOUND_TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given age limit.
	 * The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Call the playlist manager to load the playlist
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.LOAD", null,
				this, Audio253226_PlaylistManager.class);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME",
				"Audio253226_playlist.json");
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Clears the pending fields at once, then on the main thread swaps the progress dialog for the
	 * info dialog. A null info, or the shared TrackInfo.empty() instance compared by reference,
	 * gives the title and description only; otherwise the summary follows the title after a blank
	 * line and the Shoutcast section lists status (0 means offline), current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are blanked here, so their rows stay
	 * hidden.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackInfo info)
	{
		// No longer getting track info
		pendingTask = null;
		pendingTrackItem = null;

		// Bring up the info dialog
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if ((info != null) && (info != TrackInfo.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = trackItem.title;
						if (info.getSummary().length() > 0)
							trackInfoTitle += lineSeparator + lineSeparator + info.getSummary();

						trackInfoShoutcast =
								getString(
										(info.status == 0) ?
												R.string.metadata_status_offline :
												R.string.metadata_status_online) + lineSeparator +
										getString(R.string.metadata_current_listeners, info.currentListeners,
												info.uniqueListeners) + lineSeparator +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else
					{
						// Display just title and description
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	// The track-info steps of showTrackInfo, for the Audio253226TrackInfoReceiver and Audio253226TrackInfoErrorRunnable callbacks
	void clearPendingTrackInfo()
	{
		pendingTrackItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearPendingTask()
	{
		pendingTask = null;
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other value
	 * reset the drawable and take the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color = inactiveTint;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveTint;
					break;
				case SHUFFLE:
					color = activeTint;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity playlist and then the service playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given. The
	 * activity list is reshuffled whenever SHUFFLE is chosen.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Shuffle current playlist if needed
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist actualPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (actualPlaylist != null)
		{
			actualPlaylist.shuffleMode = shuffleMode;

			// Shuffle the service playlist if it doesn't have the same items
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Always reshuffle if activity playlist isn't available
				boolean sameItems = (playlist != null) ? actualPlaylist.hasSameItems(playlist) : false;
				// When both lists hold the same items, the service list keeps its order instead of
				// being shuffled a second time, which covers the case where both fields point at
				// one shared playlist.
				if (!sameItems)
				{
					actualPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Set the shuffle preference
		SharedPreferences prefs = getAudioPrefs();
		if ((prefs != null))
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show feedback
		if ((message != null) && (message.length() > 0))
		{
			showMessage(message);
		}
	}

	/**
	 * Only ONE_TRACK and ALL_TRACKS take the active tint, and ONE_TRACK also swaps in the
	 * repeat-one icon; the setColorFilter after the switch decides the final tint in every case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color = inactiveTint;
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeTint;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(color);
					color = activeTint;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveTint;
					break;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than by
	 * editing its playlist. The choice is stored under REPEAT_MODE, where getRepeatMode reads it
	 * back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Set the repeat mode preference
		SharedPreferences prefs = getAudioPrefs();
		if ((prefs != null))
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show feedback
		if ((message != null) && (message.length() > 0))
		{
			showMessage(message);
		}
	}

	/**
	 * OK and Cancel share onClickListener, which tells them apart by the which argument; leaving
	 * the dialog by back or an outside touch calls onCancelListener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		// Show the pause button only while the current playlist is playing
		boolean sameFileStreaming = showPause && isPlaylistActive();

		// The buttons are looked up lazily and cached; when both exist exactly one of them is
		// visible after the call.
		if ((playButton == null))
			playButton = (ImageButton) findViewById(R.id.play);
		if ((playButton != null))
		{
			playButton.setVisibility(sameFileStreaming ?
					View.GONE :
					View.VISIBLE);
		}

		if ((pauseButton == null))
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if ((pauseButton != null))
		{
			pauseButton.setVisibility(sameFileStreaming ?
					View.VISIBLE :
					View.GONE);
		}
	}

	// Whether the cache has a file at the given path
	private boolean hasCachedFile(String path)
	{
		// getItemPath turns the cached path into a file location, so every path counts as not
		// cached until the cache service is connected.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& (new File(audioCacheService.getItemPath(path))).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new, which
	 * makes a live item skip its stream-info task and show empty info.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null) && (!uri.equals(lastBadHtml));
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings page for this package. The
	 * result comes back to onActivityResult with code 50, which continues with the storage step
	 * for the stored request and row.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingPermissionItem = index;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvito.daddyyankeenewsongs"));
								startActivityForResult(intent, CODE_REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Empty or null messages are ignored, so callers may pass null to update a mode silently.
	 */
	private void showMessage(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A foreground of -1 means no palette color, so the active tint comes from the toolbar theme
	 * and keeps its current value when the theme attribute is missing. The inactive tint is
	 * derived from the theme and the active tint, or equals the active tint without a theme. Play,
	 * pause, prev, next and the title and time texts take the active tint; shuffle and repeat take
	 * the inactive one until their update methods run.
	 */
	private void applyToolbarColors(int foreground)
	{
		if (foreground == -1)
		{
			int colorAttributeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (colorAttributeResId != 0)
			{
				activeTint = ThemeAttrs.getControlColor(ThemeAttrs.loadTheme(this, colorAttributeResId));
			}
		} else
		{
			activeTint = foreground;
		}

		inactiveTint = activeTint;
		int colorAttributeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (colorAttributeResId != 0)
		{
			inactiveTint = ThemeAttrs.deriveInactive(ThemeAttrs.loadTheme(this, colorAttributeResId), activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not live, and for ringtones also that the device has a phone radio; each failure
	 * shows its own toast. Notification and alarm sounds skip the radio check. On success it
	 * starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int audioFileRingtoneType)
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(index)) ?
						playlist.getItem(index) :
						null;
				if (item != null)
				{
					if (!item.streamInfo.isLive())
					{
						// Telephony not supported on wifi-only devices
						if (!hasTelephony())
						{
							if (audioFileRingtoneType == SOUND_TYPE_RINGTONE)
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
								return;
							}
						}

						// Try to set the ringtone
						Intent setRingtoneIntent =
								new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_TYPE",
								audioFileRingtoneType);
						startService(setRingtoneIntent);
					} else
					{
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(audioFileRingtoneType)),
								Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(audioFileRingtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Sets the index on the activity playlist, hands that playlist to the service and starts it
	 * with the play action and TRACK_INDEX. Nothing is sent when the adapter has no item at the
	 * index or the service is not connected. If the connection callback has not run yet, the same
	 * intent is used to bind and the callback refreshes the UI; otherwise the UI is refreshed
	 * here.
	 */
	private void playTrack(final int index)
	{
		// Make sure this activity's playlist has the selected index
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem =
				(adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null))
		{
			// Tell the audio service to play the track
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", index);
			startService(intent);

			// Forget the track title view so it is looked up again
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarted = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			// Just sync the UI with the current service
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Lower-cases the prefix and appends the suffix, giving audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a sound type into its localized name for error toasts; any value other than the three
	 * sound types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String soundTypeName;
		switch (type)
		{
			case SOUND_TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case SOUND_TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case SOUND_TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * statusText is stored even when the view is missing, so it can still be saved in
	 * onSaveInstanceState and compared by the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if ((trackTitleView == null))
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if ((trackTitleView != null))
			trackTitleView.setText(title);
	}

	/**
	 * Builds a playlist descriptor with the current modes but without the resource arrays, parks
	 * it in the manager through setCurrentPlaylist, then asks the manager to expand it from the
	 * four resource arrays and save the result. The refresh animation started here stops on the
	 * PLAYLIST_EXPANDED broadcast or an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio253226_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		// This storage key and the class name used as playlistId must match the values in onCreate
		// so isSameAs treats the lists as one.
		expander.storageKey = "Audio253226/playlist_734230_679314_253226";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio253226_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio253226_track_files);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio253226_track_titles);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio253226_track_descriptions);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio253226_track_types);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME",
				"Audio253226_playlist.json");
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so existing row
	 * views are reused.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// Setup recyclerView adapter
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253226));
		else
		{
			AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}

		// Restore playlist view position, if available
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The scroll anchor is listIndex from savePlaybackState, defaulting to row 0 when nothing
		// was saved.
		if (prefs != null)
		{
			int anchorIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(anchorIndex);
		}

		// Start a requested track when the service is stopped, or paused on another playlist
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				// Example: the service is paused on another screen's list, so same is false and
				// the requested track starts; paused on this same list, it is left alone and the
				// request is dropped.
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				// With no requested track and no pending auto-play, the method returns before
				// touching the pending flag.
				if (!autoPlayPending)
					return;

				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file rather than getPreferences, so it is not tied to this activity's
	 * class; it holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if ((prefs != null))
		{
			// Nothing stored yields OFF. valueOf never returns null, so the playlist and service
			// fallbacks below only run when no preferences object is returned.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if ((prefs != null))
		{
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default for an empty store.
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state name and current index, in this activity's own preferences; refreshPlaylistView
	 * reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if ((layoutManager != null))
		{
			int anchorIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (anchorIndex == RecyclerView.NO_POSITION)
				anchorIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", anchorIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds a playlist isSameAs this screen's; the
	 * controls and the service receiver use it to ignore playback that belongs to another list.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so the permission counts as
	 * present.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) :
				true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without the menu item only refreshAnimating is set, and onCreateOptionsMenu calls back here
	 * once the item exists; with the item the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.b(refreshMenuItem);
			refreshAnimating = false;
		} else
		{
			// Start showing it after the options menu loads
			refreshAnimating = true;
		}
	}

	/**
	 * The flag is cleared even when the menu item is missing, so a later menu creation does not
	 * start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.g.a(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * When this screen's playlist is the one in the service, the bar shows its title, position and
	 * duration and the seek bar is wired to the service; otherwise the bar is disabled and reset
	 * to 0:00 times and the no_track title.
	 */
	private void updatePlaybackUi()
	{
		// Get the views each time because setting adapter changes the views
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && (isPlaylistActive()))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// Set the seekbar range so seekTo works properly
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the current text only when there is no title view
					// yet, no text, or the no_track text, so a message set by the service receiver
					// is kept.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							(statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getTrackTitle());

					int currentTime = audioService.getPosition();
					String formattedTime;
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						formattedTime = TimeFormatter.format(currentTime);
					} else
					{
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTimeText(formattedTime);

					int totalTime = audioService.getDuration();
					setTotalTimeText((totalTime != -1) ?
							TimeFormatter.format(totalTime) :
							"0:00");

					// Start updating the progress every second
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					// Empty it out and wait for the service to finish processing the intent
					seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each call. A user drag seeks the service
				// only while the list is still active, but the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					// Tell audio service to change position
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			// Force track list display to refresh
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// Repaints the rows after the bar is reset so they show the reset state.
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parks the activity playlist in the manager, then asks it to write the JSON file; the answer
	 * comes back as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.action.SAVE", null,
				this, Audio253226_PlaylistManager.class);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME",
				"Audio253226_playlist.json");
		Audio253226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Started when a paused state is seen, from the service connection, the playlist receiver or
	 * the service receiver.
	 */
	private void startTimeBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/**
	 * Only stops when the time view is known, and then forces the view visible so a stop in the
	 * middle of a blink does not leave it hidden.
	 */
	private void stopTimeBlink()
	{
		if ((timeBlinker != null) && (currentTimeView != null))
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored, such as RecyclerView.NO_POSITION for a row no longer bound
	 * to the adapter.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		// Play the track
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id, which onContextItemSelected reads back as
	 * the playlist index. Track info needs a non-null item, the ringtone entry needs telephony as
	 * well as its flag, and an invalid index adds no entries at all.
	 */
	@Override
	public final void onRowCreateContextMenu(ContextMenu contextMenu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(GROUPID_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && (hasTelephony()))
			{
				contextMenu.add(GROUPID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(GROUPID_SET_NOTIFICATION_RINGTONE, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(GROUPID_SET_ALARM_RINGTONE, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio253226_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared theme helper with the theme name "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returning from the write-settings screen: if writing settings is now allowed and a request
	 * is pending, the flow continues with the storage permission step; otherwise the pending
	 * request is dropped. Only canWriteSettings is checked, not the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case CODE_REQUEST_WRITE_SETTINGS_PERMISSION:
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingPermissionItem != -1))
						requestStoragePermissionAndSet(pendingRequestCode, pendingPermissionItem);
				} else
				{
					pendingRequestCode = -1;
					pendingPermissionItem = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play restarts the activity playlist's current track from position zero through the service,
	 * defaulting to index 0 without a playlist. Pause and stop go to the service whatever list it
	 * plays. Prev and next go to the service only while it plays this list; otherwise they just
	 * move this list's current index and repaint.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getPrevAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					if (isPlaylistActive())
					{
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else
					{
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF, each with a toast.
				case R.id.indicator_shuffle:
					// Cycle shuffle mode
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Cycle repeat mode
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		// An item id of -1 carries no row index, so it goes to the superclass, as does any group
		// not handled below.
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId())
		{
			case GROUPID_TRACKINFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if (item != null)
					{
						item.streamInfo.isLive();
						// The fetch itself starts in onPrepareDialog, which reads pendingTrackItem
						// when the progress dialog opens.
						pendingTrackItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case GROUPID_SET_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					// Setting a sound needs both grants, so write-settings is checked first and
					// the storage permission after it.
					if (canWriteSettings())
						requestStoragePermissionAndSet(CODE_REQUEST_RINGTONE_PERMISSION, index);
					else
						requestWriteSettingsPermission(CODE_REQUEST_RINGTONE_PERMISSION, index);
				}
				break;

			case GROUPID_SET_NOTIFICATION_RINGTONE:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(CODE_REQUEST_NOTIFICATION_PERMISSION, index);
					else
						requestWriteSettingsPermission(CODE_REQUEST_NOTIFICATION_PERMISSION, index);
				}
				break;

			case GROUPID_SET_ALARM_RINGTONE:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(CODE_REQUEST_ALARM_PERMISSION, index);
					else
						requestWriteSettingsPermission(CODE_REQUEST_ALARM_PERMISSION, index);
				}
				break;

			case GROUPID_SHARE:
				if (shareMenuEnabled)
				{
					Intent i = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							// An empty text, from an item with neither title nor uri, falls back
							// to the listening_to string with the app label.
							String shareText = formatNowPlaying(item);

							// Fall back to the standard text
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										AppInfo.getLabel(this, labelResId));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (i != null)
					{
						startActivity(i);
					}
				}
				break;

			case GROUPID_SET_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);
					if ((item != null) && (item.isDownloadable()) && (!item.streamInfo.isLive()))
					{
						// A fresh request code keeps this PendingIntent from matching and
						// replacing one made for another download, since PendingIntents with equal
						// intents and codes are shared.
						int requestCode = IdGenerator.next();
						Playlist itemPlaylist = playlist;
						String itemTitle = item.title;
						Intent playIntent = new Intent("com.dalvito.daddyyankeenewsongs.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null)
						{
							playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_ID",
									itemPlaylist.id);
						}
						playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio253226_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio253226_PlaylistManager.createLoadIntent(this,
								"Audio253226_playlist.json");
						// The load intent travels inside the play intent as its own PendingIntent
						// with a separate request code.
						playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// If the audio cache service is running, use it to start the download
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, pendingIntent);
							}

							// Have the audio cache service start the audio service after it finishes
							// downloading the selected audio item
							else
							{
								Intent downloadIntent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case GROUPID_SET_DOWNLOAD:
				if ((playlist != null))
				{
					AudioItem item = playlist.getItem(index);
					// Only downloadable, non-live items are queued; with the cache service unbound
					// a DOWNLOAD intent with AUTOPLAY false is sent instead.
					if ((item != null) && (item.isDownloadable()) && (!item.streamInfo.isLive()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(item.uri);
						} else
						{
							Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case GROUPID_SET_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item = playlist.getItem(index);
					if ((item != null))
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case GROUPID_SET_PLAY_AND_RESTART_ID:
			case GROUPID_SET_PLAY_ID:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case GROUPID_SET_PLAY_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					// Pause and stop act only when the service holds this list and the row is
					// playable; otherwise the item is ignored.
					boolean audioStreaming = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(index);
					if (audioStreaming)
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUPID_SET_STOP:
				if ((audioService != null) && (playlist != null))
				{
					boolean audioStreaming = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(index);
					if (audioStreaming)
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case GROUPID_SET_REPLAY:
				if ((audioService != null) && (playlist != null))
				{
					// On the active list the service also seeks to zero. In both branches the
					// cached download progress for the item is reset to zero when the cache
					// service is connected, and the list is repainted to show it.
					boolean reset = false;
					boolean audioStreaming = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(index);
					if (audioStreaming)
					{
						// Change start location to beginning of the track
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setDownloadProgress(playlist.getItemKey(index), 0);
						reset = true;
					} else if (audioCacheService != null)
					{
						audioCacheService.setDownloadProgress(playlist.getItemKey(index), 0);
						reset = true;
					}

					// Repaint the list so user can see the updated progress
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case GROUPID_SET_DELETE:
				if ((playlist != null))
				{
					// Deletes through the connected cache service, or with a DELETE intent when it
					// is not connected.
					AudioItem item = playlist.getItem(index);
					if ((item != null))
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						} else
						{
							Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Wires the control bar and list, restores the track-info and refresh state, then either
	 * starts a manager load for an expandable playlist or builds the playlist directly from
	 * resources. Binding to the services is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setup broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio253226_activity_title);

		// Inflate audio bar, if present
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID the inflated view keeps the id set in its own layout instead of one given
		// here.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Prev button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		// Next button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		// Repeat indicator
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (labelResId == -1)
		{
			labelResId = AppInfo.getLabelId(this);
		}

		// A saved pending item means a fetch was under way when the activity was destroyed, which
		// also counts as getting track info.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, the path depends on expandability; when it is
		// loading, its running job will broadcast the result, so only the flags and animation are
		// restored here.
		if (!Audio253226_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253226_track_types, R.array.Audio253226_track_files);
			if (playlistExpandable)
			{
				// Show the refresh option
				refreshAvailable = true;

				// Reload a playlist older than one day, unless track info is being restored
				long maxAgeMilliseconds = (!showingTrackInfo && !gettingTrackInfo) ?
						DateUtils.DAY_IN_MILLIS :
						0L;
				// Example: a fresh start passes DAY_IN_MILLIS, 86,400,000 ms; restoring a shown or
				// pending info dialog passes 0.
				loadPlaylist(maxAgeMilliseconds);
			} else
			{
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.storageKey = "Audio253226/playlist_734230_679314_253226";
				expander = expander.withResources(this, R.array.Audio253226_track_files,
						R.array.Audio253226_track_titles, R.array.Audio253226_track_descriptions,
						R.array.Audio253226_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();
				// The built playlist must carry the same storage key and playlistId as
				// expandPlaylist uses, so isSameAs treats the two as one list.
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else
		{
			// Only a fresh start computes expandability here; a restored activity already read it
			// from the bundle.
			if (savedInstanceState == null)
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio253226_track_types, R.array.Audio253226_track_files);

			if ((Audio253226_PlaylistManager.isExpanding(this)))
				startRefreshAnimation();
		}

		// Use music stream instead of ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 means no palette color yet; onToolbarSwatchReady calls this again with the real
		// foreground.
		applyToolbarColors(-1);
	}

	/**
	 * Each managed dialog is created once until removeDialog; its contents are filled in
	 * onPrepareDialog, which runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and removes the dialog, so the next
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * refreshMenuItem is kept only while refresh is available, so the refresh animation calls
	 * either act on a real item or only set the flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share support
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshAvailable)
		{
			// A start requested before the menu existed is honoured now through
			// startRefreshAnimation.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Implement the onDelayedAdLoad to get notified after the ad delay expires
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.showAd(this, contentAdLayout);
	}

	/**
	 * Cancels a running info fetch and drops the pending item; the service reference is cleared
	 * here, while unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		stopTimeBlink();

		super.onDestroy();
	}

	/**
	 * Items marked handled return true at once; the rest go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		switch (menuItem.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String trackTitle = "";

				// The service's current title is preferred; the playlist's current item is used
				// only when the service has no track. Example: a stream titled Song gives the
				// listening_to text for Song, a space, then the stream uri.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String currentTitle = audioService.getTrackTitle();

					// Only use a known track title
					if ((currentTitle != null) && (currentTitle.length() > 0) &&
							(!currentTitle.equals(getString(R.string.no_track))))
					{
						trackTitle = getString(R.string.listening_to, currentTitle);
					}

					// If the current track is streaming, add the URI
					AudioItem item = audioService.getCurrentItem();
					if ((item != null) && (item.isStream()))
					{
						// Separate URI from track title if present
						if (trackTitle.length() > 0)
							trackTitle += " ";
						trackTitle += item.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					trackTitle = formatNowPlaying(playlist.getCurrentItem());
				}

				// Fall back to the standard text if no track is selected
				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to,
							AppInfo.getLabel(this, labelResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(menuItem))
				return true;
			else
				return false;
		}

		return true;
	}

	/**
	 * The list position and current track are saved on every pause, before the activity can be
	 * stopped or killed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save playlist position and state, if available
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog it shows each section only when its text is non-empty, hiding heading,
	 * divider line and text together. For the progress dialog it starts the matching fetch:
	 * LiveStreamInfoTask for a live stream unless its uri equals lastBadHtml, AssetInfoTask on the
	 * asset opened from the playlist folder, FileInfoTask for any other item. With no pending item
	 * the spinner is closed through the handler.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Update the dialog text
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView textView;
				View heading;
				View line;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					// A missing or empty title shows the track_has_no_title text rather than an
					// empty row.
					String title = ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0)) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the new text is laid out; scrolling
							// at once could be limited by the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.streamInfo.isLive())
				{
					if (!isNewHtml(trackItem.uri))
					{
						// Bring up the track info
						showTrackInfo(trackItem, TrackInfo.empty());
					} else
					{
						pendingTrackItem = trackItem;
						// The listener gets this activity and the item so the result can reach
						// showTrackInfo.
						LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio253226StreamInfoListener(this, trackItem));
						pendingTask = task;
						task.execute(trackItem.uri);
					}
				} else
				{
					pendingTrackItem = trackItem;
					Audio253226TrackInfoReceiver callback = new Audio253226TrackInfoReceiver(this, trackItem);

					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try
						{
							String assetName = trackItem.uri;
							// A dialog restored before the playlist is loaded back has no folder.
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && (!"".equals(folder)))
							{
								// Example: folder music and uri a.mp3 open the asset music/a.mp3;
								// a null or empty folder opens the uri as it stands.
								assetName = folder + "/" + assetName;
							}

							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							task.execute(descriptor);
						} catch (IOException e)
						{
							// On a failed open both pending fields are cleared and the dialog is
							// closed through the handler, which shows the item's own text, since
							// removing it inside onPrepareDialog is not done directly.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio253226TrackInfoErrorRunnable(this, trackItem));
							}
						}
					} else
					{
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(trackItem.uri);
					}
				}
			} else
			{
				// Nothing to fetch, as after recreation without a saved item, so the spinner is
				// closed through the handler rather than inside this callback.
				if (handler != null)
				{
					handler.post(new Audio253226DismissTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the sub-menu item matching the stored modes each time the menu is prepared; any
	 * repeat mode other than ONE_TRACK and ALL_TRACKS maps to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the correct shuffle menu item
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		// Check the correct repeat menu item
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(repeatMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets the stored row's sound with the type of the request code when the first result is
	 * granted; an empty result array means the request was cancelled. The pending pair is cleared
	 * in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CODE_REQUEST_RINGTONE_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_RINGTONE);
				}
				break;
			}

			case CODE_REQUEST_NOTIFICATION_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_NOTIFICATION);
				}
				break;
			}

			case CODE_REQUEST_ALARM_PERMISSION:
			{
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingPermissionItem, SOUND_TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For expandable playlists it acts on the manager's last status: EXPANDED runs the expansion
	 * again, SAVED reloads with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Check playlist status
		if (playlistExpandable)
		{
			AdHelper.resume();

			// Update playlist
			PlaylistStatus loadStatus = Audio253226_PlaylistManager.getStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (loadStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the dialog only while it is showing; otherwise it is not
	 * written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if ((pendingTrackItem != null))
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action only when neither bound nor already binding,
	 * binds the cache service if needed, and registers the four local receivers, each guarded by
	 * its null check so a repeated onStart does not register twice. The bar is synced last.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceStarted))
		{
			serviceStarted = true;
			Intent audioBoundIntent = new Intent("com.dalvito.daddyyankeenewsongs.audio.action.START", null,
					this, AudioService.class);
			audioBoundIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
			bindService(audioBoundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register audio broadcast receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register for set ringtone broadcast receiver notifications
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Update the playback UI
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache check,
	 * unbinds both services and unregisters the receivers, so onStart can set everything up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio253226_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinding, when bound or still connecting, clears both flags so onStart binds again; this
		// runs before the receivers are removed, so no update touches a stale connection.
		if (serviceBound || serviceStarted)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Views looked up lazily are forgotten so the next updatePlaybackUi or setTrackTitle finds
		// them again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A background of -1 means the palette gave no color for it; a real background colors the
	 * control bar, and the foreground re-tints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		if (background != -1)
		{
			musicControlsColor = background;

			// Update the audio control bar
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null)
				audioControls.setBackgroundColor(musicControlsColor);
		}

		applyToolbarColors(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the activity's, takes
	 * the stored modes, is reconciled with the service and redrawn; NOT_LOADED falls back to
	 * expanding from resources; an ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced below, so it compares with the old list:
				// true when the service has no playlist or one isSameAs ours, false when the
				// service plays another list or is not connected.
				boolean newPlaylist = true;
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
				{
					newPlaylist = false;
				}

				// Get the playlist manager's copy of the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio253226_PlaylistManager.getCurrentPlaylist();

				// Update activity UI
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupPlaylistFrom(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Be sure playlist manager's data is synchronized with ours
					savePlaylist();

					if (newPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					// Blink the current time if paused
					if ((audioService != null) && (isPlaylistActive()))
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							startTimeBlink();
						}
					}
				}
			} else if ("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			} else if ("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same test as for a loaded list, also computed before the activity playlist is
				// replaced.
				boolean newPlaylist = true;
				if ((audioService == null)
					|| ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
				{
					newPlaylist = false;
				}

				// Get the playlist manager's copy of the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio253226_PlaylistManager.getCurrentPlaylist();

				// Update activity UI
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupPlaylistFrom(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (newPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dalvito.daddyyankeenewsongs.Audio253226.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}

		/**
		 * Carries the service's position over to the new list. If the service list matches the
		 * activity list, only the player state is copied; if it is not even isSameAs the new list,
		 * nothing changes and the service keeps its own playlist. Otherwise the current index
		 * comes from the service list, or is found by item and then by uri when that index
		 * disagrees with the service's item. The new list then goes to the service without
		 * auto-start.
		 */
		private void setupPlaylistFrom(Playlist loadedPlaylist)
		{
			if ((audioService != null) && (loadedPlaylist != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null)
				{
					Playlist.reset();

					if (!audioPlaylist.matches(playlist))
					{
						if (!audioPlaylist.isSameAs(loadedPlaylist))
						{
							return;
						}

						// Use the service's current track when the service playlist's current
						// track is missing or differs from the service's current item
						int newIndex = audioPlaylist.getCurrentIndex();
						if ((newIndex == -1) ||
								(!AudioItem.sameAs(audioPlaylist.getItem(newIndex),
										audioService.getCurrentItem())))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								newIndex = loadedPlaylist.indexOf(currentItem);
								if (newIndex == -1)
								{
									newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
								}
							} else
							{
								// Start with no current track
								newIndex = -1;
							}
						}

						// A -1 or out-of-range index leaves the loaded list's own current index in
						// place.
						if ((loadedPlaylist.isValidIndex(newIndex)))
						{
							loadedPlaylist.setCurrentIndex(newIndex);
						}
					}

					loadedPlaylist.playerState = audioService.getState();
				}

				// Setup service for the new playlist - no auto-starting
				audioService.setPlaylist(loadedPlaylist);
				audioService.resumePosition = 0;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A row's cache state changed: repaint the list so the row shows it
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Updates the bar from service broadcasts, but only for this list: isPlaylistActive screens
	 * out playback of another screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Make sure the action is for the current playlist
			if (!isPlaylistActive()) return;

			if ("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.STATE");
				intent.getIntExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(stateExtra))
				{
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// A new track is loading: its title, the pause button and a zero position are
					// shown before audio starts.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopping blanks a real title but leaves the no_track text in place.
						if ((statusText != null)
							&& (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Every state change repaints the rows so each one shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dalvito.daddyyankeenewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.NOW_PLAYING_TEXT");
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					trackTitle = getString(R.string.no_track);
				} else
				{
					// A non-empty text that arrives while the service is stopped blanks the title
					// instead, unless the title currently shows no_track.
					if ((audioService != null)
						&& (audioService.getState() == AudioService.PlayerState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track))))
					{
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);

			} else if ("com.dalvito.daddyyankeenewsongs.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with their files and with playback off the main thread, then
	 * repaints the list once if anything changed. Entries flagged as cached lose the flag when
	 * caching is off or the file is gone, and DOWNLOADED entries gain the flag or drop to NONE.
	 * With the audio service present it also re-queues QUEUED entries when auto-download is on and
	 * sets PLAYING, STREAMING, PAUSED or STOPPED so only the current item looks active.
	 */
	final class CacheUpdateTask
			extends AsyncTask<Object, Object, Object>
	{
		Audio253226 owner;

		@Override
		protected final Object doInBackground(Object... values)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;
			if ((ownerPlaylist != null) && (owner.audioCacheService != null))
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					// Only track the current item if the activity playlist and service playlist match
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the lists differ, the current item is AudioItem.empty(), so no row
					// compares as current.
					AudioItem currentAudioItem = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// Update the cache states based on what's in the cache
					int count = owner.playlist.size();
					// The loop checks isCancelled on each pass so onStop can end it early.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String itemKey = item.uri;
							boolean isCurrentItem = item.isSameAs(currentAudioItem);

							if (owner.audioCacheService.isItemCached(itemKey))
							{
								// Example: a DOWNLOADED entry whose file is gone, or with caching
								// off, drops to NONE; with caching on and the file present it is
								// flagged instead.
								CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
								if (cacheItem.flagged)
								{
									if (!(cacheEnabled && owner.hasCachedFile(cacheItem.path)))
									{
										owner.audioCacheService.setItemFlag(itemKey, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cacheEnabled && owner.hasCachedFile(cacheItem.path))
									{
										owner.audioCacheService.setItemFlag(itemKey, true);
									} else
									{
										owner.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued items are sent to the download queue again only when
								// auto-download is on and the item is downloadable and not live.
								if (autoDownloadEnabled && (status == CacheItem.Status.QUEUED))
								{
									if (item.isDownloadable() && !item.streamInfo.isLive())
									{
										owner.audioCacheService.queueDownload(item.uri);
									}
								} else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
										&& ((!sameList) || (!isCurrentItem)))
								{
									// Only the current item may be playing or streaming
									owner.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STOPPED);
									updated = true;
								}
							}

							// Update the status of the item that is still playing or paused
							if (sameList && isCurrentItem)
							{
								// Only the current item of the active list gets a live status:
								// STREAMING or PLAYING while playing, PAUSED while paused.
								AudioCacheService service = owner.audioCacheService;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
										service.setItemStatus(itemKey, CacheItem.Status.STREAMING);
									else
										service.setItemStatus(itemKey, CacheItem.Status.PLAYING);
									updated = true;
								} else if (owner.audioService.isPaused())
								{
									service.setItemStatus(itemKey, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else
				{
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String itemKey = item.uri;
							if (owner.audioCacheService.isItemCached(itemKey))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(itemKey);
								if (cacheItem.flagged)
								{
									if (!(cacheEnabled && owner.hasCachedFile(cacheItem.path)))
									{
										owner.audioCacheService.setItemFlag(itemKey, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cacheEnabled && owner.hasCachedFile(cacheItem.path))
									{
										owner.audioCacheService.setItemFlag(itemKey, true);
									} else
									{
										owner.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}

			// The flag goes to onPostExecute on the main thread.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean updated = (Boolean) o;
			// Cancelled runs and runs that changed nothing leave the list alone.
			if (!isCancelled() && updated && (owner.recyclerView != null))
			{
				// Refresh the recyclerView adapter if it's updated
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
