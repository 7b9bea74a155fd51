package com.cydemex.sounds_muzik.justinbieber;

import android.content.Context;

import com.cydemex.sounds_muzik.justinbieber.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of an audio file cache by key, at most a given number of them. When an entry is
 * added past that size, the entry of lowest priority is dropped and its file deleted. The map can
 * be written to and read from a stream.
 */
public class AudioCacheMap {

    /** Receives the result of deleting the file of a dropped entry */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A map that holds nothing */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // First field of a written map
    private static final String HEADER = "AudioCacheMap 1";

    // Listener for status changes
    ItemListener itemListener;
    // Callback for the deletes of dropped entries
    DeleteCallback deleteCallback;

    // Largest number of entries
    private final int size;
    // Entries by key, oldest first
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    // Whether the map has an entry for the key
    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    // Whether the map knows the item
    public boolean hasItem(String key) {
        return contains(key);
    }

    // The entry for the key, or an empty item
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.emptyItem();
    }

    // The path of the entry's file, or an empty string
    public String getPath(String key) {
        return getItem(key).path;
    }

    // The last part of the entry's file path
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    // The folder that downloads go into: on Android, java.io.tmpdir is the app's cache folder
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A new file path in the cache folder for the key
    public String getTempPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + UUID.randomUUID()).getPath();
    }

    // Set the file path of an existing entry
    public synchronized void setPath(String key, String path) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null)
            item.path = path;
    }

    // Set the downloaded flag of an existing entry
    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null)
            item.flag = flag;
    }

    // Set the priority of an existing entry
    public synchronized void setPriority(String key, int priority) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null)
            item.priority = priority;
    }

    // Set priority and status of an existing entry
    public void setPriorityStatus(String key, int priority, ItemStatus status) {
        if (contains(key)) {
            setPriority(key, priority);
            setStatus(key, status);
        }
    }

    // Set the status of an entry, adding the entry for a new key, and tell the listener
    public void setStatus(String key, ItemStatus status) {
        if (key == null || key.length() == 0)
            return;
        synchronized (this) {
            if (!items.containsKey(key))
                add(new CacheItem(key));
            items.get(key).status = status;
        }
        ItemListener listener = itemListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    // Take in the other map's entries that this one lacks
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others)
                if (!items.containsKey(item.key))
                    add(item);
        }
    }

    // Add an entry, dropping the one of lowest priority when the map is full
    private void add(CacheItem item) {
        if (items.size() >= size) {
            CacheItem lowest = null;
            for (CacheItem other : items.values())
                if (lowest == null || other.priority < lowest.priority)
                    lowest = other;
            if (lowest != null) {
                items.remove(lowest.key);
                if (lowest.path.length() > 0) {
                    File file = new File(lowest.path);
                    boolean success = !file.exists() || file.delete();
                    if (deleteCallback != null)
                        deleteCallback.onDeleteResult(lowest.key, lowest.path, success);
                }
            }
        }
        if (size > 0)
            items.put(item.key, item);
    }

    // Write the entries to the app's private file of this name
    public synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeUTF(HEADER);
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
                out.writeBoolean(item.flag);
            }
        }
    }

    // Add the entries of the app's private file of this name; FileNotFoundException when missing
    public synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            if (!HEADER.equals(in.readUTF()))
                throw new IOException("Not an audio cache file");
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                try {
                    item.status = ItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown item status", e);
                }
                item.priority = in.readInt();
                item.flag = in.readBoolean();
                add(item);
            }
        }
    }

}
