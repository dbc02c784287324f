/*
 * Robolectric tests that launch Audio409748 through a TestDevice and drive it as a user would,
 * with button taps, options-menu picks and long-press row-menu picks. After each action they check
 * the screen's views, the audio service's state, toasts, started intents and the offline cache.
 * JUnit gives every test a fresh device and screen in open and closes the device in close, even
 * after a failure. Most helpers follow the action with device.runServices(), so the service work
 * it sets off is done before the asserts. Some tests recreate or relaunch the activity, so they
 * read screen or a new activity again afterwards.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Audio409748 as the launcher starts it: what it does on the user's taps and menu picks. */
@RunWith(RobolectricTestRunner.class)
public class Audio409748Test
{
	/**
	 * The address of the second row's item (row 1). The share text and the cache lookups are
	 * checked against it.
	 */
	private static final String SONG = "http://localhost:8089/song.wav";

	private TestDevice device;
	/**
	 * Reassigned after a recreate in the track-info test, so the helpers act on the activity that
	 * is current.
	 */
	private Audio409748 screen;

	@Before
	public void open() throws Exception
	{
		device = new TestDevice();
		screen = device.launch(Audio409748.class);
	}

	@After
	public void close()
	{
		device.close();
	}

	private static ViewGroup rows(Activity activity)
	{
		// Every row shares row 0's parent, so that parent gives the row count and getChildAt(n)
		// gives row n.
		return (ViewGroup) TestDevice.row(activity, 0).getParent();
	}

