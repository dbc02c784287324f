/*
 * Holds one screen's tracks with a current index, and walks them for next and previous under the
 * shuffle and repeat modes. The nested Expander builds the list straight from resource arrays,
 * PlaylistExpander builds it while reading podcast feeds over HTTP, and PlaylistFile stores and
 * restores it as JSON. advance, previous and shuffle share currentIndex and the cached shuffled
 * order, which playOrder redraws whenever its length no longer matches the item list.
 */
package com.dalvito.daddyyankeenewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's four arrays give one track per index: file (asset name, local path or http url), title,
 * description, type ("asset", "file", "remote", "live" or "podcast"). folder is the simple name of
 * the screen's class (the playlist id): assets sit in assets/<folder>/. Only a "podcast" entry (an
 * RSS feed url) expands, into the feed's episodes as remote tracks. Shuffle plays in a shuffled order.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a press of next; TRACK_ENDED is a track playing to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by every playlist; reset replaces it with a new generator.
     */
    private static Random random = new Random();

    public final String id;
    public final String name;
    public final String folder;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String category;
    public String directory;
    public String filter;
    public String extension;
    public String options;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items;
    /** The shuffled play order: item indexes; null until shuffled. */
    private int[] order;
    /**
     * -1 means no track chosen: getCurrentItem then returns null, and advance starts from the
     * first position in play order.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Takes the part after the last dot, e.g. "com.app.MainActivity" gives "MainActivity"; an
        // id without a dot gives lastIndexOf -1, so the whole id is used.
        this.folder = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
        // The given list is kept as is, not copied, so PlaylistExpander's list becomes this
        // playlist's list.
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an invalid index makes getCurrentItem return null and isCurrentIndex
        // false.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the cache files a track under: its uri. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares object identity, so an equal copy of a track is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a uri are skipped, and a null argument never matches because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, in any version (loaded, expanded or rebuilt). */
    public boolean isSameAs(Playlist other) {
        // A playlist whose id is null is never the same as any other, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same tracks in the same list order. */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared position by position with AudioItem.isSameAs, so the same tracks in another
            // list order do not match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order, shuffled or not. */
    public boolean hasSameOrder(Playlist other) {
        // playOrder may draw a new shuffled order for either playlist as a side effect, when one
        // is in SHUFFLE mode and its order is missing or of the wrong length.
        return hasSameItems(other) && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    /** A track the player can open: a podcast feed must be expanded first. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.streamInfo != AudioItem.StreamInfo.PODCAST && item.uri != null && item.uri.length() > 0;
    }

    public boolean isCurrentIndex(int index) {
        // Unlike a plain comparison, -1 never counts as current even when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher-Yates shuffle: each position from the end swaps with a random position at or
        // before it, so every order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        // Example: three items, current index 2, drawn order [1,2,0]; 2 sits at position 1, so
        // swapping gives [2,1,0]. With no current track positionOf gives -1 and nothing moves.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            swap(order, 0, position);
        }
    }

    /** Starts the shuffle draws afresh. */
    public static void reset() {
        random = new Random();
    }

    /**
     * Moves to the next track in play order. A track that ended plays again under ONE_TRACK; past
     * the last track the list starts over unless repeat is OFF, when it returns false and stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returning true without moving makes the caller replay the same index; a MANUAL press
        // skips past this and moves on even under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] sequence = playOrder();
        // A current index missing from the order gives -1 + 1 = 0, the first track. Example:
        // sequential, three items, current 2: position 3 reaches the length, so OFF returns false
        // with the index left at 2, while ONE_TRACK or ALL_TRACKS wrap to index 0.
        int position = positionOf(sequence, currentIndex) + 1;
        if (position >= sequence.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = sequence[position];
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] sequence = playOrder();
        // With no current track, position is -2 and the move wraps to the last track unless repeat
        // is OFF; ONE_TRACK is not special here and steps back like ALL_TRACKS.
        int position = positionOf(sequence, currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = sequence.length - 1;
        }
        currentIndex = sequence[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redrawn when tracks were added or removed since the last draw, which also moves the
            // current track to the front.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is rebuilt as 0, 1, 2… on every call rather than cached.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] sequence, int index) {
        for (int i = 0; i < sequence.length; i++) {
            if (sequence[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] array, int i, int j) {
        int value = array[i];
        array[i] = array[j];
        array[j] = value;
    }

    /** True when an entry of the arrays is a podcast feed, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Walks only as far as the shorter array, and an empty file entry does not count as a
        // feed.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.StreamInfo.of(types[i]) == AudioItem.StreamInfo.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        // Missing title or description entries become null, but types must have an entry for every
        // index that is read.
        return new AudioItem(files[i], i < titles.length ? titles[i] : null,
                i < descriptions.length ? descriptions[i] : null, AudioItem.StreamInfo.of(types[i]));
    }

    /** Builds a screen's playlist from its arrays, one track per entry, feeds left unexpanded. */
    public static class Expander {
        /** The playlist's name: "folder/playlist_…". */
        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The playlist id: the screen's class name. */
        public String playlistId;
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public Expander(Context context) {
        }

        public Expander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // Replaces all four arrays at once and returns the same builder for chaining.
            files = resources.getStringArray(filesId);
            titles = resources.getStringArray(titlesId);
            descriptions = resources.getStringArray(descriptionsId);
            types = resources.getStringArray(typesId);
            return this;
        }

        public Playlist build() {
            // The name comes from storageKey; podcast entries stay as PODCAST items, which
            // isPlayable rejects until expanded.
            Playlist playlist = new Playlist(playlistId, storageKey, new ArrayList<AudioItem>());
            for (int i = 0; i < files.length; i++) {
                playlist.items.add(newItem(files, titles, descriptions, types, i));
            }
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /** Expands a screen's arrays into a playlist, reading each podcast feed's episodes. */
    public static class PlaylistExpander {
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String category;
        public String directory;
        public String filter;
        public String extension;
        public String options;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The flags are volatile so another thread can watch progress and call cancel; cancel
            // is checked between entries here and between parser events in readFeed.
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = newItem(files, titles, descriptions, types, i);
                    if (item.streamInfo == AudioItem.StreamInfo.PODCAST) {
                        // Episodes are added in place of the feed entry, so they sit between the
                        // tracks listed before and after it.
                        readFeed(item.uri);
                    } else {
                        items.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds the feed's items that carry an enclosure, in feed order. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each of connecting and reading gives up after 15 seconds, failing the expansion with
            // an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the feed's encoding itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                String text = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Resetting here means an end tag sees only the text read since the latest
                        // start tag, e.g. </title> gets the title's own text.
                        text = null;
                        if ("item".equals(tag)) {
                            // Tags outside an item, such as the channel's own title, are ignored
                            // because episode is null there.
                            episode = new AudioItem(null, null, null, AudioItem.StreamInfo.REMOTE);
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // A second enclosure in the same item replaces the first one's url.
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        if ("title".equals(tag)) {
                            episode.title = text;
                        } else if ("description".equals(tag)) {
                            episode.description = text;
                        } else if ("item".equals(tag)) {
                            // Items without an enclosure url are dropped, so a feed with none adds
                            // no tracks.
                            if (episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The expanded playlist, or null when a feed could not be read or expanding was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            // The playlist uses this expander's own item list rather than a copy.
            Playlist playlist = new Playlist(id, name, items);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.directory = directory;
            playlist.filter = filter;
            playlist.extension = extension;
            playlist.options = options;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, not yet expanding. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Loads and saves a playlist as JSON in the app's files dir, with the time it was saved. */
    public static class PlaylistFile {
        public enum LoadState { NONE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile because load checks it while reading, so another thread can stop a load by
         * setting it to CANCELLED.
         */
        public volatile LoadState state = LoadState.NONE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        public void load(Context context, String file) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop also ends once state becomes CANCELLED, leaving the bytes read so far
                // unused.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    // A cancelled load returns normally and leaves timestamp and playlist
                    // unchanged, with state still CANCELLED.
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails like any malformed JSON: state becomes ERROR
                // and an IOException is thrown.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // JSON errors are wrapped so callers handle load and save failures through
                // IOException alone.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds, unless the playlist was given to the constructor.
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = LoadState.SAVING;
            // Set before writing, so a save that fails still changes timestamp.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The file could not be read or written. */
        public boolean isAborted() {
            return state == LoadState.ERROR;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** Reading or writing the file. */
        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        /** Made, not yet started. */
        public boolean isPending() {
            return state == LoadState.NONE;
        }

        /** Busy with the file: the same as running. */
        public boolean isBusy() {
            return isRunning();
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            // org.json drops a key whose value is null, and fromJson reads those fields back with
            // optString and a null fallback, so nulls survive a round trip.
            JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("category", playlist.category).put("directory", playlist.directory)
                    .put("filter", playlist.filter).put("extension", playlist.extension).put("options", playlist.options);
            // Enum constants are stored by name and restored with valueOf, so renaming a constant
            // makes files saved under the old name unreadable.
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.streamInfo.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // uri and type are read with getString and must be present; the other item fields
                // are optional.
                AudioItem item = new AudioItem(object.getString("uri"), object.optString("title", null),
                        object.optString("description", null), AudioItem.StreamInfo.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
            // currentIndex, the shuffled order and playerState are not stored, so a loaded
            // playlist starts with no current track, a fresh order and the Stopped state.
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            playlist.directory = json.optString("directory", null);
            playlist.filter = json.optString("filter", null);
            playlist.extension = json.optString("extension", null);
            playlist.options = json.optString("options", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return playlist;
        }
    }
}
