/*
 * Keeps per-URL download state in insertion order under the map's own lock. An item is created on
 * the first write to a key, never on a read. An insert that lifts the count past maxSize evicts
 * the first-inserted item, deletes its file and tells the delete listener; updating an existing
 * key leaves its place unchanged. Only status changes reach the status listener, which runs after
 * the lock is released.
 */
package com.lordezo.abdelbasset;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem, at most maxSize items. Past that the eldest item is dropped
 * and its file deleted. Saver, loader and updater write and read its file through saveTo and
 * loadFrom, one line an item: key, path, status, priority and flag, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * With a limit of 0 every item put in is evicted at once, so this map stays empty.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onDelete(String cacheItemFilename, String cacheItemPath, boolean success);
    }

    DeleteListener deleteListener;
    CacheOperations.StatusListener statusListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Eviction runs inside put, so any write that creates an item can delete a file.
                // Example with maxSize 2: putting a, b and c evicts a, and d then evicts b. A
                // missing file counts as deleted; a path that can't be deleted reports false, but
                // the entry is dropped anyway.
                if (size() <= maxSize) return false;
                File file = new File(eldest.getValue().path);
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (listener != null) listener.onDelete(eldest.getKey(), eldest.getValue().path, success);
                return true;
            }
        };
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache directory, named after the URL's file name, that no file and no other
     * item holds yet.
     */
    synchronized String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) name = "audio";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isHeldByOther(key, file.getAbsolutePath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    /**
     * The caller must hold the map's lock; every item is scanned, so the cost grows with the
     * cache.
     */
    private boolean isHeldByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) return true;
        }
        return false;
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    synchronized String getCachePath(String key) {
        CacheItem item = this.items.get(key);
        // Both a missing item and a null path read as "", so callers never get null.
        return (item == null || item.path == null) ? "" : item.path;
    }

    String getCacheFileName(String key) {
        return AudioCacheService.getFileName(getCachePath(key));
    }

    void setStatus(String key, CacheItem.Status status) {
        // The status is written under the lock, and the listener is called after the lock is
        // released.
        synchronized (this) {
            obtain(key).status = status;
        }
        CacheOperations.StatusListener listener = this.statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    synchronized void setPriority(String key, int priority) {
        obtain(key).priority = priority;
    }

    void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
        setPriority(key, priority);
        setStatus(key, status);
    }

    synchronized void setFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.cached;
    }

    synchronized boolean isLoaded(String key) {
        return this.items.containsKey(key);
    }

    /**
     * An unknown key gets a new default item that isn't stored, so changes made to it are lost and
     * isLoaded stays false.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    /**
     * Copies the entries of other into this map; an entry of other replaces one of the same key.
     */
    void mergeInto(AudioCacheMap other) {
        // Items are copied while only other's lock is held and put while only this lock is held,
        // so the two locks are never held together. Keys already present keep their position; new
        // ones go to the end and can evict the eldest.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = CacheItem.empty();
                item.path = entry.getValue().path;
                item.status = entry.getValue().status;
                item.priority = entry.getValue().priority;
                item.cached = entry.getValue().cached;
                entries.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            this.items.putAll(entries);
        }
    }

    synchronized void saveTo(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Lines follow map order, so loading the file back restores the eviction order; an
                // existing file is overwritten.
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
                        + item.priority + "\t" + item.cached + "\n");
            }
        }
    }

    /**
     * Reads what saveTo wrote; a line of another form throws an IOException.
     */
    synchronized void loadFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Limit -1 keeps trailing empty fields, so the count check sees every tab;
                // "k\t\tREADY\t0\tfalse" gives five fields with an empty path.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) throw new IOException("not a cache line: " + line);
                CacheItem item = CacheItem.empty();
                try {
                    item.path = fields[1];
                    item.status = CacheItem.Status.valueOf(fields[2]);
                    item.priority = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException exc) {
                    throw new IOException("not a cache line: " + line, exc);
                }
                // parseBoolean never throws: any text other than "true", in any case, reads as
                // false.
                item.cached = Boolean.parseBoolean(fields[4]);
                // A loaded line replaces the item with the same key and can evict the eldest item
                // and delete its file.
                this.items.put(fields[0], item);
            }
        }
    }
}
