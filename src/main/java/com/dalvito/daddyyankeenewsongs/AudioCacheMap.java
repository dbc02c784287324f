package com.dalvito.daddyyankeenewsongs;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: remote track URI to {@link CacheItem}. AudioCacheService changes it on the
 * main thread while AudioCacheSaver writes it on a worker, hence the concurrent map.
 */
public class AudioCacheMap {
    /** Told when a copy is deleted because a merge replaced it by another one. */
    public interface DeletionListener {
        void onFileDeleted(String from, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    AudioCacheManager.Listener listener;
    DeletionListener deletionListener;

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    /**
     * Creates and stores an empty item on first use, so every setter works on an unknown URI and
     * contains() is true afterwards.
     */
    private CacheItem obtain(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = CacheItem.empty();
            items.put(from, item);
        }
        return item;
    }

    /**
     * Takes in the other map's items; its item replaces this map's one for the same URI unless
     * only this map's item has a copy. A copy that is replaced by another file is deleted.
     */
    public AudioCacheMap merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String from = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(from);
            // When both items are flagged, or neither is, theirs wins.
            if (mine != null && mine.flagged && !theirs.flagged) {
                continue;
            }
            items.put(from, theirs);
            // The file stays when the new item names the same copy or mine had no file name.
            if (mine != null && mine.flagged && mine.path.length() > 0 && !mine.path.equals(theirs.path)) {
                File file = new File(getDirectory(), mine.path);
                boolean deleted = file.delete();
                if (deletionListener != null) {
                    deletionListener.onFileDeleted(from, file.getAbsolutePath(), deleted);
                }
            }
        }
        return this;
    }

    public void setDownloadProgress(String from, int percent) {
        obtain(from).progress = percent;
    }

    public void setItemStatus(String from, CacheItem.Status status) {
        CacheItem item = obtain(from);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onCacheKeyStatusChanged(from, status);
            }
        }
    }

    public void setItemFlag(String from, boolean inCache) {
        obtain(from).flagged = inCache;
    }

    public boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.flagged;
    }

    public boolean contains(String from) {
        return items.containsKey(from);
    }

    /**
     * The full path of a URI's copy, or of a copy's file name as CacheItem.path holds it; empty
     * when there is no name.
     */
    public String getPath(String from) {
        CacheItem item = items.get(from);
        // Without an item the URI itself is taken as the name, so "a.mp3" gives the cache folder
        // plus "/a.mp3".
        String name = item != null ? item.path : from;
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    public void setPath(String from, String to) {
        obtain(from).path = to;
    }

    public CacheItem.Status getStatus(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // Unlike the setters, this does not add the URI to the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage, as the ringtone copies use external storage too. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalvito.daddyyankeenewsongs/files/audio_cache").getAbsolutePath();
    }

    /** The copy's file name in the cache folder; the URI's hash keeps equal file names apart. */
    public String createPath(String from) {
        // A hashCode of -1 gives "ffffffff_" before the guessed name. Two URIs ending in the same
        // file name still get different names unless their hashes collide.
        return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
    }

    /** Writes the index in the format {@link #read} reads. */
    void write(DataOutputStream out) throws IOException {
        // Takes a snapshot, so the count written equals the entries written while the main thread
        // keeps changing the map.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            // writeUTF takes at most 65535 encoded bytes, so a longer URI or path makes write
            // throw.
            out.writeUTF(entry.getKey());
            // Statuses are stored by enum name: renaming a constant makes read throw
            // IllegalArgumentException on files written before.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.flagged);
            out.writeUTF(item.path);
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        // A count of zero or less reads nothing. Items merge into this map, and a URI repeated in
        // the file keeps its last values.
        for (int count = in.readInt(); count > 0; count--) {
            // The field order must match write exactly.
            CacheItem item = obtain(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.flagged = in.readBoolean();
            item.path = in.readUTF();
            item.progress = in.readInt();
        }
    }
}
