/*
 * Keeps one record per key (status, downloaded flag, file path, priority) in a hash map, under a
 * cache folder path fixed at construction. Setters create a record on first use, while getters
 * hand back a fresh default record for an unknown key without storing it. One binary layout of the
 * records serves both the cache file (writeTo and readFrom) and the Parcel form, which also
 * carries the folder path. The listener hears status changes only and is neither saved nor
 * parcelled.
 */
package com.prinolix.suaraburung.cendrawasih;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache in memory, with its own folder on external storage; it travels between services as a Parcelable.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private final String cacheDir;
    /**
     * Not written by writeTo or writeToParcel, so a map read back has no listener until
     * setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.prinolix.suaraburung.cendrawasih/cache/audio").getPath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * Creates and stores the record on first use, so every setter below makes contains(key) true.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // An unknown key gets a new default record that is not stored: contains stays false and
        // changes made to that record are lost.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    @Override
    public void setStatusWithPriority(String key, int priority, CacheItem.Status status) {
        // Priority is set before status, so a listener that reads the record on the status change
        // already sees the new priority.
        setPriority(key, priority);
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the status it already has changes nothing and does not call the listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        item(key).isDownloaded = downloaded;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return getCacheItem(key).isDownloaded;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getCacheItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // For an unknown key the path is the empty default, so the name is empty too.
        return new File(getFilePath(key)).getName();
    }

    @Override
    public String generateFilePath(String key) {
        String name = AudioItem.baseUri(key);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(cacheDir, String.format(Locale.US, "%08x_%s", key.hashCode(), name)).getPath();
    }

    /**
     * Writes the items in the cache file's format.
     */
    void writeTo(DataOutputStream output) throws IOException {
        // Layout: item count, then per item key, status name, downloaded flag, file path and
        // priority; readItems must read the same fields in the same order.
        output.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.status.name());
            output.writeBoolean(item.isDownloaded);
            // writeUTF throws UTFDataFormatException when a text encodes to more than 65535 bytes.
            output.writeUTF(item.filePath);
            output.writeInt(item.priority);
        }
    }

    /**
     * @return A map in the default cache folder with the items read from a cache file.
     */
    static AudioCacheMap readFrom(DataInputStream input) throws IOException {
        // The map read this way takes the default folder, not any folder in use when it was
        // written.
        return new AudioCacheMap().readItems(input);
    }

    private AudioCacheMap readItems(DataInputStream input) throws IOException {
        // A count of zero or less reads no items; a key that appears twice keeps the later record.
        for (int i = input.readInt(); i > 0; i--) {
            CacheItem item = CacheItem.empty();
            items.put(input.readUTF(), item);
            // Status.valueOf throws IllegalArgumentException for a name not in the enum.
            item.status = CacheItem.Status.valueOf(input.readUTF());
            item.isDownloaded = input.readBoolean();
            item.filePath = input.readUTF();
            item.priority = input.readInt();
        }
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the cache folder and the items in the cache file's format.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw a checked exception, so a write failure becomes an
            // unchecked one.
            throw new IllegalStateException(e);
        }
        dest.writeString(cacheDir);
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // Keeps the sender's folder; the string is read before the bytes, matching
            // writeToParcel.
            AudioCacheMap map = new AudioCacheMap(in.readString());
            try {
                return map.readItems(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
