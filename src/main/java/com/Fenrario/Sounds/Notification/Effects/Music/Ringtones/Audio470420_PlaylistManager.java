/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. Each outcome is reported by a local broadcast. Each status change is also written to a
 * private SharedPreferences file, so other components can poll it through the static helpers
 * without binding. A successful load or expand becomes the static current playlist, which later
 * expand and save intents work on; an expand can chain straight into a save. A cancel intent is
 * handled in onStartCommand on the main thread: it sets volatile flags and cancels the loader and
 * expander, and onHandleIntent checks these after each step finishes.
 */
package com.Fenrario.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470420_PlaylistManager extends IntentService {

    // ======================================================
    // Numbers and strings that will be declared only once
    // ======================================================

    protected static final String PKG =
            "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones";


    // ======================================================
    // Constants and static variables
    // ======================================================

    /** Default maximum playlist age, in milliseconds (one day). */
    protected static final long MAX_AGE = 86400000L;

    /**
     * Broadcast actions are built from this prefix and sent only through LocalBroadcastManager, so
     * receivers must register locally with the exact action strings.
     */
    public static final String BROADCAST_PREFIX = PKG + ".Audio470420.PlaylistManager.broadcast.";


    /**
     * Name of the SharedPreferences file the service writes its status to under the key "STATUS".
     * The static status helpers read the same file.
     */
    private static final String PREFS_NAME = PKG + ".Audio470420.PlaylistManager";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getPrefix() cannot be
     * used to rebuild them.
     */
    private static final String EXTRA_PREFIX = PKG + ".PlaylistManager.extra.";

    /** Basic intent actions */
    public static final String ACTION_LOAD = PKG + ".Audio470420.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PKG + ".Audio470420.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PKG + ".Audio470420.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PKG + ".Audio470420.PlaylistManager.action.CANCEL";

    /** The playlist file's name */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /** Resource IDs (a.k.a. ints) */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * Each id must name a string-array resource. The expand branch reads them with a default of 0
     * when an extra is absent.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /** Maximum age of the playlist file, in milliseconds. An older file is
     *   not loaded and the status becomes STALE. A value of zero or less
     *   disables the check.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** Sent when loading, expanding or saving fails or is cancelled. The
     *   current status is put in the intent under EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /** Sent when no playlist could be loaded; carries the status in
     *   EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * LOADED carries the filename and playlist id, EXPANDED carries only the id, and SAVED carries
     * only the filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /** Use this to change a playlist's status, so it can be tracked outside of
     *   this service! use the setStatus() method, where possible, to change
     *   this variable.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;


    /**
     * Static, so it is shared by every instance and outlives a stopped service. A successful load
     * or expand replaces it, setCurrentPlaylist can set it directly, and expand and save both read
     * it.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio470420_PlaylistManager() {

        /** This will be used as the IntentService's name. */
        super(Audio470420_PlaylistManager.class.getSimpleName());
    }

    // ======================================================
    // Instance methods
    // ======================================================

    private LocalBroadcastManager mBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects' state while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Only onStartCommand writes this, and only to set it true, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean mCancelled;

    /**
     * A max age of 0 switches off the age check in loadPlaylist. An intent with no age extra uses
     * MAX_AGE (one day) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio470420_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets STALE, NOT_FOUND or
     * ERROR_LOADING to match. If the loader ends cancelled or FAILED, it returns null and leaves
     * the status unchanged, so it stays at the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {


        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            Playlist playlist = null;
            PlaylistStatus status = PlaylistStatus.UNKNOWN;

            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                mLoader.load(this, aFilename);

                if (!mLoader.isCancelled() && mLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // For example, with aMaxAgeMillisecs 86400000 and a timestamp 90000000 ms
                    // before now, age is 90000000, which exceeds the limit, so the status becomes
                    // STALE. A timestamp later than now gives a negative age, which is treated as
                    // stale too.
                    long age = now - mLoader.timestamp;

                    /** We only care about the playlist's age if there IS an age! */
                    if (aMaxAgeMillisecs > 0) {
                        if ((age < 0) || (age > aMaxAgeMillisecs)) {
                            status = PlaylistStatus.STALE;
                            setStatus(status);

                            /** In this case, return a "null" playlist. */
                            return playlist;
                        }
                    }

                    playlist = new Playlist(mLoader, this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can receive a playlist that is then reported as a cancelled load.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException exc) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;

            } catch (IOException exc) {

                status = PlaylistStatus.ERROR_LOADING;
                exc.printStackTrace();
            }

            setStatus(status);
            return playlist;


        } else {

            return null;
        }
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus from any instance. valueOf
     * throws IllegalArgumentException for a string that is not an enum name; this class only ever
     * stores name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Matches the action and broadcast prefix. The extra keys do not share it.
     */
    public static String getPrefix() {

        return PKG + ".Audio470420.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio470420_PlaylistManager.currentPlaylist = playlist;
    }



    /**
     * A null playlist, a null or empty filename, or a failed write each end in ERROR_SAVING plus
     * an error broadcast. Only a completed save reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces mLoader with a writer for this playlist. From here a cancel marks this
            // save's loader, and onDestroy leaves it alone while the status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (mLoader == null) {
                return;
            }

            boolean playlistWasSaved = false;

            try {
                mLoader.save(this, filename);
                playlistWasSaved = true;

            } catch (IOException exc) {


                exc.printStackTrace();
            }


            if (playlistWasSaved) {

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            }
        }

        // Reached on invalid input and after an IOException alike. The error broadcast carries
        // ERROR_SAVING, because the status is set first.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Keeps two copies in step: mStatus for the broadcasts this instance sends, and the preference
     * for the static queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        mStatus = playlistStatus;

        putStatusPref("STATUS", playlistStatus);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so getStatus sees the new value before
     * the broadcast that follows is sent.
     */
    private void putStatusPref(String chosenKey, PlaylistStatus chosenStatus) {

        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(chosenKey, chosenStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status comes from mStatus, so callers must call setStatus first. The filename and id are
     * added only when non-null, and receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These helpers use the persisted status, not the live mStatus, so any component with a
     * Context can call them.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The broadcast manager must exist before any intent is handled. IntentService calls onCreate
     * before its worker delivers the first intent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while saving, so a save in progress is not marked cancelled. A
     * pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null &&
                    ((mLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
                            || (mLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null &&
                ((mExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
                        || (mExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, in the order the intents were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a missing or empty filename
                // moves the status straight on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);

                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loading finishes. mExpander may still hold the expander from
                    // an earlier expand handled by this instance.
                    if (mCancelled ||
                            ((mLoader != null) && mLoader.isCancelled()) ||
                            ((mExpander != null) && mExpander.isCancelled())) {


                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast is sent, so receivers
                            // that call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            mBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }

                        return;
                    } else {

                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status tells receivers why nothing loaded, for example STALE or
                        // NOT_FOUND.
                        playlistLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        mBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        return;
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // A local copy, so the static field changing mid-expand does not affect this run.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // All four ids are needed. Resources.getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0, and nothing
                    // here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty filename switches the chained save off. A null filename still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                            "com.Fenrario.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // This only sees a cancel that arrived before this intent began. A cancel that
                    // arrives later is caught through mExpander.isCancelled() after the build.
                    if (mCancelled) {


                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;

                    } else if (playlistToExpand != null) {
                        final Resources resources = getResources();

                        if (resources != null) {


                            // The new expander starts from the current playlist's id and name. The
                            // other metadata is copied onto it below, so the rebuilt playlist
                            // keeps the original's details.
                            mExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.name);

                            if (mExpander != null) {
                                String[] filesResource = resources.getStringArray(filesResId);
                                String[] titlesResource = resources.getStringArray(titlesResId);
                                String[] descriptionsResource = resources.getStringArray(descriptionsResId);
                                String[] trackTypeResource = resources.getStringArray(trackTypesResId);

                                mExpander.author = playlistToExpand.author;
                                mExpander.category = playlistToExpand.category;
                                mExpander.description = playlistToExpand.description;
                                mExpander.version = playlistToExpand.version;


                                // The arrays are passed in the order files, titles, descriptions,
                                // track types, and build() returns the new Playlist object.
                                playlist = mExpander.addTracks(filesResource, titlesResource, descriptionsResource, trackTypeResource).build();

                            } else {

                                playlist = null;
                            }
                        } else {


                            playlist = null;
                        }
                    } else {


                        playlist = null;
                    }

                    // Checked after the build, so a cancel that arrives while tracks are being
                    // added wins over a non-null result.
                    if (((mExpander != null) && mExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // playlist and before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);


                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Saving later, whether chained or through ACTION_SAVE, writes this
                            // expanded playlist rather than the one loaded earlier.
                            currentPlaylist = playlist;

                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            mBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING before the next intent is
                        // handled.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (!mCancelled) {
                        // Skipped after a cancel, which the cancel branch has already reported, so
                        // no second error broadcast follows.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    // With no current playlist there is nothing to expand, so this broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at the time this intent runs, which may be the result
                // of a load or an expand queued earlier.
                playlist = Audio470420_PlaylistManager.getCurrentPlaylist();

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand().
            }
        }
    }


    /**
     * Runs on the main thread as soon as the intent is started, before any queuing, so a cancel
     * takes effect while the worker is still busy. Every intent, cancel included, is then passed
     * to super for queuing, and onHandleIntent ignores cancel intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                mCancelled = true;
                if (mLoader != null) {
                    // The loader is cancelled by setting its state field directly. The expander is
                    // cancelled through cancel().
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (mExpander != null) {
                    mExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks for the
                // loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
