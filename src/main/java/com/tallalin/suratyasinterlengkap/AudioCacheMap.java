/*
 * Holds the cache state of each remote URI as a CacheItem in a HashMap and serialises it as a
 * Parcel, which AudioCacheSaver writes to a file and AudioCacheLoader reads back. Setters create
 * an item on first use through obtainItem, while getters never add one and fall back to a fresh
 * empty item. Only status changes reach the single CacheListener; progress, path and playable
 * updates are silent.
 */
package com.tallalin.suratyasinterlengkap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps each remote file URI to the {@link CacheItem} of its local copy.
 * A setter on an unknown URI creates its item; every status set is passed to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A map with no items, which {@link AudioCacheService} replaces with a new one
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads exactly the layout writeToParcel writes: an item count, then for each item the URI,
     * progress, status name, file path, and playable as 0 or 1. Fields are set directly, so
     * loading calls no listener; an unknown status name makes valueOf throw
     * IllegalArgumentException.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = map.obtainItem(in.readString());
                item.progress = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.playable = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    /**
     * Returns the stored item, adding a default one for a new URI; every setter goes through here,
     * so setting anything makes containsItem true.
     */
    private CacheItem obtainItem(final String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = this.items.get(fromUri);
        // The empty item is new and never stored, so writing to it has no effect and containsItem
        // stays false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's temporary folder, which Android points at the app's cache directory
     */
    @Override
    public String getCacheDirPath() {
        // The property is read on every call, so changing java.io.tmpdir moves the directory for
        // all later paths, as the tests rely on.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String fromUri, final int progress) {
        obtainItem(fromUri).progress = progress;
    }

    @Override
    public void setStatusProgress(final String fromUri, final int progress, final CacheItem.CacheStatus status) {
        // Progress is stored before setStatus runs, so a listener that reads the item sees both
        // new values.
        obtainItem(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        obtainItem(fromUri).status = status;
        if (this.listener != null) this.listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setFilePath(final String fromUri, final String filePath) {
        obtainItem(fromUri).filePath = filePath;
    }

    @Override
    public void setPlayable(final String fromUri, final boolean isPlayable) {
        obtainItem(fromUri).playable = isPlayable;
    }

    @Override
    public boolean containsItem(final String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        // Depends only on the playable flag, not on the status: an item can be READY and still not
        // cached.
        return getItem(fromUri).playable;
    }

    @Override
    public CacheItem.CacheStatus getStatus(final String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(final String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(final String fromUri) {
        return new File(getFilePath(fromUri)).getName();
    }

    @Override
    public String createFilePath(final String fromUri) {
        final String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirPath(), name != null ? name : "").getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.items.size());
        // HashMap order is not fixed, but the reader keys each item by its URI, so the order does
        // not matter.
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.playable ? 1 : 0);
        }
    }
}
