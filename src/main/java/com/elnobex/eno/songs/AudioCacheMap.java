/*
 * Holds the cache's records in a concurrent map keyed by source URL, and reads and writes them as
 * a binary file through data streams. Every setter creates a blank record on first use, so a key
 * that has been set becomes present for hasItem. merge folds another map into this one, deleting
 * files that the incoming records replace, and reports each deletion to mapListener; setStatus
 * reports to itemListener. Paths join a fixed folder on shared storage with a per-key file name
 * derived from the key.
 */
package com.elnobex.eno.songs;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records, keyed by source URL, and their app-private file: a magic number, the
 * count, then each key with its status name, downloaded flag, file name and value.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A single static instance with no listener; its setters still work, so any change is seen by
     * every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first and checked on load, to reject files of another format.
     */
    private static final int MAGIC = 0x41434d31;

    /**
     * Concurrent, so worker threads and the main thread can read and change it together without a
     * ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    MapListener mapListener;
    AudioCacheManager.StatusListener itemListener;

    AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Opening sits before the try, so a missing file throws FileNotFoundException with no
        // stream left to close.
        DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            if (is.readInt() != MAGIC) {
                throw new IOException(fileName + " is not an audio cache file");
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less gives an empty map, and a file shorter than its count ends
            // in an EOFException.
            for (int count = is.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = is.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, which the loader
                // and updater catch.
                item.status = CacheItem.Status.valueOf(is.readUTF());
                item.downloaded = is.readBoolean();
                item.fileName = is.readUTF();
                item.value = is.readInt();
                // When a key appears twice in the file, the later record wins.
                map.items.put(key, item);
            }
            return map;
        } finally {
            is.close();
        }
    }

    void save(Context context, String fileName) throws IOException {
        // Snapshot of the entries, so the count written matches the records written even if the
        // map changes meanwhile.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            os.writeInt(MAGIC);
            os.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                os.writeUTF(entry.getKey());
                os.writeUTF(item.status.name());
                os.writeBoolean(item.downloaded);
                os.writeUTF(item.fileName);
                os.writeInt(item.value);
            }
        } finally {
            os.close();
        }
    }

    /**
     * Get-or-create helper used by every setter. A created record starts READY, not downloaded,
     * with an empty file name.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem getItem(String key) {
        return items.get(key);
    }

    boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * An unknown key counts as not downloaded.
     */
    boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The cache folder: the app's own folder on shared storage, which needs no permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elnobex.eno.songs/cache/audio").getPath();
    }

    /**
     * The same key always gets the same name, keeping the extension of the URL's last segment.
     */
    String createFileName(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        // nameUUIDFromBytes gives an MD5-based version 3 UUID of the key's bytes in the default
        // charset, so equal keys give equal names.
        return UUID.nameUUIDFromBytes(key.getBytes()) + (dot >= 0 ? last.substring(dot) : "");
    }

    String getPath(String key) {
        CacheItem item = items.get(key);
        // No record, or no file name yet, gives an empty path and not the bare folder.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setValue(String key, int value) {
        item(key).value = value;
    }

    /**
     * Only status changes notify the listener, synchronously on the calling thread.
     */
    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (itemListener != null) {
            itemListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the other map's records, but keeps a download of this map that the other lacks.
     * Where both hold a key downloaded to different files, this map's file is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Only a downloaded record here needs care; in every other case the incoming record
            // simply adds or replaces.
            if (ours != null && ours.downloaded) {
                // The incoming record is not downloaded, so ours is kept and the file on disk
                // stays recorded.
                if (!theirs.downloaded) {
                    continue;
                }
                // Equal names mean the same file, so nothing is deleted. Example: ours is a.mp3
                // and theirs b.mp3, so a.mp3 is deleted and theirs is stored.
                if (!ours.fileName.equals(theirs.fileName)) {
                    // Taken before the put below, so the path still names our file.
                    String path = getPath(key);
                    boolean success = new File(path).delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(key, path, success);
                    }
                }
            }
            // The incoming object itself is stored, so both maps then hold the same record.
            items.put(key, theirs);
        }
    }
}
