/*
 * Checks the Playlist rules that playback relies on: how advance and previous move under each
 * repeat mode, and that shuffling starts from the current track and plays each track once. It also
 * round-trips a playlist through its saved JSON file, including the failure cases, and an
 * AudioItem through a Parcel.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules playback rests on: the play order, the saved file and the parcelled item. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Builds size remote items named T0, D0 and so on; the fixed storage key
     * "Audio253226/playlist" is why the loaded folder is expected to be "Audio253226".
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://127.0.0.1/" + i + ".mp3", "T" + i, "D" + i, AudioItem.StreamInfo.REMOTE));
        }
        Playlist playlist = new Playlist("com.dalvito.daddyyankeenewsongs.Audio253226", "Audio253226/playlist", items);
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        // Under OFF at the last of two tracks, neither a track ending nor a manual skip moves the
        // index, and previous from index 0 also fails.
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Under ONE_TRACK, a track ending replays index 1, while a manual advance moves on and
        // wraps from 1 to 0.
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // Under ALL_TRACKS, both directions wrap: advancing from 1 goes to 0, and previous from 0
        // goes back to 1.
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = playlist(6, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        // With repeat OFF, advance fails after the last shuffled track, so the loop records each
        // of the six positions exactly once.
        do {
            played.add(playlist.getCurrentIndex());
            order.add(playlist.getCurrentIndex());
        } while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(6, played.size());
        assertEquals(6, order.size());
        assertEquals(3, (int) order.get(0));
        // After the loop the current track is order[5], so previous is expected to step back to
        // order[4].
        playlist.previous();
        assertEquals(order.get(4), Integer.valueOf(playlist.getCurrentIndex()));

        Playlist same = playlist(6, Playlist.RepeatMode.OFF);
        assertTrue(same.hasSameItems(playlist));
        // The shuffled order starts at track 3, so it differs from the list order.
        assertFalse(same.hasSameOrder(playlist));
        assertTrue(playlist.hasSameOrder(playlist));
    }

    @Test
    public void playlistFileRoundTripsAndDatesTheSave() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        playlist.getItem(0).artist = "Artist";
        playlist.title = "Title";
        long before = System.currentTimeMillis();
        // The time is captured before saving so the stored timestamp can be bounded on both sides.
        new Playlist.PlaylistFile(playlist).save(context, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        Playlist loaded = file.getPlaylist(context);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSameAs(playlist) && loaded.hasSameItems(playlist));
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals("Title", loaded.title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Audio253226", loaded.folder);

        // A missing file must surface as FileNotFoundException rather than an empty playlist.
        try {
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // The file holds only the start of an object, so parsing fails partway through and the
            // PlaylistFile is expected to be marked aborted.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertTrue(bad.isAborted());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("tone.wav", "Tone", "A tone", AudioItem.StreamInfo.ASSET);
        item.album = "Album";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it is rewound to 0 before the item
        // is read back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("Tone", copy.title);
        assertEquals("A tone", copy.description);
        assertEquals("Album", copy.album);
        assertEquals("2020", copy.year);
        assertTrue(copy.isAsset());
    }
}
