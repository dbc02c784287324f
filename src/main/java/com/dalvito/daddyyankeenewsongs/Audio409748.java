/*
 * Shows an audio playlist as a list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps offline copies. The playlist is built
 * straight from resource arrays, or it is loaded and expanded by the Audio409748_PlaylistManager
 * service, whose results come back as local broadcasts to PlaylistManagerReceiver. onCreate sets
 * up the views and starts or awaits the load. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters them. When the audio service connects, the
 * activity and the service are brought to one shared playlist and any pending autoplay runs.
 * Shuffle and repeat modes persist in shared preferences, and row context menus offer ringtone,
 * notification and alarm sounds, sharing, track info and cache actions.
 */
package com.dalvito.daddyyankeenewsongs;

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
 * Acts as the click listener for its own control buttons, and as the row click and context-menu
 * listener that refreshList hands to AudioListAdapter. The fields hold lazily found views, the
 * bound services and the state that onSaveInstanceState writes out.
 */
public class Audio409748 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean verboseLogging = true;

	private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	/**
	 * Last text put into the track title. updateControls overwrites it only while it is null or
	 * equals the no_track placeholder, and onSaveInstanceState keeps it across recreation.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
	 * leaves it set, so a non-null value alone does not show that the service is still bound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Used for cache lookups, downloads and deletes. While it is null, the context-menu cache
	 * actions send intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Reconciliation task started when the cache service connects; onStop cancels it and clears
	 * this field.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog, filled by fillTrackInfo or restored in onCreate and shown
	 * by onPrepareDialog, which hides any section whose text is null or empty.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
	 * parcelable, so a recreated activity resumes the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running track-info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	PlaybackTask pendingTask;
	/**
	 * Compared with an item's uri in isBadHtmlChanged: a live stream whose uri equals this value
	 * gets empty info without a fetch. It is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need the playlist manager to load or expand them; onStop saves
	 * and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, row 0 is played once both the playlist and the bound service exist, and it is
	 * cleared after that first attempt.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh action should show progress. It is kept while the menu item does not
	 * exist yet, so onCreateOptionsMenu can apply it later.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item at all.
	 */
	private boolean refreshAvailable;
	/**
	 * True while the track-info dialog is meant to be on screen; its OK button and its cancel both
	 * set it false.
	 */
	boolean trackInfoShowing;
	private Playlist playlist;
	private AudioCacheManager cacheManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getLabelId; the share text falls back to the
	 * app label it names.
	 */
	int labelResId = -1;
	/**
	 * Request code and row of a ringtone, notification or alarm request that is waiting on a
	 * permission; -1 in both means none is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast statusToast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only on connection, while serviceBinding marks a bind already
	 * requested. Together they stop onStart from binding twice and let onStop unbind in either
	 * case.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches, checked both when the row context menu is built and when its items are
	 * handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the blink runnable applies next; it flips on each tick.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row to play, taken from the launch intent's "AutoPlayTrack" extra, with -1 for none.
	 * onServiceConnected or refreshList consumes it, whichever first finds both the playlist and
	 * the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect, the activity and the service are brought to one
	 * playlist, and then any pending autoplay runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder wraps a reference to the service. A null result leaves audioService null,
			// and the playlist steps below are then skipped.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A paused session of this playlist starts the time label blinking at once.
			if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that isSameAs ours, its
				// instance replaces ours, so both share one current index and order. If it holds
				// none or an empty one, ours is handed over. A different non-empty playlist in the
				// service is left alone.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}

				// A row from the launch intent takes precedence over autoPlayPending, and both are
				// cleared so the play happens only once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat icons follow the stored modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Both cache calls run before the task starts, so the task checks the merged entries.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio409748_cache.dat");
			// The entries are checked against their files and the player; onStop cancels the check.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio409748.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheManager = null;
		}
	};

	// Toggles the current time label to make it blink while playback is paused.
	private BlinkController blinkHelper = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				TextView view;
				int visibility;
				// Invisible keeps the label's space, so the
				// controls do not shift while it blinks.
				if(blinkState) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}

				view.setVisibility(visibility);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Polls the player once a second to update the seek bar and time label. It reposts itself only
	 * while the service reports playing, so a pause ends the loop; updateControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the position is unknown, and the label then shows "0:00".
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if(audioService.isPlaying()) {
					seekBar.postDelayed(Audio409748.this.progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text from title, artist, album and year, for example "Intro", "Band",
	 * "Live" gives "Intro (Band, Live)". Web items get their uri appended after a space. With no
	 * title the uri is used alone. With neither, the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist;
				if(artist != null && artist.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}

				boolean hasAlbum;
				if(album != null && album.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}

				boolean hasYear;
				if(year != null && year.length() > 0) {
					hasYear = true;
				} else {
					hasYear = false;
				}

				// Only the present fields go inside the brackets, separated by commas. With just a
				// year, "Intro" and "1999" give "Intro (1999)"; with an artist and a year they
				// give "Intro (Band, 1999)".
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum) {
							details = details + ", " + album;
						}

						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasAlbum) {
						details = details + album;
						if(hasYear) {
							details = details + ", " + year;
						}
					} else if(hasYear) {
						details = details + year;
					}

					title = details + ")";
				}

				// A stream's text, such as "Intro (Band)", is followed by a space and then the
				// item's uri.
				if(item.isStream()) {
					if(title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// The listening_to wrapper is added only to non-empty text, so callers can test for the
		// empty string and substitute the app label.
		return text.length() == 0 ? text : getString(R.string.listening_to, text);
	}

	/**
	 * Runs a ringtone, notification or alarm request once storage write permission is held. With
	 * the permission already granted it acts at once. Otherwise it asks, first through a rationale
	 * dialog when the platform suggests one, and onRequestPermissionsResult finishes the job under
	 * the same request code.
	 */
	private void startPermissionRequest(int requestCode, int trackIndex) {
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Both dialog buttons share this listener, because showConfirmDialog passes it to
				// OK and to Cancel.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Anything except a confirmation drops the pending request.
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is reused, so the result callback can map it
							// back to a ringtone type.
							ActivityCompat.requestPermissions(Audio409748.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
							return;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Request codes map to ringtone types as 1 to 1, 2 to 2 and 3 to 4; getTypeLabel reads 4
		// as alarm sound.
		switch(requestCode) {
		case 1:
			setRingtoneFromItem(trackIndex, 1);
			break;
		case 2:
			setRingtoneFromItem(trackIndex, 2);
			break;
		case 3:
			setRingtoneFromItem(trackIndex, 4);
			break;
		default:
			break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * maxAge is in milliseconds.
	 */
	private void startPlaylistLoad(long maxAge) {
		// PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
		// for this load; on the second it expands the playlist instead.
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.LOAD", null, this, Audio409748_PlaylistManager.class);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", "Audio409748_playlist.json");
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Turns an item and its fetched info into the dialog fields. Real info puts the summary under
	 * the title after a blank line, and lists online status, current and unique listeners, peak,
	 * maximum and bitrate on separate lines. TrackInfo.empty() or null leaves the plain title and
	 * an empty stream section. Artist, album and year are set empty, so onPrepareDialog hides
	 * those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		String shoutcast;
		if(info != null && info != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSummary().length() > 0 ? item.title + separator + separator + info.getSummary() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when track info is ready. It drops the pending fetch, then, through the activity's
	 * handler, swaps the progress dialog (id 3) for the info dialog (id 2) with its scroll reset
	 * to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		this.pendingTask = null;
		this.pendingItem = null;
		// The Handler is created along with the activity, so posting runs the dialog steps on the
		// activity's thread whatever thread calls here.
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog, unlike a plain dismiss, makes the next showDialog(3) build a
					// fresh progress dialog.
					Audio409748.this.removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					Audio409748.this.showDialog(2);
					Audio409748.this.isBadHtmlChanged(item.uri);
				}
			});
		}
	}

	// The track-info callbacks Audio409748TrackInfoReceiver and Audio409748TrackInfoErrorRunnable call these; each does one of showTrackInfo's steps.
	void clearPendingTrackInfo() {
		this.pendingItem = null;
	}

	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	void clearPendingTask() {
		this.pendingTask = null;
	}

	/**
	 * Shuffle tints the icon with the primary colour. Sequential resets the icon and uses the
	 * secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int color;
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.secondaryColor;
				break;
			case SHUFFLE:
				color = this.primaryColor;
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a mode to both the activity's playlist and the service's playlist, refreshes the
	 * icon, stores the mode and shows the message if one is given. The service's copy is
	 * reshuffled only when its order differs from ours, so when both fields hold the same instance
	 * it is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = this.getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Off uses the plain repeat icon in the secondary colour. One track switches to the repeat-one
	 * icon, and all tracks keeps the plain icon; both of those use the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(view != null) {
			int color;
			switch(mode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.secondaryColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.primaryColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				color = this.primaryColor;
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Follows the same steps as setShuffleMode: the service first, then the local playlist, the
	 * icon, the stored "REPEAT_MODE" value and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons report through the one listener, which tells them apart by its which argument;
	 * back or an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button replaces play only while the service is playing this activity's playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = false;
		if(playing && this.isServicePlayingPlaylist()) {
			showPause = true;
		}

		// The buttons are looked up once and then kept.
		if(this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is unbound or the name is empty; otherwise the file at the
	 * service's path for that name must exist.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * A null uri gives false; any other uri gives true unless it equals lastBadHtml.
	 */
	private boolean isBadHtmlChanged(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Sends the user to the system screen that grants this app write-settings access, keeping the
	 * pending request. That screen returns with code 50, and onActivityResult goes on to
	 * startPermissionRequest when access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dalvito.daddyyankeenewsongs"));
					Audio409748.this.startActivityForResult(intent, 50);
					return;
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded one, keeping the current track.
	private void syncServicePlaylist(Playlist loaded) {
		// Nothing happens without a bound service or a loaded playlist.
		if(this.audioService != null && loaded != null) {
			Playlist current = this.audioService.getPlaylist();
			if(current != null) {
				Playlist.reset();
				// When the service holds a playlist that does not match ours, the service's
				// playlist is replaced only if it isSameAs the loaded one; an unrelated playlist
				// stays in the service.
				if(!current.matches(this.playlist)) {
					if(!current.isSameAs(loaded)) {
						return;
					}

					// The loaded copy takes over the service's current track. If the service
					// playlist's current row no longer holds the service's current item, that item
					// is looked up in the loaded list by identity and then by uri; if it is found
					// at row 5, the loaded list's current index becomes 5. An index that is not
					// valid in the loaded list leaves the index as it was loaded.
					int index = current.getCurrentIndex();
					if(index == -1 || !AudioItem.sameAs(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if(item != null) {
							index = loaded.indexOf(item);
							if(index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if(loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}

				// The loaded playlist carries over the service's player state, which
				// savePlaybackState later stores.
				loaded.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(loaded);
			this.audioService.resumePosition = 0;
		}
	}

	/**
	 * One Toast is created and then reused with its text replaced on each call; null or empty
	 * messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}

	/**
	 * Colours the player controls. -1 means take the control colour from the toolbar theme, and a
	 * missing theme then keeps the previous primary colour. The secondary colour is derived from
	 * primary by ThemeAttrs.deriveInactive with the same theme, or equals primary when there is no
	 * theme. Play, pause, previous, next, the title and both time labels get primary; the shuffle
	 * and repeat icons get secondary.
	 */
	private void applyThemeColors(int color) {
		if(color == -1) {
			int themeRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				color = ThemeAttrs.getControlColor(ThemeAttrs.loadTheme(this, themeRes));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int themeRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if(themeRes != 0) {
			secondaryColor = ThemeAttrs.deriveInactive(ThemeAttrs.loadTheme(this, themeRes), primaryColor);
		}

		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}

		TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if(prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if(nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for a ringtone (type 1), that canSetRingtone allows it. Each
	 * failed check shows a long toast, most naming the type. When all pass, SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(this.playlist != null) {
				AudioItem item;
				if(this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if(item != null) {
					if(item.streamInfo.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if(!this.canSetRingtone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Plays a row. The playlist's current index is set first. Then, if the adapter has that row
	 * and a service reference exists, the service gets our playlist and a play intent carrying the
	 * row index.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes setTrackTitle look it up again, and it lets
			// updateControls replace the title with the new track's.
			this.titleView = null;
			// After a disconnect the service reference remains but the binding is gone, so the
			// service is bound again and the connection callback refreshes the controls.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a ringtone type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound;
	 * any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelRes;
		if(type != 4) {
			switch(type) {
			case 1:
				labelRes = R.string.ringtone;
				break;
			case 2:
				labelRes = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			labelRes = R.string.alarm_sound;
		}

		return this.getString(labelRes);
	}

	/**
	 * statusText is kept even when the view is missing, so the text survives in the saved state.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A fresh playlist, with
	 * the stored modes, the storage key and this class name as its id, first becomes the manager's
	 * current playlist. The EXPAND intent then names the resource arrays and the file to save to
	 * afterwards. Progress shows on the refresh action until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio409748_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.storageKey = "Audio409748/playlist_734230_679314_409748";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio409748_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio409748_track_files);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio409748_track_titles);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio409748_track_descriptions);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio409748_track_types);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", "Audio409748_playlist.json");
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * Puts the current playlist into the list and scrolls to the row saved by savePlaybackState.
	 * The adapter is created once, with this activity as all three listeners, and later calls only
	 * swap its playlist.
	 */
	private void refreshList() {
		if(this.recyclerView == null) {
			return;
		}

		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio409748));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Pending autoplay runs only when the service is stopped, or paused on another playlist,
		// so current playback is not interrupted; the request is dropped even when it does not
		// run. Without a playlist or service the request waits for onServiceConnected.
		if(this.playlist != null && this.audioService != null) {
			if(this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			} else {
				if(!this.autoPlayPending) {
					return;
				}

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file, unlike the per-activity getPreferences file that holds the list
	 * position.
	 */
	private SharedPreferences getModePreferences() {
		return this.getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, defaulting to OFF; valueOf throws IllegalArgumentException for a
	 * stored name that is not a mode. The playlist, and then the service, are consulted only when
	 * no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = this.getModePreferences();
		Playlist.RepeatMode mode;
		if(preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.repeatMode;
			}

			if(this.audioService != null) {
				return this.audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Works like getRepeatMode but for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = this.getModePreferences();
		Playlist.ShuffleMode mode;
		if(preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

		if(mode == null) {
			if(this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if(this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * With no row fully visible, 0 is stored.
	 */
	private void savePlaybackState() {
		// Needs the layout manager. The list position, player state and current row are written in
		// one commit.
		if(this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API level M there is no runtime write-settings check, so the answer is true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing telephony service counts as able.
	 */
	private boolean canSetRingtone() {
		// Also gates the ringtone entry in the row context menu.
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the refresh item present, the progress state is applied to it and the pending flag is
	 * cleared. Before the menu exists the flag is set instead, and onCreateOptionsMenu calls this
	 * again once it has the item.
	 */
	private void showRefreshAction() {
		boolean pending;
		if(this.refreshMenuItem != null) {
			android.support.v4.view.g.b(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}

		this.refreshInProgress = pending;
	}

	/**
	 * Zeroes the seek bar and the time label.
	 */
	private void resetProgress() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	private void hideRefreshAction() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.g.a(this.refreshMenuItem);
		}

		this.refreshInProgress = false;
	}

	/**
	 * Brings the player controls in line with the service. They are live only while the service
	 * holds this playlist: the seek bar then spans the track's duration, the position and both
	 * times are shown, and polling starts if the track is playing. Otherwise everything resets to
	 * the placeholder state and the list is redrawn.
	 */
	private void updateControls() {
		// Looked up again on each call, since onStop clears the field.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view has not been found yet or shows the
					// placeholder, so a now-playing text set by a broadcast is kept.
					if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}

					int position = this.audioService.getPosition();
					String timeText;
					if(position != -1) {
						this.seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						this.seekBar.setProgress(0);
						timeText = "0:00";
					}

					this.setCurrentTimeText(timeText);
					// -1 means an unknown duration, shown as "0:00".
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A drag seeks only while the service still holds this playlist, and the label
				// follows the thumb either way. The listener is replaced on every call.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(Audio409748.this.isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.action.SAVE", null, this, Audio409748_PlaylistManager.class);
		intent.putExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", "Audio409748_playlist.json");
		Audio409748_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if(this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	/**
	 * Needs the label. It is made visible again so that a blink stopped mid-cycle does not leave
	 * it hidden.
	 */
	private void stopBlinking() {
		if(this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public final void onItemClick(int index) {
		// A negative index is ignored.
		if(index < 0) {
			return;
		}

		this.playTrack(index);
		Audio409748.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Group ids name the action and item ids carry the row index, which onContextItemSelected
	 * reads back. Group 6 is track info, groups 1 to 3 are ringtone, notification and alarm sound,
	 * and group 4 is share. Each depends on its feature switch, and the ringtone entry also on
	 * canSetRingtone.
	 */
	@Override
	public final void onRowCreateContextMenu(ContextMenu menu, int index) {
		if(this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneEnabled && this.canSetRingtone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio409748_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
		// Granted access goes on to the storage permission step for the stored request, and
		// refusal drops the request.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && permissionTrackIndex != -1) {
					this.startPermissionRequest(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player control buttons by view id; play, pause and stop need a service
	 * reference.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play hands over this playlist and plays its current row, or row 0 when there
					// is no playlist.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio409748.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				// When the service holds this playlist, the service changes track. Otherwise only
				// the local current row moves and the list is redrawn, so the next play starts
				// there.
				if(this.isServicePlayingPlaylist()) {
					this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
					return;
				}

				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if(id == R.id.next) {
				if(this.isServicePlayingPlaylist()) {
					this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}

				if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle.
				if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}

				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat) {
				// Cycles off, one track, all tracks and back to off, with a toast for each step.
				switch(this.getRepeatMode()) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Handles row context-menu items, where the item id is the row index and -1 goes to the
	 * superclass. Track info (group 6) stores the item and shows the progress dialog, whose
	 * preparation starts the fetch. Groups 1 to 3 need write-settings access first and then
	 * storage permission. Groups 11 to 19 are download, playback and cache actions. Every group
	 * except an unknown one ends by returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(itemId != -1) {
			int groupId = item.getGroupId();
			if(groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				groups:
				switch(groupId) {
				case 1:
					if(ringtoneEnabled) {
						if(this.canWriteSettings()) {
							this.startPermissionRequest(1, itemId);
							return true;
						}

						// Without write-settings access the user is sent to grant it first, and
						// onActivityResult resumes the request.
						this.requestWriteSettingsPermission(1, itemId);
						return true;
					}
					break;
				case 2:
					if(notificationEnabled) {
						if(this.canWriteSettings()) {
							this.startPermissionRequest(2, itemId);
							return true;
						}

						this.requestWriteSettingsPermission(2, itemId);
						return true;
					}
					break;
				case 3:
					if(alarmEnabled) {
						if(this.canWriteSettings()) {
							this.startPermissionRequest(3, itemId);
							return true;
						}

						this.requestWriteSettingsPermission(3, itemId);
						return true;
					}
					break;
				case 4:
					if(shareEnabled) {
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null) {
								String text = this.buildNowPlayingText(audioItem);
								// An item with neither a title nor a uri shares the app label
								// instead.
								String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getLabel(this, labelResId)) : text;
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null) {
							this.startActivity(intent);
							return true;
						}
					}
					break;
				default:
					switch(groupId) {
					// Downloads the item and plays it when the download is done. The play intent
					// carries the row index, the playlist id, the manager prefix, the title and a
					// pending load of the saved playlist. It is wrapped in a PendingIntent and
					// handed to the cache service, directly when bound or otherwise through a
					// DOWNLOAD intent with AUTOPLAY set.
					case 11:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
								// Both PendingIntents take their request codes from
								// IdGenerator.next; the platform hands back an existing
								// PendingIntent when both the intent and the request code match
								// one.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.dalvito.daddyyankeenewsongs.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
								if(currentPlaylist != null) {
									playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio409748_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TITLE", title);
								}

								Intent loadIntent = Audio409748_PlaylistManager.createLoadIntent(this, "Audio409748_playlist.json");
								playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(playPendingIntent != null) {
									if(audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
										// This break leaves only the inner switch, so the
										// analytics calls below it run.
										break;
									}

									Intent downloadIntent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
									this.startService(downloadIntent);
									break;
								}

								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;
					// Queues a download without playback, only for downloadable items that are not
					// live.
					case 12:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
								if(audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
									return true;
								}

								Intent downloadIntent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
								return true;
							}
						}
						break groups;
					case 13:
						// Cancelling needs the bound cache service; without it the item still
						// counts as handled.
						if(playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break groups;
					case 14:
					case 15:
						// Both groups play the row.
						this.playTrack(itemId);
						break;
					case 16:
						// Pause and stop act only on the current row of this playlist in the
						// service.
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;
					case 17:
						if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;
					// Rewinding resets the live player only for the current track. Any other track
					// only has its cached download progress reset.
					case 18:
						if(audioService != null && playlist != null) {
							if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
								audioService.resumePosition = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if(audioCacheService != null) {
									audioCacheService.setDownloadProgress(playlist.getItemKey(itemId), 0);
								}

								changed = true;
							} else if(audioCacheService != null) {
								audioCacheService.setDownloadProgress(playlist.getItemKey(itemId), 0);
								changed = true;
							}

							// The list is redrawn only after a reset; the break below also returns
							// true.
							if(changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					case 19:
						// Deletes the cached copy, directly or through a DELETE intent.
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if(audioItem != null) {
								if(audioCacheService != null) {
									audioCacheService.deleteItem(audioItem.uri);
									return true;
								}

								Intent deleteIntent = new Intent("com.dalvito.daddyyankeenewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
								return true;
							}
						}
						break groups;
					default:
						// Unknown groups go to the superclass.
						return super.onContextItemSelected(item);
					}

					Audio409748.getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
			} else if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null) {
					audioItem.streamInfo.isLive();
					// The item is kept for onPrepareDialog(3), which starts the fetch.
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio409748_activity_title);
		// The controls come from a ViewStub; if inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own id.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}

		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(labelResId == -1) {
			labelResId = AppInfo.getLabelId(this);
		}

		// keepTrackInfo is true when the info dialog was showing or a fetch was pending.
		boolean keepTrackInfo;
		if(savedState != null) {
			keepTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = keepTrackInfo;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				keepTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if(statusText != null) {
				this.setTrackTitle(statusText);
			}

			refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			keepTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// -1 means no row to autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Unless the manager is already loading or expanding, an expandable playlist is loaded in the
		// background. Otherwise the playlist is built straight from resources.
		if(!Audio409748_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio409748_track_types, R.array.Audio409748_track_files);
			if(playlistExpandable) {
				refreshAvailable = true;
				// A restored info dialog or fetch loads with a max age of 0; otherwise the max age
				// is one day.
				this.startPlaylistLoad(!trackInfoShowing && !keepTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.storageKey = "Audio409748/playlist_734230_679314_409748";
				Playlist.Expander loaded = expander.withResources(this, R.array.Audio409748_track_files, R.array.Audio409748_track_titles, R.array.Audio409748_track_descriptions, R.array.Audio409748_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				loaded.playlistId = this.getClass().getName();
				playlist = loaded.build();
				this.refreshList();
			}
		} else {
			// On a fresh start the flags come from the resources; after recreation the saved
			// values stand.
			if(savedState == null) {
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio409748_track_types, R.array.Audio409748_track_files);
			}

			if(Audio409748_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// The volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the toolbar theme's colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info in a view kept in trackInfoView, which onPrepareDialog fills
		// and onSaveInstanceState reads the scroll offset from. Dialog 3 is an indeterminate
		// progress dialog whose cancel stops the fetch and removes the dialog.
		switch(id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					Audio409748.this.trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio409748.this.trackInfoShowing = false;
				}
			}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(Audio409748.this.pendingTask != null) {
						Audio409748.this.pendingTask.cancel(true);
						Audio409748.this.pendingTask = null;
						Audio409748.this.pendingItem = null;
						Audio409748.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// A visible share item is pinned to the action bar with its icon; otherwise it is removed.
		if(shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when the playlist can be refreshed, and a progress request
		// made before the menu existed is applied now.
		if(refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress) {
				this.showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and dropped along with the pending item and the
		// service reference.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		this.stopBlinking();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the playlist is rebuilt.
			this.savePlaybackState();
			this.expandPlaylist();
			Audio409748.getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share:
			String text = "";
			// The service's title is preferred whenever the service has a track, with a stream's
			// uri appended. Otherwise the playlist's current row is described by
			// buildNowPlayingText, and empty text falls back to the app label.
			if(audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isStream()) {
					if(text.length() > 0) {
						text = text + " ";
					}

					text = text + currentItem.uri;
				}
			} else if(playlist != null && playlist.getCurrentIndex() != -1) {
				text = this.buildNowPlayingText(playlist.getCurrentItem());
			}

			String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getLabel(this, labelResId)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The two shuffle items report themselves as unhandled, so the superclass also
			// receives the item after the mode changes.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved each time the activity leaves the foreground.
		this.savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section with empty text is hidden with its heading and divider.
		if(id == 2) {
			// Dialog 2 is filled only while trackInfoShowing is set and its view exists.
			if(this.trackInfoShowing && this.trackInfoView != null) {
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so that it runs after layout, when the scroll view has
							// content to scroll. The saved offset is applied only when a
							// description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio409748.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Dialog 3 starts the fetch for pendingItem. Live streams, assets and files each use
			// their own task, and their listeners get this activity and the item.
			final AudioItem item = this.pendingItem;
			if(item != null) {
				if(item.streamInfo.isLive()) {
					// A live stream is fetched only when its uri differs from lastBadHtml;
					// otherwise empty info is shown at once.
					if(this.isBadHtmlChanged(item.uri)) {
						this.pendingItem = item;
						LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Audio409748StreamInfoListener(this, item));
						this.pendingTask = liveTask;
						liveTask.execute(new String[]{item.uri});
						return;
					}

					this.showTrackInfo(item, TrackInfo.empty());
					return;
				}

				this.pendingItem = item;
				Audio409748TrackInfoReceiver receiver = new Audio409748TrackInfoReceiver(this, item);
				if(item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(receiver);
					this.pendingTask = assetTask;
					try {
						String uri = item.uri;
						// A dialog restored before the playlist is loaded back has no folder.
						String folder = this.playlist != null ? this.playlist.folder : null;
						// A non-empty folder prefixes the asset name: folder "audio" and uri
						// "a.mp3" open "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch(IOException e) {
						e.printStackTrace();
						// A failure to open the asset clears the pending fetch, and the error
						// runnable is posted.
						this.pendingTask = null;
						this.pendingItem = null;
						if(this.handler != null) {
							this.handler.post(new Audio409748TrackInfoErrorRunnable(this, item));
						}

						return;
					}
				}

				FileInfoTask fileTask = new FileInfoTask(receiver);
				this.pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}

			if(this.handler != null) {
				// With no item there is nothing to fetch, so a dismiss runnable is posted.
				this.handler.post(new Audio409748DismissTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes before the menu shows.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch(this.getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The pending request fields are always cleared afterwards, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// grantResults can be empty when the request is interrupted, so both its length and
			// its first result are checked.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.permissionTrackIndex, 1);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setRingtoneFromItem(this.permissionTrackIndex, 2);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Request code 3 sets type 4, the alarm sound.
				this.setRingtoneFromItem(this.permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		if(playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio409748_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item survives recreation, so onCreate can restore the fetch.
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live dialog, so the restored dialog reopens at the
		// same place.
		if(trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// Binds AudioService with a START intent and then the cache service, registers each local
		// receiver, and finally draws the controls, which stay disabled until the service
		// connects.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dalvito.daddyyankeenewsongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		this.updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written out before the activity stops unless the manager is
		// already saving or expanding.
		if(playlistExpandable && !Audio409748_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancelling lets the check task stop between rows.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only a connection that was bound is unbound, since the platform throws
		// IllegalArgumentException for a connection it does not know.
		if(serviceBound || serviceBinding) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Both views are looked up again on the next updateControls, which then also refreshes the
		// title.
		titleView = null;
		seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the control bar colour unchanged. The foreground colour goes
		// to applyThemeColors, where -1 means the theme's colour.
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
	 * modes, sync the service and refresh the list and icons. LOADED also saves the playlist and
	 * updates the controls and blinking, while EXPANDED clears the refresh progress. NOT_LOADED
	 * starts an expansion, and an ERROR carrying ERROR_EXPANDING clears the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service gets the new playlist only
				// when it is bound and holds either no playlist or one that isSameAs the old one.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio409748_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateControls();
					if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			if("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio409748.this.expandPlaylist();
				return;
			}

			if("com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio409748_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				Audio409748.this.hideRefreshAction();
				return;
			}

			if(!"com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvito.daddyyankeenewsongs.Audio409748.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS");
				if(status != null) {
					switch(PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio409748.this.hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A row's offline copy changed state: the list is redrawn so the row shows it.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Audio409748.this.isServicePlayingPlaylist()) {
				return;
			}

			if("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED".equals(action)) {
				// Each state sets the buttons and the blinking. Preparing shows the new title and
				// zeroes progress, stopped resets progress and blanks the title, playing refreshes
				// every control, and paused makes the time blink. The list is then redrawn so rows
				// show the new state.
				String state = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.STATE");
				intent.getIntExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlayerState.valueOf(state)) {
				case Preparing:
					if(audioService != null) {
						Audio409748.this.setTrackTitle(audioService.getTrackTitle());
					}

					Audio409748.this.updatePlayButtons(true);
					Audio409748.this.stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}

					Audio409748.this.setCurrentTimeText("0:00");
					break;
				case Stopped:
					Audio409748.this.resetProgress();
					Audio409748.this.updatePlayButtons(false);
					Audio409748.this.stopBlinking();
					if(statusText != null && !statusText.equals(Audio409748.this.getString(R.string.no_track))) {
						Audio409748.this.setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					Audio409748.this.updatePlayButtons(true);
					Audio409748.this.stopBlinking();
					break;
				case Paused:
					Audio409748.this.updatePlayButtons(false);
					Audio409748.this.startBlinking();
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.dalvito.daddyyankeenewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					Audio409748.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. Text that arrives while stopped is blanked
				// unless the title already shows the placeholder.
				if(nowPlaying != null && nowPlaying.length() != 0) {
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(Audio409748.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio409748.this.getString(R.string.no_track);
				}

				Audio409748.this.setTrackTitle(nowPlaying);
				return;
			}

			// ERROR shows its message in the title; TRACK_CHANGED changes nothing here.
			if(!"com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvito.daddyyankeenewsongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					Audio409748.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Reconciles the cache state of every playlist item with the files on disk and the player state.
	final class PlaylistCacheTask extends AsyncTask {
		Audio409748 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if(this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if(this.activity.audioCacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.flagged) {
									if(!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path))) {
										this.activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								if(downloadAllowed && status == CacheItem.Status.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
										this.activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if(samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.Status playbackStatus;
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										playbackStatus = CacheItem.Status.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										playbackStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if(!this.activity.audioService.isPaused()) {
										// A stopped player leaves the current row's cache status
										// unchanged.
										continue;
									}

									service = this.activity.audioCacheService;
									playbackStatus = CacheItem.Status.PAUSED;
								}

								service.setItemStatus(uri, playbackStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = this.activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem audioItem = this.activity.playlist.getItem(index);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(this.activity.audioCacheService.isItemDownloaded(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if(cacheItem.flagged) {
									if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}

									this.activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									if(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.path)) {
										this.activity.audioCacheService.setItemFlag(uri, true);
									} else {
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws only when the task was not cancelled and something changed.
			Boolean changed = (Boolean)result;
			if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
