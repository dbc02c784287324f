package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.ViewGroup;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What Audio409741 does, opened from its launcher entry and driven by taps, menu picks and the
 * row menu. What the services do with a request is AudioServiceTest's, the cache's and
 * Audio253226Test's; here it is Audio409741's own handling that is followed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio409741Test
{
	/**
	 * Address of the web song row (row 1); the cache keys its offline copy by it.
	 */
	private static final String SONG = "http://localhost:8089/song.wav";
	// The row menu's groups as Audio409741 numbers them
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	/**
	 * A fresh device per test, so players, cache and pages start alike each time.
	 */
	private TestDevice device;
	private Audio409741 screen;

	@Before
	public void open() throws Exception
	{
		device = new TestDevice();
		screen = device.launch(Audio409741.class);
	}

	@After
	public void close()
	{
		device.close();
	}

	@Test
	public void opensWithTitleTracksControlsAndModes()
	{
		assertEquals(screen.getString(R.string.Audio409741_activity_title), screen.getTitle().toString());
		// The list is audio_main's DetachingRecyclerView; the feed entry is expanded into its episode
		assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
		// Three items plus the feed's one episode. The feed row itself is not shown.
		assertEquals(4, rows().getChildCount());
		assertEquals("Bundled chime", text(TestDevice.row(screen, 0), R.id.title));
		assertEquals("A short chime shipped with the app", text(TestDevice.row(screen, 0), R.id.description));
		assertEquals("Episode one", text(TestDevice.row(screen, 3), R.id.title));
		assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertNotNull(screen.findViewById(R.id.indicator_shuffle));
		assertNotNull(screen.findViewById(R.id.indicator_repeat));
	}

	@Test
	public void playsPausesSkipsSeeksAndStops() throws Exception
	{
		TestDevice.row(screen, 0).performClick();
		device.runServices();
		assertTrue(device.audio.isPlaying());
		assertEquals("Bundled chime", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(device.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// Half a second in, the paused blink has turned the clock off.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility()); // blinks while paused
		click(R.id.play);
		assertTrue(device.audio.isPlaying());

		click(R.id.next);
		assertEquals("New web song", device.audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Bundled chime", device.audio.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Passed as a user change (fromUser true), so the screen seeks the player.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		device.idle();
		assertEquals(1500, device.audio.getPosition());
		// 1500 ms shows as 0:01. Seconds are cut, not rounded.
		assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

		// Stop from the options menu puts the clock back to 0:00.
		shadowOf(screen).clickMenuItem(R.id.stop);
		device.runServices();
		assertTrue(device.audio.isStopped());
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shufflesAndRepeatsByButtonAndMenu() throws Exception
	{
		TestDevice.row(screen, 0).performClick();
		device.runServices();

		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audio.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.audio.getShuffleMode());

		// Taps go OFF, ONE_TRACK, ALL_TRACKS
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, device.audio.getRepeatMode());
		// The second tap reaches ALL_TRACKS and toasts it; ONE_TRACK was the first.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audio.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, device.audio.getRepeatMode());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// The mode is stored in the preference file named after AudioActivity, which Audio409748
		// shares.
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.dalvito.daddyyankeenewsongs.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void showsTrackInfoOfBundledTrackAndLiveStreamOrItsOwnText() throws Exception
	{
		// The bundled file's tags (TrackInfoReceiver): it has none, so the title is the item's
		pick(0, TRACK_INFO);
		// Waits until the screen's flag is set and the dialog is up.
		Dialog info = awaitInfo();
		assertEquals("Bundled chime", text(info.getWindow().getDecorView(), R.id.title_text));
		dismiss(info);

		// The live stream's listener figures from its 7.html (StreamInfoListener)
		pick(2, TRACK_INFO);
		info = awaitInfo();
		// The station title and the song from the status line, with a blank line between.
		assertEquals("Live radio\n\nMorning Show", text(info.getWindow().getDecorView(), R.id.title_text));
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		dismiss(info);

		// A 7.html without a status line: the item's own title and description
		device.pages.put("/7.html", "<html><body>busy</body></html>");
		pick(2, TRACK_INFO);
		info = awaitInfo();
		assertEquals("Live radio", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The local Shoutcast stream", text(info.getWindow().getDecorView(), R.id.description_text));
		dismiss(info);

		// A rotation while the bundled file's tags are read prepares the progress dialog again before
		// the playlist is loaded back: with no folder the file is not found, and the item's own text shows
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(0, TRACK_INFO);
		device.screen.recreate();
		screen = (Audio409741) device.screen.get();
		// Id 3 is the progress dialog.
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		info = awaitInfo();
		assertEquals("Bundled chime", text(info.getWindow().getDecorView(), R.id.title_text));
		dismiss(info);

		// That address is not asked again, so its item is done with at once; a rotation before the
		// dialogs change finds no item (DismissTrackInfoRunnable). Android re-creates and prepares the progress dialog it
		// was showing; Robolectric keeps no managed dialogs, so the test does that step.
		pick(2, TRACK_INFO);
		device.screen.recreate();
		screen = (Audio409741) device.screen.get();
		screen.onPrepareDialog(3, screen.onCreateDialog(3));
		device.idle();
		// No item is left after the rotation, so a toast shows instead of a dialog.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// A saved playlist whose bundled file is gone: the item's own text (TrackInfoErrorRunnable)
		File saved = new File(device.app.getFilesDir(), "Audio409741_playlist.json");
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
				.replace("chime.wav", "gone.wav").getBytes(StandardCharsets.UTF_8));
		// A full teardown, so the next launch reads the edited file rather than keeping its list.
		device.screen.pause().stop().destroy();
		screen = device.launch(Audio409741.class);
		pick(0, TRACK_INFO);
		info = awaitInfo();
		assertEquals("Bundled chime", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short chime shipped with the app", text(info.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void setsSoundsThroughThePermissionSteps() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
		// Write-settings access starts refused and storage starts denied, so both steps are
		// walked.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Write settings first: the confirm dialog leads to the system screen, whose answer comes back
		pick(0, RINGTONE);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.idle();
		// The system settings screen was started for the answer.
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Access is allowed before the result comes back, since the screen checks it again then.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// Then storage, asked under the menu's group; granted, the track becomes the ringtone
		assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The system's answer is handed in directly, with the menu group as the request code.
		screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		device.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// Both granted: the alarm item (group 3) sets the alarm sound (type 4) at once
		pick(0, ALARM);
		device.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// A live stream cannot become a sound, whatever the permissions.
		pick(2, NOTIFICATION);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Without external storage the bundled track cannot be set either.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pick(0, NOTIFICATION);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesFromRowAndOptionsMenu() throws Exception
	{
		pick(0, SHARE);
		assertEquals("Listening to Bundled chime", sharedText());

		TestDevice.row(screen, 1).performClick();
		device.runServices();
		shadowOf(screen).clickMenuItem(R.id.share);
		// A web track's share text ends with its address; the bundled one's has none.
		assertEquals("Listening to New web song " + SONG, sharedText());
	}

	@Test
	public void aStartDropsTheOfflineMarkOfACopyWhoseFileIsGone() throws Exception
	{
		pick(1, AudioListAdapter.GROUPID_DOWNLOAD);
		device.await(() -> device.cache.isItemCached(SONG));
		// Deletes the copy behind the cache's back; the cache still marks it offline.
		assertTrue(new File(device.cache.getItemPath(SONG)).delete());
		// Stop then start, so the screen's start-up check runs again.
		device.screen.pause().stop().start().resume();
		device.await(() -> !device.cache.isItemCached(SONG));
	}

	@Test
	public void keepsOfflineCopiesFromTheRowMenu() throws Exception
	{
		pick(1, AudioListAdapter.GROUPID_DOWNLOAD);
		// Flagged marks the copy as kept offline.
		device.await(() -> device.cache.getItem(SONG).flagged);
		assertEquals(screen.getString(R.string.audio_row_cached), text(TestDevice.row(screen, 1), R.id.status));
		pick(1, AudioListAdapter.GROUPID_DELETE);
		device.await(() -> !device.cache.getItem(SONG).flagged);

		pick(1, AudioListAdapter.GROUPID_DOWNLOAD_AND_PLAY);
		device.await(() -> device.audio.isPlaying());
		assertEquals("New web song", device.audio.getCurrentItem().title);
		device.audio.seekTo(1500);
		// Replay goes back to 0 from the 1500 ms seek.
		pick(1, AudioListAdapter.GROUPID_REPLAY);
		device.idle();
		assertEquals(0, device.audio.getPosition());

		// A download under way offers its cancel, which stops it: no copy is kept
		pick(1, AudioListAdapter.GROUPID_DELETE);
		device.await(() -> !device.cache.getItem(SONG).flagged);
		// hold keeps the download from finishing; requested opens once the song is asked for.
		device.hold = new CountDownLatch(1);
		device.requested = new CountDownLatch(1);
		pick(1, AudioListAdapter.GROUPID_DOWNLOAD);
		device.dispatch();
		// The cancel comes only after the download has reached the server.
		assertTrue(device.requested.await(5, TimeUnit.SECONDS));
		pick(1, AudioListAdapter.GROUPID_CANCEL_DOWNLOAD);
		device.dispatch();
		// Released after the cancel, the download's data comes in too late to be kept.
		device.hold.countDown();
		device.runServices();
		assertTrue(!device.cache.getItem(SONG).flagged);
	}

	@Test
	public void refreshesAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception
	{
		// The feed gains a second episode, so a refresh must show five rows.
		device.pages.put("/feed.xml", device.pages.get("/feed.xml").replace("</channel>", "<item><title>Episode two</title>"
				+ "<enclosure url=\"http://localhost:8089/episode.wav\" type=\"audio/wav\"/></item></channel>"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		device.await(() -> rows().getChildCount() == 5);
		assertEquals("Episode two", text(TestDevice.row(screen, 4), R.id.title));

		// Saved on the way out; the next start loads it and does not ask the feed, now gone
		device.screen.pause().stop().destroy();
		// Lets the save on the way out finish before the next launch.
		device.runServices();
		// With the feed gone, the fifth row can only come from the saved playlist.
		device.pages.remove("/feed.xml");
		screen = device.launch(Audio409741.class);
		assertEquals("Episode two", text(TestDevice.row(screen, 4), R.id.title));
	}

	private ViewGroup rows()
	{
		// The rows' parent is the list, found through the first row.
		return (ViewGroup) TestDevice.row(screen, 0).getParent();
	}

	private void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		device.runServices();
	}

	/** Long-presses the row and picks its menu's item of that group. */
	private void pick(int row, int group)
	{
		screen.onContextItemSelected(TestDevice.pick(TestDevice.rowMenu(screen, row), group));
	}

	private Dialog awaitInfo() throws Exception
	{
		device.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void dismiss(Dialog info)
	{
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.idle();
		// Android prepares a managed dialog on each showDialog, Robolectric only on creating it
		screen.removeDialog(2);
	}

	private String sharedText()
	{
		// Takes the started intent off the queue, so each call sees the next share.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
