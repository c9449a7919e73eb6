/*
 * Robolectric tests for the playlist manager service that check which result broadcasts each
 * command sends and what playlist and stored status it leaves behind. Each test builds the service
 * with an intent, calls onHandleIntent on the test thread and drains the main looper so local
 * broadcasts arrive. The receiver turns each broadcast into a short text. setUp registers that
 * receiver and installs a fixed one-track playlist as the static current playlist, and tearDown
 * unregisters it. The tests share the received list and that static playlist, so every test starts
 * from the same playlist.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for the playlist id and expansion extras, written out here because the tests read
     * and write those extras by literal name.
     */
    private static final String EXTRA = "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the broadcast prefix, then adds the status and playlist id when present, so a
            // broadcast reads as, e.g., "PLAYLIST_LOADED p1" or "ERROR CANCELLED_EXPANDING p1".
            String text = intent.getAction().substring(Audio470420_PlaylistManager.BROADCAST_PREFIX.length());
            if (intent.hasExtra(Audio470420_PlaylistManager.EXTRA_STATUS))
                text += " " + intent.getStringExtra(Audio470420_PlaylistManager.EXTRA_STATUS);
            if (intent.hasExtra(EXTRA + "PLAYLIST_ID")) text += " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            received.add(text);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five result actions reach the receiver, so any other broadcast never shows up
        // in the lists the tests compare.
        for (String name : new String[]{"ERROR", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(Audio470420_PlaylistManager.BROADCAST_PREFIX + name);
        // An intent with no categories still matches a filter that lists categories, so adding the
        // default category does not drop plain broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is static and would otherwise carry over from the previous test, so
        // it is reset here before every test.
        Audio470420_PlaylistManager.setCurrentPlaylist(playlist());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds a playlist with one track, whose four arrays are parallel and each of length one; the
     * tests compare these fields after a load or an expansion.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Bells");
        expander.author = "Ann";
        expander.category = "alarms";
        expander.description = "Loud ones";
        expander.version = "3";
        return expander.addTracks(new String[]{"a.ogg"}, new String[]{"A"}, new String[]{"first"}, new String[]{"alarm"}).build();
    }

    /**
     * The command action is the manager's prefix plus "action." plus the verb, and the filename
     * extra names a file in the app's private storage.
     */
    private static Intent command(String action, String filename) {
        return new Intent(Audio470420_PlaylistManager.getPrefix() + "action." + action)
                .putExtra(Audio470420_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Passes the resource ids of four string arrays and asks for a save afterwards, which is why
     * an expansion yields two broadcasts: expanded, then saved.
     */
    private static Intent expand(String filename) {
        return command("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Creates the manager with the intent, as Android starts it. */
    private static Audio470420_PlaylistManager start(Intent intent) {
        // create() runs only onCreate, so no work starts here; callers run the command themselves
        // through onHandleIntent.
        return Robolectric.buildService(Audio470420_PlaylistManager.class, intent).create().get();
    }

    /** Hands the intent to the manager and returns the broadcasts it sent: action, status, playlist id. */
    private List<String> handle(Audio470420_PlaylistManager manager, Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager posts its broadcasts to the main looper, so they reach the
        // receiver only after it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Copies the list and then clears it, so each call returns only the broadcasts from its
        // own command.
        List<String> broadcasts = new ArrayList<>(received);
        received.clear();
        return broadcasts;
    }

    private List<String> handle(Intent intent) {
        return handle(start(intent), intent);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        assertEquals(asList("PLAYLIST_SAVED"), handle(command("SAVE", "bells.json")));
        // Clearing the in-memory playlist means the following load can only succeed by reading the
        // saved file.
        Audio470420_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(asList("PLAYLIST_LOADED p1"),
                handle(Audio470420_PlaylistManager.createLoadIntent(app, "bells.json")));
        Playlist loaded = Audio470420_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("p1", "Bells", "Ann", "alarms", "Loud ones", "3"),
                asList(loaded.id, loaded.name, loaded.author, loaded.category, loaded.description, loaded.version));
        assertArrayEquals(new String[]{"a.ogg"}, loaded.files);
        assertArrayEquals(new String[]{"A"}, loaded.titles);
        assertArrayEquals(new String[]{"first"}, loaded.descriptions);
        assertArrayEquals(new String[]{"alarm"}, loaded.trackTypes);
        assertEquals(PlaylistStatus.FRESH, Audio470420_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadAndSaveFailuresAreReported() throws Exception {
        handle(command("SAVE", "old.json"));
        // Waits a few milliseconds so the saved file is older than the 1 ms maximum age passed
        // next, which gives the STALE status.
        Thread.sleep(5);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle(Audio470420_PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(Audio470420_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L)));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(Audio470420_PlaylistManager.createLoadIntent(app, "none.json")));
        // An empty filename is reported as an ERROR broadcast, unlike a missing file, which is
        // reported as PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals(asList("ERROR ERROR_LOADING"), handle(Audio470420_PlaylistManager.createLoadIntent(app, "")));

        // Writes text that is not a playlist, so the file exists but fails to load and reports the
        // LOADING status.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED LOADING"), handle(Audio470420_PlaylistManager.createLoadIntent(app, "broken.json")));

        assertEquals(asList("ERROR ERROR_SAVING"), handle(command("SAVE", "")));
    }

    @Test
    public void expandAddsBundledTracksAndSaves() {
        assertEquals(asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED"), handle(expand("expanded.json")));

        Playlist expanded = Audio470420_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("p1", "Bells", "Ann", "alarms", "Loud ones", "3"),
                asList(expanded.id, expanded.name, expanded.author, expanded.category, expanded.description, expanded.version));
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), expanded.files);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), expanded.titles);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_descriptions), expanded.descriptions);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_track_types), expanded.trackTypes);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        // Expansion installs the same playlist object in AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);

        // With no current playlist there is nothing to expand, so only an error is sent and
        // nothing is saved.
        Audio470420_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_EXPANDING"), handle(expand("expanded.json")));
    }

    @Test
    public void cancelStopsLoadAndExpansion() {
        handle(command("SAVE", "cancel.json"));
        Intent load = Audio470420_PlaylistManager.createLoadIntent(app, "cancel.json");
        Audio470420_PlaylistManager manager = start(load);
        // The cancel arrives through onStartCommand before the queued load runs, so the load
        // reports CANCELLED_LOADING and does not install a playlist.
        manager.onStartCommand(new Intent(Audio470420_PlaylistManager.ACTION_CANCEL), 0, 1);
        assertEquals(asList("ERROR CANCELLED_LOADING"), handle(manager, load));

        manager = start(expand(""));
        manager.onStartCommand(new Intent(Audio470420_PlaylistManager.ACTION_CANCEL), 0, 1);
        // A cancelled expansion still reports the current playlist's id and sends no saved
        // broadcast.
        assertEquals(asList("ERROR CANCELLED_EXPANDING p1"), handle(manager, expand("")));
    }

    @Test
    public void storedStatusIsReadFromAnyContext() {
        // A plain wrapper around the application shows that the static status queries work with
        // any context, not only the service.
        final ContextWrapper other = new ContextWrapper(app);
        final List<String> seen = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                seen.add(Audio470420_PlaylistManager.getStatus(other) + " " + Audio470420_PlaylistManager.isExpanding(other)
                        + " " + Audio470420_PlaylistManager.isLoadingOrExpanding(other)
                        + " " + Audio470420_PlaylistManager.isSavingOrExpanding(other));
            }
        };
        // Listens on the manager's preference file, so every stored status change records a
        // snapshot of the status and the three busy flags.
        app.getSharedPreferences("com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.Audio470420.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);

        handle(expand("status.json"));
        handle(Audio470420_PlaylistManager.createLoadIntent(app, "status.json"));
        // Expanding with a save and then loading gives six status writes, with flags like SAVING
        // true only for saving-or-expanding, and LOADING true only for loading-or-expanding.
        assertEquals(asList("EXPANDING true true true", "EXPANDED false false false", "SAVING false false true",
                "SAVED false false false", "LOADING false true false", "FRESH false false false"), seen);
    }
}
