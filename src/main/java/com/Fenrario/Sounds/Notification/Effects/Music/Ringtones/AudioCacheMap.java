/*
 * Keeps one CacheItem per sound URI in a LinkedHashMap guarded by the map's own monitor. Eviction
 * overrides removeEldestEntry, so every put that pushes the size past capacity drops the
 * first-inserted item. Reads go through getItem, while writes go through obtainItem, which creates
 * items on demand. save and load turn the whole map into a JSON array and back in the same order.
 * The listeners are volatile so another thread can swap them, and they are called while the
 * monitor is held.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached sounds by URI, eldest first. Past its capacity the eldest item is dropped and its
 * file deleted. It is stored in the app's private files as a JSON array.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With capacity 0, any item put here is dropped at once, since a size of 1 already exceeds it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating an existing URI never moves it, so
     * the eldest is always the one added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // removeEldestEntry runs after each put. With capacity 3, the fourth put sees size 4
            // and drops the first URI, leaving 3.
            if (size() <= capacity) return false;

            File file = new File(eldest.getValue().path);
            // An empty path means no file was ever assigned, so nothing is deleted. A failed
            // delete, such as on a non-empty directory, is still reported with success false, and
            // the entry is dropped either way.
            if (eldest.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                // Copied to a local so a listener cleared by another thread between the check and
                // the call cannot cause a NullPointerException.
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
            }
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI yields a new detached item, so changes made to it are not stored; use
        // hasItem to tell a default from a stored item.
        return item != null ? item : CacheItem.emptyItem();
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    String getItemFileName(String fromUri) {
        return new File(getItemPath(fromUri)).getName();
    }

    String getDirectory() {
        // This is the shared public ringtones directory on external storage, not app-private
        // storage, and it is looked up anew on each call.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
    }

    /**
     * Callers already hold the monitor. Putting a new URI here can evict the eldest item and
     * delete its file.
     */
    private CacheItem obtainItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized void setItemStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtainItem(fromUri);
        // The listener fires only on a real change, so setting DOWNLOADING twice notifies once.
        if (item.status != status) {
            item.status = status;
            CacheController.StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(fromUri, status);
        }
    }

    synchronized void setItemProgress(String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    /**
     * Progress is stored first so a status listener already sees the new progress; the nested
     * synchronized calls re-enter the same monitor.
     */
    synchronized void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        setItemProgress(fromUri, progress);
        setItemStatus(fromUri, status);
    }

    synchronized void setItemFlag(String fromUri, boolean flag) {
        obtainItem(fromUri).cached = flag;
    }

    synchronized void setItemPath(String fromUri, String path) {
        obtainItem(fromUri).path = path;
    }

    /** A path in getDirectory(), named after the URI's last segment, that no file holds yet. */
    String generateFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: .ogg becomes base .ogg with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        // Tries bell.ogg, then bell-1.ogg, bell-2.ogg and so on. No file is created, so the name
        // is only known to be free at the moment of the check.
        for (int i = 1; file.exists(); i++) file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    /** Puts other's items in, replacing those under the same URI. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copies other's entries under other's monitor and only then takes this one, so the two
        // locks are never held together. The CacheItem objects end up shared by both maps, not
        // copied.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Existing URIs keep their place and take other's item. New ones go to the end and may
            // evict the eldest.
            items.putAll(otherItems);
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Written eldest first, so load restores the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("progress", item.progress).put("path", item.path).put("cached", item.cached));
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException exc) {
            // org.json's checked exception becomes an IOException, so callers handle a single
            // failure type.
            throw new IOException(exc);
        }
    }

    /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
    synchronized void load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Loading into a non-empty map updates entries in place and appends new ones,
                // possibly evicting. Items read before a bad entry stay in the map.
                CacheItem item = obtainItem(object.getString("uri"));
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.path = object.getString("path");
                item.cached = object.getBoolean("cached");
            }
        } catch (JSONException | IllegalArgumentException exc) {
            throw new IOException(exc);
        }
    }
}