	private String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		// Looks up ids on the whole window, such as the player bar's track title and time.
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Long-presses a row and picks the menu item of the group (1-4, 6: the screen's; 11-19: the adapter's). */
	private void select(int row, int groupId)
	{
		// Runs no services, so the work the pick starts stays queued; the cancel check further
		// down relies on that to find the queued service intents.
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, row), groupId));
	}

	private void pick(int row, int groupId) throws Exception
	{
		select(row, groupId);
		device.runServices();
	}

	private void tap(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		device.runServices();
	}

	private void menu(int id) throws Exception
	{
		// Picks the options-menu item as Robolectric's shadow would, then lets the services run.
		shadowOf(screen).clickMenuItem(id);
		device.runServices();
	}

	@Test
	public void opensWithExpandedFeedRefreshesAndLoadsSavedPlaylistOnNextStart() throws Exception
	{
		assertEquals("Hits", screen.getTitle().toString());
		assertEquals("Bundled chime", text(rows(screen).getChildAt(0), R.id.title));
		assertEquals("The local Shoutcast stream", text(rows(screen).getChildAt(2), R.id.description));
		assertEquals("Episode one", text(rows(screen).getChildAt(3), R.id.title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator_shuffle).getVisibility());

		// Adds a second episode to the feed, so a refresh must turn the four rows into five.
		device.pages.put("/feed.xml", device.pages.get("/feed.xml").replace("</channel>",
				"<item><title>Episode two</title><enclosure url=\"http://localhost:8089/episode.wav\"/></item></channel>"));
		menu(R.id.refresh);
		device.await(() -> rows(screen).getChildCount() == 5);
		// The test waits for SAVED before destroying the screen, because the next launch must find
		// the saved list.
		device.await(() -> Audio409748_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

		// the next start loads the saved list, though the feed is gone now
		device.screen.pause().stop().destroy();
		// With the feed gone, the only source of "Episode two" on the next start is the saved
		// playlist.
		device.pages.remove("/feed.xml");
		Audio409748 next = device.launch(Audio409748.class);
		assertEquals("Episode two", text(rows(next).getChildAt(4), R.id.title));
	}

	@Test
	public void playsPausesSeeksSkipsAndStops() throws Exception
	{
		rows(screen).getChildAt(0).performClick();
		device.runServices();
		assertTrue(device.audio.isPlaying());
		assertEquals("Bundled chime", text(R.id.track_title));
		// While playing, the play button is GONE and pause shows in its place.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		tap(R.id.pause);
		assertTrue(device.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Advancing the main looper 600 ms while paused lets the current time blink to INVISIBLE.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		tap(R.id.play);
		assertTrue(device.audio.isPlaying());

		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would. 2000 ms shows as
		// "0:02".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		device.idle();
		// At least 2000, since playback may have moved on after the seek.
		assertTrue(device.audio.getPosition() >= 2000);
		assertEquals("0:02", text(R.id.time_current));

		tap(R.id.next);
		// The row after the bundled chime is "Web hit", so next reaches it and prev returns.
		assertEquals("Web hit", text(R.id.track_title));
		tap(R.id.prev);
		assertEquals("Bundled chime", text(R.id.track_title));
		menu(R.id.stop);
		assertTrue(device.audio.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenu() throws Exception
	{
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_off);
		// The mode picked from the menu is stored under PLAYLIST_MODE in the AudioActivity
		// preferences.
		assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity", 0).getString("PLAYLIST_MODE", null));

		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.getRepeatMode());
		tap(R.id.indicator_repeat);
		// Three taps from OFF bring repeat back to OFF. The menu can still set ALL_TRACKS
		// directly.
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, device.audio.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
	}

	/**
	 * The dialog last shown by trackInfo, kept so the next call can close it first.
	 */
	private Dialog info;

	/** Closes the last info dialog by its button, then asks for the row's track info. */
	private Dialog trackInfo(int row) throws Exception
	{
		// Null on the first call, when there is nothing to close.
		if (info != null)
		{
			((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.idle();
			// Robolectric prepares a managed dialog only when it creates it; Android does on each show
			screen.removeDialog(2);
		}
		// Group 6 is the screen's track-info item.
		pick(row, 6);
		device.await(() -> screen.trackInfoShowing);
		// Stores the dialog, so the following call closes this one.
		return info = ShadowDialog.getLatestDialog();
	}

	@Test
	public void showsTrackInfoOfBundledTrackAndLiveStreamAndFallsBackToItsOwnText() throws Exception
	{
		// Gives the bundled asset tags, so artist, album and year come from the file rather than
		// the item.
		device.tagAsset("Audio409748/chime.wav");
		Dialog dialog = trackInfo(0);
		assertEquals("Bundled chime", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Test artist Test album 2026", text(dialog.getWindow().getDecorView(), R.id.artist_text) + " "
				+ text(dialog.getWindow().getDecorView(), R.id.album_text) + " " + text(dialog.getWindow().getDecorView(), R.id.year_text));
		// The Shoutcast section is hidden for a file that is not a stream.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A half-second chime shipped with the app", text(dialog.getWindow().getDecorView(), R.id.description_text));

		dialog = trackInfo(2);
		// Normalises the platform line separator, so the two-line title compares the same on every
		// host.
		assertEquals("Live radio\n\nMorning Show", text(dialog.getWindow().getDecorView(), R.id.title_text).replace(System.getProperty("line.separator"), "\n"));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));

		// With no status page, the dialog falls back to the item's own title and description.
		device.pages.remove("/7.html");
		dialog = trackInfo(2);
		assertEquals("Live radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("The local Shoutcast stream", text(dialog.getWindow().getDecorView(), R.id.description_text));

		// A bad status page's address is kept and not asked again
		device.pages.put("/7.html", "<html><p>Not a status page</p></html>");
		trackInfo(2);
		// A one-count latch. If it is still at 1 afterwards, the second request did not reach the
		// server.
		device.requested = new CountDownLatch(1);
		assertEquals("Live radio", text(trackInfo(2).getWindow().getDecorView(), R.id.title_text));
		assertEquals(1, device.requested.getCount());

		// A rotation while the tags are read prepares the progress dialog again before the playlist is
		// loaded back: with no folder the file is not found, and the item's own text shows
		info.cancel();
		// A no-op executor means the tag-reading task never runs, so the rotation comes while the
		// read is still pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		select(0, 6);
		device.screen.recreate();
		screen = (Audio409748) device.screen.get();
		// Robolectric keeps no managed dialogs across a recreate, so the test creates and prepares
		// progress dialog 3 itself, as Android would.
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		device.idle();
		assertEquals("Bundled chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void setsRingtoneThroughThePermissionStepsWithItsErrorToasts() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is refused, so setting a sound starts with the confirm dialog.
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 on the bundled row asks to set the ringtone.
		pick(0, 1);
		// the write-settings step: confirm, the system screen, and back with the access granted
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.idle();
		// The system write-settings screen is started for a result, and that result resumes the
		// flow.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// the storage step: granted, the track becomes the ringtone
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(device.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Android is played here: the grant is delivered by hand under request code 1, and 0 is
		// PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
		device.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Group 3 on the live-stream row refuses, naming the alarm sound in the toast.
		pick(2, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, group 2 (notification) on the bundled row gives the no-storage
		// toast.
		pick(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheRowAndTheCurrentTrack() throws Exception
	{
		pick(1, 4);
		// A web row's share text ends with its address; the bundled chime's has only the title.
		assertEquals("Listening to Web hit " + SONG, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		rows(screen).getChildAt(0).performClick();
		device.runServices();
		menu(R.id.share);
		assertEquals("Listening to Bundled chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aStartDropsTheOfflineMarkOfACopyWhoseFileIsGone() throws Exception
	{
		pick(1, AudioListAdapter.GROUPID_DOWNLOAD);
		device.await(() -> device.cache.isItemCached(SONG));
		// Deletes the cached file behind the cache's back, so only the restart below can notice it
		// is gone.
		assertTrue(new File(device.cache.getItemPath(SONG)).delete());
		device.screen.pause().stop().start().resume();
		device.await(() -> !device.cache.isItemCached(SONG));
	}

	@Test
	public void downloadsPlaysRewindsCancelsAndDeletesOfflineCopiesFromTheRowMenu() throws Exception
	{
		pick(1, AudioListAdapter.GROUPID_DOWNLOAD);
		device.await(() -> device.cache.isItemCached(SONG));
		device.await(() -> text(rows(screen).getChildAt(1), R.id.status).equals(screen.getString(R.string.audio_row_cached)));
		pick(1, AudioListAdapter.GROUPID_DELETE);
		device.await(() -> !device.cache.isItemCached(SONG));

		pick(1, AudioListAdapter.GROUPID_DOWNLOAD_AND_PLAY);
		device.await(() -> device.audio.isPlaying());
		assertEquals(SONG, device.audio.getCurrentItem().uri);
		// Played from the downloaded copy, so not streamed.
		assertFalse(device.audio.isStreaming());
		device.audio.seekTo(1500);
		pick(1, AudioListAdapter.GROUPID_REPLAY);
		// Replay goes back to position 0 from the 1500 ms seek.
		assertEquals(0, device.audio.getPosition());

		// a queued download is cancelled at the downloader
		pick(1, AudioListAdapter.GROUPID_DELETE);
		device.await(() -> !device.cache.isItemCached(SONG));
		select(1, AudioListAdapter.GROUPID_DOWNLOAD);
		// Download and cancel are both only selected, so their service intents are still queued
		// for the loop below.
		select(1, AudioListAdapter.GROUPID_CANCEL_DOWNLOAD);
		boolean cancelled = false;
		// Drains every started-service intent. The |= keeps the flag once any cancel for SONG has
		// been seen.
		for (Intent intent; (intent = shadowOf(device.app).getNextStartedService()) != null; )
			cancelled |= "com.dalvito.daddyyankeenewsongs.FileDownloader.action.CANCEL".equals(intent.getAction()) && SONG.equals(intent.getStringExtra("com.dalvito.daddyyankeenewsongs.extra.FROM_URI"));
		assertTrue(cancelled);
	}
}
