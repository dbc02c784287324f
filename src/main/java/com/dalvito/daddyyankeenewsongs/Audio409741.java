/*
 * Lists one playlist of tracks and plays them through a bound AudioService, downloads them through
 * a bound AudioCacheService, and loads, expands and saves the playlist through
 * Audio409741_PlaylistManager. onStart binds both services and registers four local broadcast
 * receivers, and onStop undoes this, so callbacks reach the activity only between those calls.
 * PlaylistManagerReceiver installs the manager's playlist after a load or expansion, hands it to
 * the player and rebinds the list, while player broadcasts drive the seek bar, times, title and
 * play/pause buttons. Shuffle and repeat modes persist in shared preferences and are pushed to
 * both the local and the service playlist.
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
import android.media.RingtoneManager;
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
 * The activity is itself the click listener for the player buttons and the row-click and row
 * context-menu listener for AudioListAdapter. So onClick, onItemClick and onRowCreateContextMenu
 * receive events from views and rows set up in onCreate and refreshList. Lifecycle callbacks,
 * service connections, receivers and a background task share most of the state through fields.
 * Nearly every use of a service or view is null-checked because binding and view lookup happen
 * asynchronously or lazily.
 */
public class Audio409741
extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be reached
     * for the "material" style, passing this activity.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Primary color from the last toolbar swatch, used as the background of the music controls
     * bar. It is only updated when the swatch reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means the label resource has not been looked up yet. onCreate fills it once from
     * AppInfo.getLabelId, and the share actions use it for the fallback "listening to" text when a
     * track gives no label.
     */
    int labelResId = -1;

    //////////////////////////////////////
    private AudioCacheManager cacheStatus;
    /**
     * Background pass that reconciles cache entries with the files on disk and with the player. It
     * is created each time the cache service connects, and onStop cancels and clears it so it does
     * not keep running past the binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the binder in playerConnection.onServiceConnected and set to null in onDestroy.
     * Until the connection arrives it is null, so every control path checks it first and most of
     * them do nothing without it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. When it is null, the download and delete actions send
     * intents to AudioCacheService instead of calling it directly, while pause-download and reset
     * need it bound.
     */
    private AudioCacheService cacheService;
    //////////////////////////////////////
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while the dialog shows,
     * restored in onCreate and applied after the description is laid out. It is reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog(2) and
     * carried through the saved state. A null or empty value hides its section, except the title,
     * which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable. A non-null value after a restore makes onCreate treat track info as pending,
     * which makes the saved playlist load with a maximum age of 0 instead of a day.
     */
    AudioItem pendingItem;
    /**
     * Task that is fetching info for pendingItem. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it once results arrive.
     */
    PlaybackTask pendingTask;
    /**
     * URI that hasNewHtml compares against. A live stream whose URI equals this value skips the
     * lookup task and shows empty info. It is volatile, so a write from any thread is seen by
     * readers on other threads, and it is carried through the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; its OK button and its cancel both
     * clear it. It is saved with the instance state. While it is true, onCreate loads the playlist
     * with a maximum age of 0 and onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    //////////////////////////////////////
    private Playlist playlist;
    /**
     * Looked up in refreshControls and cleared in onStop. Its max is the service's duration and
     * its progress the service's position, in the units the service reports.
     */
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    /**
     * Local in-process broadcast manager. All four receivers below register and unregister through
     * it, so they only hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers a receiver only when the field is null, and onStop unregisters it and nulls
     * the field, so repeated start and stop cycles never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    //////////////////////////////////////
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before refreshItem existed;
     * onCreateOptionsMenu starts it once the item is found. It is saved as
     * StartProgressWhenActionReady so the request survives rotation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the track resources describe a playlist that the manager must expand. It decides
     * between loading a saved JSON playlist and building one directly from resources, and whether
     * onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh action. It is set when the playlist is expandable
     * and carried across rotation.
     */
    private boolean needRefreshAction;
    /**
     * When true and no autoPlayTrack is set, track 0 is played as soon as both the playlist and
     * the player service are available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when state is retained for a configuration change and cleared in the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;

    // Run-time permission request code
    private int permissionRequestCode = -1;
    /**
     * Row chosen for a ringtone, notification or alarm action while permissions are requested.
     * With permissionRequestCode, which holds the sound group 1 to 3, it survives the
     * write-settings screen and the permission prompt. Both are -1 when nothing is pending, and
     * every outcome resets them.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and shown again. Several paths compare it with the no_track string to decide
     * whether to overwrite or blank the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused for every message, so quick repeated mode changes replace the text of the
     * visible toast rather than queueing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Track to start automatically, read from the launching intent's AutoPlayTrack extra; -1 means
     * none. refreshList or the player connection uses it once both the playlist and the service
     * exist, then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Tint for the transport buttons and time labels, and for the shuffle and repeat icons when
     * those modes are on. applyThemeColors replaces it when given a color or when the toolbar
     * theme resolves.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons when their mode is off. It starts equal to activeColor
     * and is derived from the toolbar theme when one resolves.
     */
    private int inactiveColor = -536870913;

    /**
     * True from the player connection's arrival until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so a second onStart or playTrack does not bind again while the
     * first connection is still pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * True while the cache service connection is up; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    /**
     * Feature switches for the row context menu. Each one gates both adding its menu entry and
     * running the chosen action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility that the next blinker tick gives the elapsed-time view. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run there. It is used to show and dismiss the track info dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded at creation.
     */
    private int lastRotation = -1;


    //////////////////////////////////////
    // Pre-checks
    //////////////////////////////////////
    private boolean canWriteSettings() {
        // Below Marshmallow there is no runtime check for system settings, so writing counts as
        // allowed. From Marshmallow on, the system is asked on each call.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Treats the device as having a phone radio unless the telephony service reports
     * PHONE_TYPE_NONE; a missing telephony service also counts as cellular. The result gates the
     * ringtone menu entry and the ringtone action.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = 
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //////////////////////////////////////
    // Protected methods
    // get activity title or type for analytics
    //////////////////////////////////////
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio409741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event" from the lower-cased activity type.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //////////////////////////////////////
    // Protected methods
    // Hierarchy and navigation related 
    //////////////////////////////////////
    @Override
    protected boolean isParentReachable() {
        // The shared ThemeHelper decides, for the "material" style, whether the parent screen can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // This is the list screen, not a detail screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from the activity_000_classes array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //////////////////////////////////////
    // Protected methods
    // Called from Activity events
    //////////////////////////////////////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //////////////////////////////////////
    // Private methods
    // Click handlers
    //////////////////////////////////////
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. A view with any other id falls through and nothing
        // happens.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service before starting it, so the
                // service plays the list shown here. resumePosition 0 makes the track start from
                // its beginning.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // The action and class come from the bound service, so the intent targets the
                    // service instance that answered the binding. TRACK_INDEX is the playlist's
                    // current index, or 0 without a playlist.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist, or none, only the local selection moves
                // back and the list is redrawn to show it; no playback starts.
                if (this.isPlayingPlaylist()) {
                    // The service plays this playlist, so let it skip back
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors prev. Without the service on this playlist only the local selection
                // advances, with MANUAL as the reason.
                if (this.isPlayingPlaylist()) {
                    // The service plays this playlist, so let it skip ahead
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the persisted mode as the
                // current state, and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example,
                // a press while repeating one song switches to repeating all songs and says so in
                // a toast.
                switch (repeatMode) {
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    //////////////////////////////////////
    // Protected methods
    // Action and overflow menus
    //////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled, the item is shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spin requested before the
        // menu existed starts here. Without the action, refreshItem is nulled, so later requests
        // are only recorded as pending.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the persisted modes are
        // checked, so the menu reflects changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off entry is the default if a repeat mode is not listed below.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true. Unhandled items, and the shuffle entries after their
        // mode is applied, are offered to the superclass.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.refresh) {
            // Refresh first stores the list's scroll position, then asks the manager to expand the
            // playlist again from resources, which also starts the refresh spinner.
            this.savePlaybackPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (itemId == R.id.share) {
            // Share text prefers the service's track. A title "Song" gives the listening_to text
            // for "Song", and a stream adds its URI after a space. Without a service track,
            // buildTrackLabel is used for the playlist's current row; if both give nothing, the
            // app label fills the text.
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                // A title equal to the no_track text is not shared as a track name.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = this.buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getLabel(this, labelResId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries apply the mode without a toast and still report unhandled, so
            // the superclass also sees the selection.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries apply only when a playlist is present. Without one, the selection
            // goes to the superclass and the mode is unchanged.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
        }
        else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    //////////////////////////////////////
    // Protected methods
    // Context menu
    //////////////////////////////////////
    @Override
    public void onRowCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the row's menu only for a valid index. Each entry's group id names the action (6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row
        // index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is only offered on devices with a phone radio.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the playlist index chosen in onRowCreateContextMenu. -1 is not a track and
        // goes to the superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
            // Sound groups 1 to 3 first make sure system settings can be written, sending the user
            // to the settings screen if not. Otherwise they go on to the storage permission, which
            // finally applies the sound.
            case 1: // Ringtone
                if (!ringtoneEnabled) {
                    break;
                }

                // Marshmallow needs a run-time permission to use the system ringtone manager
                if (!canWriteSettings()) {
                    // Stores the group and the row so that onActivityResult can go on with the
                    // storage step when the settings screen returns.
                    this.requestWriteSettingsPermission(1, itemIndex);
                }
                else {
                    this.requestStoragePermission(1, itemIndex);
                }
                break;

            case 2: // Notification sound
                if (!notificationEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    this.requestWriteSettingsPermission(2, itemIndex);
                }
                else {
                    this.requestStoragePermission(2, itemIndex);
                }
                break;

            case 3: // Alarm sound
                if (!alarmEnabled) {
                    break;
                }

                if (!canWriteSettings()) {
                    this.requestWriteSettingsPermission(3, itemIndex);
                }
                else {
                    this.requestStoragePermission(3, itemIndex);
                }
                break;

            case 4: // Share
                if (!shareEnabled) {
                    break;
                }

                // Share builds a text intent for the chosen row. error picks the toast shown when
                // the playlist or the row is missing.
                Intent shareIntent = null;
                int error = 0;
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        String text = buildTrackLabel(trackItem);
                        // buildTrackLabel is empty when the item has no title and no URI.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getLabel(this, labelResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        error = R.string.error_could_not_get_selected_item;
                    }
                }
                else {
                    error = R.string.error_no_playlist;
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                else {
                    Toast.makeText(
                            this, error, Toast.LENGTH_LONG).show();
                }
                break;

            case 6: // Track info
                // pendingItem is set before the progress dialog is shown, because
                // onPrepareDialog(3) reads it to choose and start the info lookup.
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackItem.streamInfo.isLive();
                        this.pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play. A PLAY intent for this row carries the playlist id, the
            // manager's action prefix, the title and a pending load intent for the saved playlist.
            // It is wrapped in a PendingIntent and handed to the cache service as the autoplay
            // intent. Live streams and rows that cannot be downloaded are skipped.
            case 11: // Play, download, then play
                boolean started = false;
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        // Don't download live streams
                        if (!trackItem.streamInfo.isLive()) {
                            // Distinct request codes keep these PendingIntents from matching
                            // earlier ones with the same action and target, which would be reused
                            // with their old extras.
                            int id = IdGenerator.next();
                            Intent playIntent = new Intent(
                                    "com.dalvito.daddyyankeenewsongs.audio.action.PLAY", 
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", 
                                    itemIndex);
                            playIntent.putExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_ID", 
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_MANAGER_PREFIX", 
                                    Audio409741_PlaylistManager.getActionPrefix());
                            String title = trackItem.title;
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TITLE", title);
                            }
                            // The load intent names the playlist's JSON file, so the receiver of
                            // the play intent can have the manager load this playlist from it.
                            Intent loadIntent = Audio409741_PlaylistManager.createLoadIntent(
                                    this, "Audio409741_playlist.json");
                            playIntent.putExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.PLAYLIST_LOAD_INTENT", 
                                    PendingIntent.getService(this, IdGenerator.next(), 
                                            loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, id, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service takes the download directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with the FROM_URI,
                                // AUTOPLAY and AUTOPLAY_INTENT extras.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD", 
                                            null, 
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.dalvito.daddyyankeenewsongs.extra.FROM_URI", 
                                            trackItem.uri);
                                    intent.putExtra(
                                            "com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", 
                                            true);
                                    intent.putExtra(
                                            "com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY_INTENT", 
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                started = true;
                            }
                            else {
                                Toast.makeText(this, 
                                        R.string.error_unable_to_start_audio_service, 
                                        Toast.LENGTH_LONG).show();
                                // Without a pending intent, the error is shown and the switch is
                                // left, so no analytics call follows.
                                break;
                            }
                        }
                    }
                }
                if (started) {
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;

            // Plain download. The row is queued without autoplay, by a direct call when the cache
            // is bound or by a DOWNLOAD intent otherwise.
            case 12: // Download
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        // Don't try to download live streams
                        if (!trackItem.streamInfo.isLive()) {
                            String uri = trackItem.uri;
                            if (cacheService != null) {
                                cacheService.queueDownload(uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvito.daddyyankeenewsongs.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dalvito.daddyyankeenewsongs.extra.FROM_URI", 
                                        uri);
                                intent.putExtra(
                                        "com.dalvito.daddyyankeenewsongs.extra.AUTOPLAY", 
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it, the selection does nothing.
            case 13: // Pause download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Both of these groups start the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(itemIndex);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the row is
            // playable. They also clear the service's auto-start flag and its resume position.
            case 16: // Pause
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isPlayable(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Reset
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Reset seeks the service to 0 when it plays this playlist. In every case the
                    // cached download progress of the row is set to 0 when the cache is bound.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && 
                            this.playlist.isPlayable(itemIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(
                                    this.playlist.getItemKey(itemIndex), 
                                    0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setDownloadProgress(
                                this.playlist.getItemKey(itemIndex), 
                                0);
                        changed = true;
                    }
                    // The list is redrawn only when a position or a download progress was actually
                    // reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete removes the row's cache entry through the bound service, or with a DELETE
            // intent carrying FROM_URI when the service is unbound.
            case 19: // Delete
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.dalvito.daddyyankeenewsongs.AudioCache.action.DELETE", 
                                    null, 
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.FROM_URI", 
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups, like the -1 id, are left to the superclass.
            default:
                handled = false;
                break;
            }
        }
        else {
            handled = false;
        }

        if (!handled) {
            if (!super.onContextItemSelected(item)) {
                handled = false;
            }
            else {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //////////////////////////////////////
    // Protected methods
    // Activity events
    //////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio409741_activity_title);

        // The music controls layout is inflated in place of the stub. If inflation yields nothing,
        // the stub is hidden.
        ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the stub's inflated layout under its own id, music_controls, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached, so each one is looked up only while its field is still
        // null. All player buttons route to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, and the linear layout manager lays out rows vertically.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.labelResId == -1) {
            labelResId = AppInfo.getLabelId(this);
        }

        // trackInfoPending is true when the saved state had the info dialog showing or an info
        // lookup in progress. It makes the saved playlist load with a maximum age of 0 instead of
        // one day.
        boolean trackInfoPending;
        // Restores the track info dialog, the title text, the refresh spinner and the
        // expandability flags from the keys that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes back into the title view at once.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // Get flag indicating if expanding a podcast was pending before the screen was rotated
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Get flag indicating if playlist can be expanded
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack, when present, names the row to play once both the playlist and the
        // service are ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON file and
        // PlaylistManagerReceiver installs it later; any other playlist is built at once from the
        // resource arrays and shown. When the manager is busy, its result arrives by broadcast, so
        // only the flags and the spinner are set up here.
        if (!Audio409741_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist can be expanded
            this.playlistExpandable = 
                    Playlist.isExpandable(
                            this, R.array.Audio409741_track_types, 
                            R.array.Audio409741_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // A day is the maximum age of the saved playlist. When track info is showing or
                // pending after a restore, 0 is passed instead.
                this.loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // The storage key and playlist id are the same ones expandPlaylist uses, so a
                // playlist built here and one produced by expansion carry the same key and id.
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.storageKey = "Audio409741/playlist_734230_679314_409741";
                Playlist.Expander resourceBuilder = builder.withResources(this, R.array.Audio409741_track_files, 
                        R.array.Audio409741_track_titles, 
                        R.array.Audio409741_track_descriptions, 
                        R.array.Audio409741_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else {
            // After a restore the saved flags are kept; on a fresh start they are computed again
            // from the resource arrays. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                // Determine if the playlist can be expanded
                needRefreshAction = playlistExpandable = 
                        Playlist.isExpandable(
                                this, R.array.Audio409741_track_types, 
                                R.array.Audio409741_track_files);
            }
            if (Audio409741_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad banner goes into contentAdLayout.
        AdHelper.showAd(
                this, 
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display's rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate. pendingItem is written only when set, so a
        // restore without it leaves the field null.
        super.onSaveInstanceState(outState);
        AudioItem item = this.pendingItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view and stored only while the dialog
        // shows; at other times no scroll offset is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY(); 
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type and the bindings are refreshed on every start because onStop releases
        // them.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START intent, with player type 0, creates the service if needed and binds it. A bind
        // is issued only when the service is neither bound nor pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalvito.daddyyankeenewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra(
                    "com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain class intent and unbound in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The filter lists every player broadcast that AudioServiceReceiver tells apart.
            IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Ringtone results arrive as RINGTONE_SET or ERROR.
            IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the PlaylistReceiver
        if (playlistReceiver == null) {
            // PlaylistManagerReceiver hears the loaded, not-loaded, saved, expanded and error
            // broadcasts of this screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Cache status changes for any row arrive as STATUS_CHANGE.
            IntentFilter filter = new IntentFilter("com.dalvito.daddyyankeenewsongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Draws the controls with whatever service reference is present; when the connection
        // arrives, onServiceConnected draws them again.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding; expansions started here ask the manager to save afterwards.
        if (this.playlistExpandable && !Audio409741_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled before unbinding, so its loop stops at the next row check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound when bound or still connecting, so the next start binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister from PlaylistReceiver
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again. Stopping the
        // animation also clears any pending spin.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling a running info lookup keeps its result from being delivered through
        // onPostExecute. The service reference is dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, based on the manager's last recorded
        // status: EXPANDED expands again from resources and SAVED reloads the JSON file.
        if (this.playlistExpandable) {
            // Refresh the ad
            AdHelper.resume();
            PlaylistStatus status = 
                    Audio409741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // When the saved playlist is older than 24 hours, the manager is
                // asked to load it under the same age limit.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list's scroll position and the playback selection are stored on every pause, so
        // refreshList can restore them.
        savePlaybackPosition();
        configChanging = false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the controls' background as it is. The secondary color,
        // which may be -1, is passed on to tint the controls again.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = 
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed load, the banner in contentAdLayout is filled
        // again.
        super.onDelayedAdLoad();

        // Replace the ad in the banner, if available
        AdHelper.showAd(this, 
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //////////////////////////////////////
    // Create views
    //////////////////////////////////////
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////
    // Dialogs
    //////////////////////////////////////
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the gathered track info, and dialog 3 is the indeterminate progress shown
        // while it is gathered. Other ids go to the superclass.
        switch (id) {
        case 2:
            // The view is kept in a field because onPrepareDialog and onSaveInstanceState reach
            // into it after creation.
            trackInfoView = 
                LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, 
                                int which) {
                            // Closing the dialog with OK and cancelling it both clear the flag, so
                            // a later rotation does not show it again.
                            showingTrackInfo = false;
                        }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                        })
                    .create();
            
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
            // request builds a fresh one. When no task is pending, cancelling changes nothing
            // here.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
                });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs each time a dialog is shown, so the info sections are rebuilt from
        // the current fields every time.
        if (id == 2) {
            // Filled only while showingTrackInfo is set. Artist, album, year, metadata and
            // description each have a heading, a divider line and a text view, shown together when
            // the value is non-empty and hidden together otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? 
                                    this.trackInfoTitle : 
                                        getString(R.string.track_has_no_title));
                }
                View label = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && 
                        this.trackInfoArtist.length() > 0) 
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && 
                        this.trackInfoAlbum.length() > 0) 
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && 
                        this.trackInfoYear.length() > 0) 
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && 
                        this.trackInfoShoutcast.length() > 0) 
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                label = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = 
                        (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && 
                        this.trackInfoDescription.length() > 0) 
                {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog has laid out the
                        // text. It restores the offset saved before rotation, or 0 for new info.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Showing the progress dialog starts the lookup for pendingItem. Results come back
            // through showTrackInfo or through the error runnable.
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried with LiveStreamInfoTask unless hasNewHtml rejects the
                // URI; in that case empty info is shown straight away.
                if (item.streamInfo.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Audio409741StreamInfoListener callback = new Audio409741StreamInfoListener(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    // Recorded files use AssetInfoTask for bundled assets and FileInfoTask for
                    // other URIs, and both report to the same receiver.
                    this.pendingItem = item;
                    Audio409741TrackInfoReceiver receiver = new Audio409741TrackInfoReceiver(this, item);
                    if (item.isAsset()) {
                        // Get file info from an asset resource
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        pendingTask = task;
                        try {
                            String file = item.uri;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". A dialog
                            // restored before the playlist is loaded back has no folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            // openFd throws IOException when the asset is missing or is stored
                            // compressed in the APK.
                            task.execute(new AssetFileDescriptor[] {
                                this.getAssets().openFd(file)});
                        }
                        catch (IOException ex) {
                            // On failure the pending state is cleared and the error runnable is
                            // posted rather than run, so the dialog changes happen after
                            // onPrepareDialog returns.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio409741TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(receiver);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to look up, a runnable is posted to close the progress dialog after
                // onPrepareDialog returns.
                this.handler.post(new Audio409741DismissTrackInfoRunnable(this));
            }
        }
    }

    //////////////////////////////////////
    // Private methods
    // Utilities
    //////////////////////////////////////
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist isSameAs this one. Controls and
        // broadcasts are gated on it, so a service playing another playlist does not drive this
        // screen.
        return this.audioService != null && 
                playlist != null && 
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setRepeatMode(
            Playlist.RepeatMode newRepeatMode, 
            String message) {
        // Pushes the mode to the service, the local playlist and the icon, then persists it by
        // enum name, with commit writing before it returns. A null or empty message, as from the
        // menu, shows no toast.
        if (this.audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The persisted mode wins, and it defaults to OFF when nothing is stored. valueOf throws
        // if the stored text is not a RepeatMode name. The fallbacks apply only when the
        // preferences object is null.
        Playlist.RepeatMode repeatMode = 
                (prefs == null ? null : 
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())));
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                // Default value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setShuffleMode(
            Playlist.ShuffleMode newShuffleMode, 
            String message) {
        // The local playlist is shuffled again on each switch to SHUFFLE. The service playlist
        // also gets the mode, and it is shuffled only when there is no local playlist or
        // hasSameOrder reports that its order differs from the local one.
        if (this.playlist != null) {
            this.playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null ? true : 
                    !servicePlaylist.hasSameOrder(this.playlist)) 
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(newShuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // Resolved the same way as getRepeatMode, stored under PLAYLIST_MODE, with SEQUENTIAL as
        // the default.
        Playlist.ShuffleMode mode = 
                (prefs == null ? null : 
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())));
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // Default value
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The playlist reaches the manager through the manager's static current-playlist slot, not
     * through the intent; the intent only names the JSON file.
     */
    private void savePlaylist() {
        // Save the hosted playlist
        Intent intent = new Intent(
                "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.SAVE", 
                null, this, Audio409741_PlaylistManager.class);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", 
                "Audio409741_playlist.json");
        Audio409741_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles; NOT_LOADED starts an expansion. maxAge is passed through
     * unchanged.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.LOAD", 
                null, 
                this,
                Audio409741_PlaylistManager.class);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", 
                "Audio409741_playlist.json");
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAge);
        this.startService(intent);
    }

    /**
     * Puts a playlist built without resources, carrying this screen's storage key, id and current
     * modes, into the manager's slot. The manager is then asked to fill it from the four resource
     * arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.action.EXPAND", 
                null, 
                this.getApplicationContext(), 
                Audio409741_PlaylistManager.class);
        Playlist.Expander builder = new Playlist.Expander(this);
        builder.storageKey = "Audio409741/playlist_734230_679314_409741";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.playlistId = this.getClass().getName();
        Audio409741_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio409741_track_files);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio409741_track_titles);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio409741_track_descriptions);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio409741_track_types);
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.FILENAME", 
                "Audio409741_playlist.json");
        intent.putExtra(
                "com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * With the menu item present, the call is applied to it and the pending flag is cleared.
     * Without the item, the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.b(refreshItem);
            refreshSpinning = false;
        }
        else {
            // Start once the refresh item exists
            refreshSpinning = true;
        }
    }

    /**
     * Acts on the item when it is present, and in every case drops a pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.g.a(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The one click listener receives both buttons and tells them apart by its which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message, 
            DialogInterface.OnClickListener successListener, 
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, successListener);
        builder.setNegativeButton(android.R.string.cancel, successListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the active tint comes from the toolbar theme's control color and stays unchanged if
     * that attribute does not resolve; any other value is used directly. The inactive tint is
     * derived from the active one through the same theme. Transport buttons and time labels get
     * the active tint, and shuffle and repeat get the inactive one until their update methods
     * change it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = 
                    ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeAttrs.getControlColor(
                        ThemeAttrs.loadTheme(this, toolbarThemeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = 
                ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = 
                ThemeAttrs.deriveInactive(ThemeAttrs.loadTheme(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The mode preferences live in a file named for the audio activity, separate from
     * getPreferences, which savePlaybackPosition uses for this activity's list state.
     */
    private SharedPreferences getPrefs() {
        return 
            getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's own preferences. refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored instead so the restored scroll position
            // stays valid.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(
                                "playerState", 
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",  
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
        // Only the ringtone, notification and alarm types are valid. Any other value throws
        // IllegalArgumentException, so callers must map menu group 3 to TYPE_ALARM.
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException(
                "Invalid type: " + soundType);
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = 
                    (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        // The time views are looked up lazily and cached in their fields.
        if (this.currentTimeView == null) {
            this.currentTimeView = 
                    (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = 
                    (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /*
     * Show the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service shows the pause button only when it is playing this playlist; while it
        // plays another playlist, the play button stays.
        boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Permissions
    private void requestWriteSettingsPermission(int settingsType, int itemIndex) {
        // Remembers the group and the row, then asks the user before opening the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // handles. Declining or cancelling clears the pending request.
        this.permissionRequestCode = settingsType;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = 
                                    new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(
                                    Uri.parse(
                                            "package:com.dalvito.daddyyankeenewsongs"
                                    )
                            );
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The request code equals the sound group, 1 to 3, so onRequestPermissionsResult can tell
     * which sound to apply. Without the permission, a rationale dialog comes first when the system
     * suggests one. With it, the sound is applied at once and the pending request is cleared.
     */
    private void requestStoragePermission(int settingsType, int itemIndex) {
        this.permissionRequestCode = settingsType;
        this.pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                    PackageManager.PERMISSION_GRANTED) 
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
    
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still holds the group here, since only
                                    // declining or cancelling clears it.
                                    ActivityCompat.requestPermissions(
                                            Audio409741.this, 
                                            new String[] { 
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, 
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        settingsType);
            }
        }
        else {
            // Context-menu groups 1, 2 and 3 map to the ringtone, notification and alarm types, the
            // values getSoundTypeName accepts.
            switch (settingsType) {
            case 1:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String permissions[], 
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types chosen in the context menu. A grant applies the
        // sound to pendingTrackIndex, mapping 3 to TYPE_ALARM.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }
        // Every result, granted or not, ends the pending request.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, 
                                    int resultCode, 
                                    Intent data) {
        // Code 50 is the return from the write-settings screen. If writing is now allowed and a
        // request is pending, the storage step goes on with the stored group and row; otherwise
        // the request is dropped.
        switch (requestCode) {
        case 50:
            // Returning from the write settings screen
            if (this.canWriteSettings()) {
                if ((this.permissionRequestCode != -1) && 
                    (this.pendingTrackIndex != -1)) 
                {
                    // Request storage permission
                    requestStoragePermission(
                            this.permissionRequestCode, 
                            this.pendingTrackIndex);
                }
            }
            else {
                // App cannot access settings on this device
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void stopBlinking() {
        // Shows the time steadily. Before the view is found, nothing changes.
        if (this.blinker != null) {
            if (currentTimeView != null) {
                this.blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved listIndex. After that, a pending auto-play starts once both the playlist and the
     * service exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = 
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio409741);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play once the playlist is available
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack 2 with a stopped service plays row 2. If the service is
            // paused on this same playlist nothing starts, and in both cases the request is used
            // up.
            if (autoPlayTrack >= 0) {
                boolean isSameAsPlaylist = 
                        playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another
                // playlist. A service paused on this same playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isSameAsPlaylist = 
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsPlaylist)) {
                    this.playTrack(0);
                }
            }
            else {
                // No auto-play is pending, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the local selection first, then starts the service on this playlist at that row.
     * Nothing is sent when the adapter returns no item for the index or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvito.daddyyankeenewsongs.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
        
                // If the connection is not up yet, the play intent is also used to bind; once
                // bound, the controls are redrawn right away.
                if (!serviceBound) {
                        bindRequested = true;
                        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * With the service on this playlist, the seek bar spans the track's duration and shows the
     * current position, and a -1 from the service shows as 0 and 0:00. The title is overwritten
     * only when none is shown or it reads no_track. While playing, progressUpdater is scheduled
     * one second out. Otherwise everything returns to the idle state.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (this.titleView == null || 
                        this.statusText == null || 
                        statusText.equals(getString(R.string.no_track))) 
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String currentTime = (position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(
                                this.progressUpdater, 
                                DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing; the elapsed time
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, 
                            int progress, 
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // The buttons follow isPlaying, and updatePlayPauseButtons also checks that this
                // playlist is the one playing.
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative row indexes are ignored.
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);

        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The lookup callbacks call this, possibly off the main thread, so it clears the pending state
     * at once and posts the dialog work to the handler.
     */
    void showTrackInfo(
            final AudioItem item, 
            final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide "Getting track info" dialog
                    removeDialog(3);
                    // metaData stays empty unless real info arrived, and an empty value hides the
                    // metadata section.
                    String metaData = "";
        
                    // Build the track info
                    if (info != null && info != TrackInfo.empty()) {
                        // TrackInfo.empty() is compared by reference. With real info, the title
                        // gains the summary after a blank line, so "T" and "S" give T, two line
                        // separators, then S. The metadata block lists the online status (a
                        // nonzero status means online), listeners, peak, maximum and bitrate on
                        // separate lines.
                        String line = System.getProperty("line.separator");
                        // Title
                        if (info.getSummary().length() > 0) {
                            trackInfoTitle = item.title + line + line + info.getSummary();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Artist, album, year
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // Shoutcast/ICY metadata
                        metaData = getString(
                                (info.status != 0 ? 
                                        R.string.metadata_status_online : 
                                        R.string.metadata_status_offline));
                        metaData += line;
                        metaData += getString(
                                R.string.metadata_current_listeners, 
                                    info.currentListeners, 
                                    info.uniqueListeners);
                        metaData += line;
                        metaData += getString(
                                R.string.metadata_peak_listeners, 
                                    info.peakListeners);
                        metaData += line;
                        metaData += getString(
                                R.string.metadata_max_listeners, 
                                    info.maxListeners);
                        metaData += line;
                        metaData += getString(
                                R.string.metadata_bitrate, 
                                    info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        // Artist, album, year
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
        
                    // Shoutcast/ICY metadata
                    trackInfoShoutcast = metaData;
        
                    // Description
                    trackInfoDescription = item.description;
        
                    // Show the track info
                    trackInfoScrollY = 0;
                    // The scroll goes back to the top and the flag is set before showDialog, so
                    // onPrepareDialog fills in the new info.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }});
        }
    }

    // The track-info callbacks (TrackInfoReceiver, TrackInfoErrorRunnable) do what showTrackInfo does around the fields.
    void clearPendingTrackInfo() {
        pendingItem = null;
    }

    /**
     * These package-level helpers let the track info callback classes update the same fields that
     * showTrackInfo manages.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTask() {
        pendingTask = null;
    }

    /**
     * Examples: title "T" with album "A" and year "Y" gives "T (A, Y)". A remote item appends "
     * uri". With no title the URI alone is used. A non-empty result is wrapped in "listening to".
     */
    private String buildTrackLabel(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            // Use title and album, artist or year, if available
            String title = item.title;
            if (title != null && title.length() > 0) {
                String attr = "";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isArtist = false;
                boolean isAlbum = false;
                boolean isYear = false;
                if (album != null && album.length() > 0) {
                    isAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    isArtist = true;
                }
                if (year != null && year.length() > 0) {
                    isYear = true;
                }
                // Attributes are listed as album, artist, year, separated by commas, and empty
                // ones are skipped. For example, artist "R" and year "Y" with no album give " (R,
                // Y)". The parentheses appear only when at least one attribute is present.
                if (isAlbum || isArtist || isYear) {
                    attr += " (";
                    if (isAlbum) {
                        attr += album;
                        if (isArtist) {
                            attr += ", " + artist;
                        }
                        if (isYear) {
                            attr += ", " + year;
                        }
                    }
                    else if (isArtist) {
                        attr += artist;
                        if (isYear) {
                            attr += ", " + year;
                        }
                    }
                    else if (isYear) {
                        attr += year;
                    }
                    attr += ")";
                }
    
                // Remote items also get their URI appended
                if (item.isStream()) {
                    trackInfo = title + attr + " " + item.uri;
                }
                else {
                    trackInfo = title + attr;
                }
            }
            else {
                // No title, so use the URI instead
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // An empty label is returned as it is, so callers can use their own fallback.
        return (trackInfo.length() == 0) ? trackInfo : getString(R.string.listening_to, trackInfo);
    }

    /**
     * The checks run in order: external storage must be mounted, the row must exist and not be a
     * live stream, and a ringtone needs a phone radio. Each failure shows a toast. The work itself
     * goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {

        // Check state
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String displayName = getSoundTypeName(type);
            Toast.makeText(
                    this, 
                    getString(
                            R.string.unable_to_set_no_external_storage, 
                            displayName), 
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = 
                    (playlist.isValidIndex(itemIndex) ? 
                            playlist.getItem(itemIndex) : null);
            if (item != null) {
                if (item.streamInfo.isLive()) {
                    Toast.makeText(
                            this, 
                            getString(
                                    R.string.unable_to_set_live_stream, 
                                    getSoundTypeName(type)), 
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasCellular() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(
                            this, 
                            R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_ITEM", 
                        item);
                intent.putExtra(
                        "com.dalvito.daddyyankeenewsongs.SetRingtoneService.AUDIO_FOLDER", 
                        playlist.folder);
                intent.putExtra(
                        "com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_TYPE", 
                        type);
                startService(intent);
            }
            else {
                Toast.makeText(
                        this, 
                        R.string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this, 
                    R.string.error_no_playlist, 
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null URI counts as having nothing new.
     */
    private boolean hasNewHtml(final String uri) {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }

    /**
     * Resolves the cache entry's path through the bound service; the result is false when the
     * service is unbound or the path is empty.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0
                && new File(this.cacheService.getItemPath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's playlist does not match the local one but isSameAs the new
                // one, the service's current item is located in the new playlist. The service's
                // own index is kept if it still points at that item; otherwise indexOf and then
                // indexOfUri search for it. Example: if that item now sits at index 4, index 4
                // becomes current. Any other playlist returns without a handover.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1 || !AudioItem.sameAs(
                            servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) 
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playIndex = newPlaylist.indexOf(item);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The service's player state is copied to the new playlist, then the playlist is
                // handed over with resumePosition 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The binder is a ServiceBinder whose serviceRef yields the service. On connect the controls
     * are redrawn, and a paused track on this playlist starts the time blinking. The playlists are
     * then reconciled: an empty service gets this playlist without auto start, while a service
     * that already holds the same playlist gives its copy to this screen and to the adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Get service and activate
            audioService = 
                    (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // Paused playback on this playlist blinks the time.
            if (audioService != null && isPlayingPlaylist() && 
                    audioService.getState() == AudioService.PlayerState.Paused) 
            {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    // The service already has this playlist, so show its copy
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play runs here when the connection arrives after the playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache selects audio_cache.dat and merges this screen's Audio409741_cache.dat
     * into it, then a CacheSyncTask reconciles the rows in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className, IBinder iBinder) {
            // Get service and activate
            cacheService = 
                    (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio409741_cache.dat");
            // The entries are checked against their files and the player; onStop cancels the check.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio409741.this;
            cacheTask.execute();
        }
    
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound makes the next onStart bind again.
            cacheBound = false;
            cacheStatus = null;
        }
    };
    /**
     * Each tick flips the elapsed time between visible and invisible. It starts when playback on
     * this playlist is paused, and stopBlinking stops it.
     */
    private BlinkController blinker = 
            new BlinkController(new Runnable() {
                // Toggles the visibility of the elapsed time
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                (blinkVisible ? View.VISIBLE : View.INVISIBLE));
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Posts itself again every second while the service plays, so the seek bar and elapsed time
     * follow playback; once playback stops, it stops rescheduling. A -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Update the seek bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // Update the elapsed time
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        // Update the elapsed time
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat in 1 second
                        seekBar.postDelayed(
                                this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint; for ALL_TRACKS the
     * later setColorFilter replaces the theme color set just before it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = 
                (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(
                        inactiveColor, 
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(
                        inactiveColor, 
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and applies the active tint. SEQUENTIAL sets the shuffle
     * drawable again and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = 
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                imageView.setColorFilter(
                        activeColor, 
                        PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                imageView.setImageDrawable(
                    getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(
                        inactiveColor, 
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * Runs in the background over every row, reading the activity's fields directly. For
     * downloaded entries it unflags those whose file is gone, flags DOWNLOADED ones whose file
     * exists, and resets the rest to NONE. With the player bound, it also requeues QUEUED
     * downloads when auto download is on, marks rows that claim to play but are not current as
     * STOPPED, and copies the current row's playing or paused state. Cancellation is checked
     * before each row.
     */
    final class CacheSyncTask 
    extends AsyncTask<Void, Void, Boolean> {
        Audio409741 activity;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean dataSetChanged = false;
            // Synchronizing the cached status can be slow, so it runs in a task thread
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, cachedFileExists is not called and every file counts as
                // missing, so flagged entries are unflagged and DOWNLOADED ones are reset.
                boolean preserveCache = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Get the current item and playback state
                    boolean usePlayerState = 
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and usePlayerState keeps the current-row
                    // status sync off.
                    AudioItem currentItem = 
                            (usePlayerState ? 
                                    activity.audioService.getCurrentItem() : 
                                        AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // See if the item was downloaded previously
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean audioFileExists = 
                                            preserveCache && 
                                                    activity.cachedFileExists(cacheItem.path);
                                    if (!audioFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == 
                                            CacheItem.Status.DOWNLOADED) 
                                    {
                                        boolean audioFileExists = 
                                                preserveCache && 
                                                        activity.cachedFileExists(cacheItem.path);
                                        if (audioFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                                CacheItem.Status cacheStatus = 
                                        cacheItem.status;
                                if (autoDownload && 
                                        cacheStatus == CacheItem.Status.QUEUED) 
                                {
                                    // Restart the queued download
                                    if (item.isDownloadable() && 
                                            !item.streamInfo.isLive()) 
                                    {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING || 
                                        cacheStatus == CacheItem.Status.STREAMING) &&
                                        (!usePlayerState || !isCurrentItem)) 
                                {
                                    // The item is no longer being played
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
        
                            // Synchronize playback status of the current item
                            if (usePlayerState && isCurrentItem) {
                                // A playing service marks the row STREAMING or PLAYING, depending
                                // on isStreaming. A paused one marks it PAUSED. Otherwise the
                                // status stays as it is.
                                CacheItem.Status newStatus = null;
                                if (activity.audioService.isPlaying()) {
                                    newStatus = (activity.audioService.isStreaming() ? 
                                            CacheItem.Status.STREAMING : 
                                                CacheItem.Status.PLAYING);
                                    activity.cacheService.setItemStatus(uri, newStatus);
                                    dataSetChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newStatus = CacheItem.Status.PAUSED;
                                    activity.cacheService.setItemStatus(uri, newStatus);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the flag reconciliation runs. continue skips rows
                    // that needed no change, so those rows do not set dataSetChanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // See if the item was downloaded previously
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean audioFileExists = 
                                            preserveCache && 
                                                    activity.cachedFileExists(cacheItem.path);
                                    if (!audioFileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                    }
                                    else {
                                        // Nothing needs to be changed
                                        continue;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean audioFileExists = 
                                                preserveCache && 
                                                        activity.cachedFileExists(cacheItem.path);
                                        if (audioFileExists) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                    }
                                    else {
                                        // Nothing needs to be changed
                                        continue;
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // true tells onPostExecute to redraw the list.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dataSetChanged) {
            // A cancelled task leaves the list alone.
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // The cached status may have changed, so everything visible must be 
                        // re-bound to reflect that change
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. State changes update the buttons, title,
     * time and blinking and then redraw every row. Position updates move the seek bar, now-playing
     * text updates the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service plays this activity's playlist
            if (!isPlayingPlaylist()) {
                return;
            }
            else if ("com.dalvito.daddyyankeenewsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = 
                        intent.getStringExtra(
                                "com.dalvito.daddyyankeenewsongs.extra.STATE");
                intent.getIntExtra(
                        "com.dalvito.daddyyankeenewsongs.extra.PLAYER_TYPE", 
                        0);
                // valueOf fails when STATE is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = 
                        AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                // Preparing shows the new title, the pause button and a zero time. Playing redraws
                // all the controls, which also schedules progressUpdater again.
                case Preparing:
                    // Update UI
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshControls();
                    // Update UI
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and makes the elapsed time blink.
                case Paused:
                    // Update UI
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Stopped zeroes the seek bar and the time and blanks the title unless it already
                // reads no_track.
                case Stopped:
                    // Update UI
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track))) 
                    {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The player state may have changed
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the playback position when the track is playing
            else if ("com.dalvito.daddyyankeenewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and elapsed time move only once the seek bar has been looked up; a
                // missing SEEK_POSITION counts as 0.
                if (seekBar != null) {
                    int position = 
                            intent.getIntExtra(
                                    "com.dalvito.daddyyankeenewsongs.extra.SEEK_POSITION", 
                                    0);
                    // Update the seek bar
                    seekBar.setProgress(position);
                    // Update the elapsed time
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.dalvito.daddyyankeenewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and a title other
                // than no_track is shown, the title is blanked instead.
                String message = 
                        intent.getStringExtra(
                                "com.dalvito.daddyyankeenewsongs.extra.NOW_PLAYING_TEXT");
                // Update UI
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else if (audioService != null && 
                    (audioService.getState() == AudioService.PlayerState.Stopped && 
                        statusText  != null && !statusText.equals(getString(R.string.no_track)))) 
                {
                    message = "";
                }
                setTrackTitle(message);
            }

            else if ("com.dalvito.daddyyankeenewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.dalvito.daddyyankeenewsongs.broadcast.ERROR".equals(action)) {
                String message = 
                        intent.getStringExtra(
                                "com.dalvito.daddyyankeenewsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Recognises both outcomes of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvito.daddyyankeenewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvito.daddyyankeenewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hears only STATUS_CHANGE from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's cache state changed: redraw the list so the row shows it
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Installs the playlists that the manager produces. LOADED and EXPANDED both adopt the
     * manager's playlist with the persisted modes, hand it to the service, rebind the list and
     * update the icons. NOT_LOADED starts an expansion instead, and ERROR stops the spinner only
     * for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or is on the old local one, and false when it is unbound. When true,
                // the service is switched to the new playlist after applyPlaylistToService, even
                // if that call returned early.
                boolean isSameAsAudioService = 
                        (audioService == null ? false : 
                            (audioService.getPlaylist() == null ? true : 
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = 
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode = 
                        getShuffleMode();
                // Load the playlist
                Playlist managerPlaylist = Audio409741_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once, through the manager's
                    // current-playlist slot.
                    savePlaylist();
                    if (isSameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Update the controls for playing
                    refreshControls();
                    if (audioService != null && isPlayingPlaylist() && 
                            audioService.getState() == AudioService.PlayerState.Paused) 
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // The playlist was not available, so force an expansion
            else if ("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsAudioService = 
                        (audioService == null ? false : 
                            (audioService.getPlaylist() == null ? true : 
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = 
                        getRepeatMode();
                Playlist.ShuffleMode shuffleMode = 
                        getShuffleMode();
                Playlist managerPlaylist = Audio409741_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isSameAsAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvito.daddyyankeenewsongs.Audio409741.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Possible values: ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING
                String statusString = intent.getStringExtra("com.dalvito.daddyyankeenewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a STATUS that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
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
    }

}
