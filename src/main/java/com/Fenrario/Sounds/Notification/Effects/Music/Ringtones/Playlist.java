/*
 * Holds a playlist whose four track arrays are read in parallel by index, plus two helpers with
 * their own state machines. PlaylistLoader reads a saved JSON object, and PlaylistExpander
 * assembles a playlist from parts. Both keep state in a volatile field changed by compare-and-set
 * through an AtomicReferenceFieldUpdater, so a cancel from another thread wins over any step that
 * has not happened yet. A Playlist comes either from a loader whose load succeeded or from a
 * successful build. Saving goes through a loader made around an existing playlist.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks: track i is files[i], titles[i], descriptions[i] and trackTypes[i].
 * It is stored in the app's private files as one JSON object.
 */
public class Playlist {
    final String id, name, author, category, description, version;
    /**
     * The references are final, but the arrays are stored as passed and their elements can still
     * be changed.
     */
    final String[] files, titles, descriptions, trackTypes;

    /**
     * Neither constructor compares the four arrays' lengths, so callers must keep them parallel.
     */
    private Playlist(String id, String name, String author, String category, String description,
                     String version, String[] files, String[] titles, String[] descriptions,
                     String[] trackTypes) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.category = category;
        this.description = description;
        this.version = version;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /** Builds the playlist that the loader has loaded. */
    Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load reached LOADED, since json is null before that. A missing key
        // gives null, and a missing array gives an empty one.
        this(loader.json.optString("id", null), loader.json.optString("name", null),
                loader.json.optString("author", null), loader.json.optString("category", null),
                loader.json.optString("description", null), loader.json.optString("version", null),
                strings(loader.json.optJSONArray("files")), strings(loader.json.optJSONArray("titles")),
                strings(loader.json.optJSONArray("descriptions")),
                strings(loader.json.optJSONArray("trackTypes")));
    }

    private static String[] strings(JSONArray array) {
        // A null array gives length 0; non-string elements come back in their text form.
        String[] strings = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < strings.length; i++) strings[i] = array.optString(i);
        return strings;
    }

    private static JSONArray array(String[] strings) {
        JSONArray array = new JSONArray();
        // A null array is saved as [], so after a save and load the field is an empty array rather
        // than null.
        if (strings != null) for (String s : strings) array.put(s);
        return array;
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

        /**
         * The updater finds the field by the name state, so the field must stay volatile and keep
         * that name or class initialization fails.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /** The manager sets CANCELLED from another thread; the loader never moves on from it. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set only by load.
         */
        private JSONObject json;
        /**
         * Set only by the one-argument constructor, and save needs it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException when it can't be read. A
         * file that holds no playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Runs at most once: a loader already run or cancelled returns without reading or
            // throwing.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) return;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An IOException here leaves the state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }

            try {
                JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp counts as no playlist, so the state becomes
                // FAILED.
                timestamp = loaded.getLong("timestamp");
                json = loaded;
                // The volatile write publishes timestamp and json to any thread that then sees
                // LOADED. If the loader was cancelled meanwhile, the set fails and the state stays
                // CANCELLED even though json is already set.
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.LOADED);
            } catch (JSONException exc) {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
            }
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String filename) throws IOException {
            try {
                // org.json's put with a null value removes the key, so null fields are left out
                // and read back as null. The state is not checked, and the timestamp field is not
                // updated.
                JSONObject saved = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("description", playlist.description).put("version", playlist.version)
                        .put("files", array(playlist.files)).put("titles", array(playlist.titles))
                        .put("descriptions", array(playlist.descriptions))
                        .put("trackTypes", array(playlist.trackTypes))
                        .put("timestamp", System.currentTimeMillis());
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException exc) {
                throw new IOException(exc);
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, EXPANDED }

        private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpanderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, ExpanderState.class, "state");

        volatile ExpanderState state = ExpanderState.PENDING;
        private final String id, name;
        /**
         * Package-private so callers can set them before build.
         */
        String author, category, description, version;
        private String[] files, titles, descriptions, trackTypes;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Moves PENDING to RUNNING. A cancelled expander stays CANCELLED, but the arrays are
            // still stored, and this is returned for chaining.
            STATE.compareAndSet(this, ExpanderState.PENDING, ExpanderState.RUNNING);
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Returns the expanded playlist, or null once cancelled. */
        Playlist build() {
            // Also returns null when addTracks was never called or build already ran, so at most
            // one playlist is built.
            if (!STATE.compareAndSet(this, ExpanderState.RUNNING, ExpanderState.EXPANDED)) return null;
            return new Playlist(id, name, author, category, description, version,
                    files, titles, descriptions, trackTypes);
        }

        void cancel() {
            // A plain write that overrides any state, even EXPANDED; a later build then returns
            // null.
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
