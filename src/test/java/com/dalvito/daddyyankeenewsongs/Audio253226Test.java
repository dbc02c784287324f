/*
 * Drives Audio253226 under Robolectric through a TestDevice made fresh in open and closed in
 * close: launch, then taps, option-menu clicks and row context-menu picks, each followed by
 * runServices so started services act before the assertions. Row menu entries are picked by group
 * id; groups() lists only ids above 10, the ones that vary with a row's state. device.pages holds
 * the bodies served on localhost:8089 by path, so putting or removing an entry changes what the
 * screen fetches. Waits go through idle, await or looper idling by explicit time.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What Audio253226 does, opened from its launcher entry and driven by taps and menu picks. */
@RunWith(RobolectricTestRunner.class)
public class Audio253226Test
{
	/**
	 * The web song's address; its row is position 1, and the share and cache assertions key on it.
	 */
	private static final String SONG = "http://localhost:8089/song.wav";
	private TestDevice device;
	private Audio253226 screen;

	@Before
	public void open() throws Exception
	{
		device = new TestDevice();
		screen = device.launch(Audio253226.class);
	}

	@After
	public void close()
	{
		device.close();
	}

	@Test
	public void opensWithTitleRowsAndControls()
	{
		assertEquals("Songs", screen.getTitle().toString());
		assertEquals("Bundled tone", rowText(0, R.id.title));
		assertEquals("A one-second tone shipped with the app", rowText(0, R.id.description));
		assertEquals("Episode one", rowText(3, R.id.title)); // the podcast feed, expanded
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// Before any track plays, play is shown and pause hidden; the two swap with the player
		// state.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertNotNull(screen.findViewById(R.id.indicator_shuffle));
		assertNotNull(screen.findViewById(R.id.indicator_repeat));
	}

