package com.mivorio.dev295341.app393166;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline cache's items by track uri. A change of an item's state is told to the status
 * listener. AudioCacheLoader and AudioCacheSaver read and write it as a cache file.
 */
public class AudioCacheMap {

    /**
     * Gets the result of deleting a cached file that a merge made redundant.
     */
    public interface DeleteCallback {
        void onDeleteResult(String uri, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder of the cached files, which AudioCacheService sets.
     */
    static volatile String directory = "";

    DeleteCallback deleteCallback;
    CacheCallbacks.CacheLoadCallback statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public boolean containsItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The track has a cached file to play.
     */
    public boolean isInCache(String uri) {
        return containsItem(uri) && items.get(uri).available;
    }

    public CacheItem getItem(String uri) {
        final CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public String getPath(String uri) {
        return getItem(uri).fileName;
    }

    public void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        final CacheItem item = item(uri);
        if (item.state != state) {
            item.state = state;
            final CacheCallbacks.CacheLoadCallback listener = statusListener;
            if (listener != null) {
                listener.onCacheItemLoaded(uri, state);
            }
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A new path in the cache folder for the track's file, such as ".../1a2b3c_news.ogg".
     */
    public String createPath(String uri) {
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Takes in the other map's items that this one lacks, and its cached files where this one has
     * none; a file of the other map that this one has as well is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (final CacheItem theirs : other.items.values()) {
            final CacheItem ours = items.get(theirs.uri);
            if (ours == null || (!ours.available && theirs.available)) {
                items.put(theirs.uri, theirs);
            } else if (theirs.available && !theirs.fileName.equals(ours.fileName)) {
                new DeleteFileTask(new DeleteFileTask.Callback() {
                    @Override
                    public void onComplete(boolean result) {
                        final DeleteCallback callback = deleteCallback;
                        if (callback != null) {
                            callback.onDeleteResult(theirs.uri, theirs.fileName, result);
                        }
                    }
                }).execute(theirs.fileName);
            }
        }
    }

    void write(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(1);
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.uri);
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.available);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * A map as write() wrote it; IOException for anything else.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        if (data.readInt() != 1) {
            throw new IOException("Not a cache file");
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        for (int count = data.readInt(); count > 0; count--) {
            final CacheItem item = map.item(data.readUTF());
            item.fileName = data.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.available = data.readBoolean();
            item.progress = data.readInt();
        }
        return map;
    }
}