	@Test
	public void playsPausesStopsSkipsAndSeeks() throws Exception
	{
		// Clicking row 0 starts the bundled tone; runServices lets the audio service act before
		// its state is read.
		TestDevice.row(screen, 0).performClick();
		device.runServices();
		assertEquals(AudioService.PlayerState.Playing, device.audio.getState());
		assertEquals("Bundled tone", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Playing", rowText(0, R.id.status));

		tap(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, device.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused the current time blinks every 500 ms: hidden after the first half second,
		// shown again after the next.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility()); // blinks while paused
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());

		tap(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, device.audio.getState());
		tap(R.id.next);
		assertEquals("Web song", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Bundled tone", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly as a user drag to 2000 ms; after idling the player sits at
		// 2000 and the label reads 2000 / 1000 = 2 s, shown as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		device.idle();
		assertEquals(2000, device.audio.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, device.audio.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shufflesAndRepeatsByButtonAndMenu() throws Exception
	{
		// The shuffle and repeat modes are stored by enum name in this preferences file, which the
		// test reads directly.
		SharedPreferences prefs = screen.getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity", 0);
		tap(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Each repeat tap moves one step, off to one track and then to all tracks; the menu
		// entries set a mode directly.
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, device.audio.getRepeatMode());

		// With one track repeating, the service plays it again when it ends
		menu(R.id.repeat_mode_single);
		TestDevice.row(screen, 0).performClick();
		device.runServices();
		// 3.5 s of looper time runs the 3-second tone past its end; the second runServices lets
		// the service start it again, so the same title is still playing.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		device.runServices();
		assertEquals("Bundled tone", device.audio.getCurrentItem().title);
		assertEquals(AudioService.PlayerState.Playing, device.audio.getState());
	}

	@Test
	public void showsTrackInfoOfBundledTrackAndLiveStreamOrItsOwnText() throws Exception
	{
		// Tags the bundled asset so its info dialog has artist, album and year to show.
		device.tagAsset("Audio253226/tone.wav");
		Dialog info = trackInfo(0);
		assertEquals("Bundled tone", dialogText(info, R.id.title_text));
		assertEquals("Test artist Test album 2026", dialogText(info, R.id.artist_text) + " " + dialogText(info, R.id.album_text)
				+ " " + dialogText(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A one-second tone shipped with the app", dialogText(info, R.id.description_text));

		info = trackInfo(2);
		// A live stream's title gains its current song after a blank line when the status page
		// answers.
		assertEquals("Live radio\n\nMorning Show", dialogText(info, R.id.title_text));
		String figures = dialogText(info, R.id.shoutcast_text);
		assertTrue(figures, figures.startsWith("The stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\n"));
		assertTrue(figures, figures.endsWith("Bitrate: 128 kbps"));

		// Without the status page the dialog falls back to the item's own title and description.
		device.pages.remove("/7.html");
		info = trackInfo(2);
		assertEquals("Live radio", dialogText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("The local Shoutcast stream", dialogText(info, R.id.description_text));

		// A rotation while the tags are read prepares the progress dialog again before the playlist is
		// loaded back: with no folder the file is not found, and the item's own text shows
		info.cancel();
		// A no-op executor keeps the queued tag task from running, so the recreate happens while
		// it is still pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, 0), 6));
		device.screen.recreate();
		// recreate makes a new activity instance; the test follows it to assert on the live
		// screen.
		screen = (Audio253226) device.screen.get();
		// Calls create and prepare for dialog 3 by hand, the progress dialog a managed-dialog
		// restore would bring back.
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		device.idle();
		assertEquals("Bundled tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void setsSoundsThroughThePermissionSteps() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings is refused through app ops first, so the ringtone pick has to pass both
		// steps, system settings and then storage.
		setCanWriteSettings(false);
		pickRow(0, 1); // ringtone
		assertEquals("To set a sound, allow this app to change the system settings.", shownMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// The positive answer starts the system write-settings screen for a result, which is fed
		// back once the op is allowed.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setCanWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Coming back from settings leads straight to the storage request, with code 1 for the
		// ringtone pick.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage(1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// With both grants held a notification sound is set at once
		pickRow(1, 2);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// A live stream row is turned away before any permission step.
		pickRow(2, 3);
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		// With shared storage unmounted the alarm pick is refused and no alarm sound is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pickRow(0, 3);
		assertEquals("No shared storage to hold the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void permissionStepsStopWhereTheUserRefuses() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings refused: nothing more is asked
		setCanWriteSettings(false);
		pickRow(0, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(screen).getLastRequestedPermission());

		// Storage: the explanation first; its other button drops the request, its positive one asks
		setCanWriteSettings(true);
		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		pickRow(0, 2);
		assertEquals("To set a sound, allow this app to save the file to your storage.", shownMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getLastRequestedPermission());
		pickRow(0, 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		// Storage refused: no sound is set
		screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		// Services run before the check, so a sound set after the denial would show.
		device.runServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void sharesFromRowAndOptionsMenu() throws Exception
	{
		// With nothing played the share text names no track; once a track plays it names that
		// track.
		menu(R.id.share);
		assertEquals("Listening to New Songs", sharedText());
		// A row's share adds the item's address after its title.
		pickRow(1, 4);
		assertEquals("Listening to Web song " + SONG, sharedText());
		TestDevice.row(screen, 0).performClick();
		device.runServices();
		menu(R.id.share);
		assertEquals("Listening to Bundled tone", sharedText());
	}

	@Test
	public void keepsOfflineCopiesFromTheRowMenu() throws Exception
	{
		// An uncached web row offers 11, 12 and 15; once downloaded, 19 takes the place of 11 and
		// 12.
		assertEquals(ids(11, 12, 15), groups(1));
		pickRow(1, 12); // download
		assertEquals("Offline copy", rowText(1, R.id.status));
		assertEquals(ids(19, 15), groups(1));
		pickRow(1, 19); // delete
		// Deleting finishes later, so the test waits for the row's mark to clear.
		device.await(() -> rowText(1, R.id.status).isEmpty());
		assertEquals(ids(11, 12, 15), groups(1));

		// Cancel while the file comes in
		device.hold = new CountDownLatch(1);
		device.requested = new CountDownLatch(1);
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, 1), 12));
		device.dispatch();
		assertTrue(device.requested.await(5, TimeUnit.SECONDS));
		device.await(() -> "Downloading".equals(rowText(1, R.id.status)), false);
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, 1), 13));
		device.dispatch();
		// The hold is released only after the cancel; the row must then offer what an uncached row
		// does.
		device.hold.countDown();
		device.runServices();
		assertEquals(ids(11, 12, 15), groups(1));

		// Download and play, then rewind the playing copy
		pickRow(3, 11);
		device.await(() -> device.audio.isPlaying());
		assertEquals("Episode one", device.audio.getCurrentItem().title);
		assertEquals("Playing \u00b7 Offline copy", rowText(3, R.id.status));
		// One second of looper time must move playback past 1000 ms; rewind (18) brings it back
		// under 500.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(device.audio.getPosition() >= 1000);
		pickRow(3, 18);
		assertTrue(device.audio.getPosition() < 500);
	}

	@Test
	public void aStartDropsTheOfflineMarkOfACopyWhoseFileIsGone() throws Exception
	{
		pickRow(1, 12); // download
		assertEquals("Offline copy", rowText(1, R.id.status));
		// The copy's file is removed without the cache knowing; the pause-stop-start-resume cycle
		// must then clear the offline mark.
		assertTrue(new File(device.cache.getItemPath(SONG)).delete());
		device.screen.pause().stop().start().resume();
		device.await(() -> rowText(1, R.id.status).isEmpty());
		assertTrue(!device.cache.isItemCached(SONG));
	}

	@Test
	public void refreshesAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception
	{
		// Adds a second episode to the feed, so a refresh grows the list from 4 rows to 5.
		device.pages.put("/feed.xml", device.pages.get("/feed.xml").replace("</channel>",
				"<item><title>Episode two</title><enclosure url=\"http://localhost:8089/episode.wav\"/></item></channel>"));
		menu(R.id.refresh);
		device.await(() -> ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 5);
		assertEquals("Episode two", rowText(4, R.id.title));

		// Destroying the screen and running services writes the playlist file checked next.
		device.screen.pause().stop().destroy();
		device.runServices();
		assertTrue(new File(screen.getFilesDir(), "Audio253226_playlist.json").isFile());
		// A new start loads the saved list; the feed is gone, so it is not expanded again
		device.pages.remove("/feed.xml");
		// Clearing the in-memory playlist makes the next launch read the saved file.
		Audio253226_PlaylistManager.setCurrentPlaylist(null);
		screen = device.launch(Audio253226.class);
		assertEquals("Episode two", rowText(4, R.id.title));
	}

	@Test
	public void rowMenuOffersWhatTheRowStateAllows() throws Exception
	{
		assertEquals(ids(15), groups(0)); // bundled: no copy to make
		assertEquals(ids(15), groups(2)); // live: no copy, no rewind
		// Sets the web song's cache status directly in the cache map the screen reads.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		cacheMap.setItemStatus(SONG, CacheItem.Status.QUEUED);
		assertEquals(ids(13, 15), groups(1));
		// An ERROR status offers the same choices as having no copy at all.
		cacheMap.setItemStatus(SONG, CacheItem.Status.ERROR);
		assertEquals(ids(11, 12, 15), groups(1));

		TestDevice.row(screen, 0).performClick();
		device.runServices();
		// For the playing row, the menu changes with play, pause and stop.
		assertEquals(ids(16, 17, 18), groups(0));
		tap(R.id.pause);
		assertEquals(ids(15, 17, 18), groups(0));
		menu(R.id.stop);
		assertEquals(ids(14), groups(0));
	}

	@Test
	public void liveStreamInfoReportsBadStatusPagesOnce() throws Exception
	{
		String live = "http://localhost:8089/stream";
		// A page with no status line, a non-numeric field or fewer than seven fields each gives
		// its own error code.
		assertEquals(LiveStreamInfoTask.ERROR_NO_STATUS_LINE, fetchError("<html><p>Not a status page</p></html>"));
		assertEquals(LiveStreamInfoTask.ERROR_BAD_STATUS_LINE, fetchError("<html><body>5,1,x,100,4,128,Show</body></html>"));
		assertEquals(LiveStreamInfoTask.ERROR_BAD_STATUS_LINE, fetchError("<html><body>5,1,9</body></html>"));
		// Upper-case tags still parse, and everything after the sixth comma stays in the summary,
		// commas included: "Show, live".
		assertEquals(0, fetchError("<HTML><BODY>5,1,9,100,4,128,Show, live</BODY></HTML>"));
		device.pages.remove("/7.html");
		// With the page removed and null given, the fetch itself fails.
		assertEquals(LiveStreamInfoTask.ERROR_NOT_FETCHED, fetchError(null));

		// The screen keeps a bad page's address, and its track info then asks no more
		device.pages.put("/7.html", "<html><p>Not a status page</p></html>");
		trackInfo(2);
		// The screen keeps the bad page's stream address.
		assertEquals(live, screen.lastBadHtml);
		device.pages.put("/7.html", TestDevice.STATUS_LINE);
		// A fresh latch at count 1; a request from the next track info would drop it to 0.
		device.requested = new CountDownLatch(1);
		assertEquals("Live radio", dialogText(trackInfo(2), R.id.title_text));
		assertEquals(1, device.requested.getCount());
	}

	/**
	 * Runs the status task alone for one page and returns its error code, 0 on success; the
	 * one-element array lets the anonymous listener hand the code back. Data must arrive either
	 * way, and it is TrackInfo.empty() exactly when an error was reported.
	 */
	private int fetchError(String page) throws Exception
	{
		if (page != null)
			device.pages.put("/7.html", page);
		int[] error = {0};
		List<TrackInfo> data = new ArrayList<>();
		new LiveStreamInfoTask(new LiveStreamInfoTask.DataListener()
		{
			@Override
			public void onDataLoaded(TrackInfo info)
			{
				data.add(info);
			}

			@Override
			public void onError(String uri, int code)
			{
				assertEquals("http://localhost:8089/stream", uri);
				error[0] = code;
			}
		}).execute("http://localhost:8089/stream");
		device.await(() -> !data.isEmpty());
		assertEquals(error[0] != 0, data.get(0) == TrackInfo.empty());
		if (error[0] == 0)
			assertEquals("Show, live", data.get(0).getSummary());
		return error[0];
	}

	/**
	 * Opens a row's track-info dialog and waits until the screen shows it with no item pending; an
	 * open dialog is cancelled first, and dialog 2 removed, so the pick creates it again.
	 */
	private Dialog trackInfo(int position) throws Exception
	{
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != null)
		{
			shown.cancel();
			device.idle();
			// Robolectric prepares a managed dialog only when it creates it; Android does on each show
			screen.removeDialog(2);
		}
		pickRow(position, 6);
		device.await(() -> screen.showingTrackInfo && (screen.pendingTrackItem == null));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Grants the permission before delivering the result under the given code, then runs services
	 * so the sound gets set.
	 */
	private void grantStorage(int requestCode) throws Exception
	{
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		device.runServices();
	}

	/**
	 * Sets the write-settings app op for this app's uid, allowed or errored, the state the screen
	 * checks before asking.
	 */
	private void setCanWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/**
	 * Clicks a button of the latest alert dialog and idles so its handler runs.
	 */
	private void answer(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		device.idle();
	}

	private String shownMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Group ids above 10 in a row's context menu, in menu order.
	 */
	private List<Integer> groups(int position)
	{
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : TestDevice.rowMenu(screen, position))
			if (item.getGroupId() > 10)
				groups.add(item.getGroupId());
		return groups;
	}

	private static List<Integer> ids(Integer... ids)
	{
		return java.util.Arrays.asList(ids);
	}

	/**
	 * Picks the row menu entry with that group id and runs the services the choice starts.
	 */
	private void pickRow(int position, int groupId) throws Exception
	{
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, position), groupId));
		device.runServices();
	}

	private void tap(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		device.runServices();
	}

	private void menu(int id) throws Exception
	{
		shadowOf(screen).clickMenuItem(id);
		device.runServices();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String rowText(int position, int id)
	{
		return ((TextView) TestDevice.row(screen, position).findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
