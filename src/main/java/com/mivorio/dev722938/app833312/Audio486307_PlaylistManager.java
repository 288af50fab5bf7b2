/*
 * Runs playlist work on a worker thread: LOAD reads a playlist file and keeps it if fresh enough,
 * EXPAND builds an expanded playlist from the current one plus four string-array resources and may
 * save it, and SAVE writes the current playlist to a file. Stages write a PlaylistStatus to
 * private shared preferences, which the static isLoading, isSaving and isExpanding queries read,
 * and outcomes are announced by local broadcasts. The static currentPlaylist hands playlists
 * between requests, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. CANCEL is handled
 * in onStartCommand on the main thread, which flags and cancels the loader and builder.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486307_PlaylistManager extends IntentService {

    /**
     * Action strings a caller puts on the start intent; onHandleIntent dispatches on them, except
     * CANCEL, which only onStartCommand acts on.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with it
     * in this process get them; each is sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name, and the four *_RES_ID extras hold the string-array
     * resource ids that EXPAND reads.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key under which setStatus stores the status name and readStatus looks it up.
     */
    public static final String STATUS_KEY = "STATUS";

    /**
     * Shared by all requests and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            1000 * 60 * 60 * 24; // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcastError copies it into EXTRA_STATUS and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio486307_PlaylistManager() {
        super("Audio486307_PlaylistManager");
    }

    /** Used by service caller to construct an intent to load a playlist.
     *
     * @param context a Context instance.
     * @param filename the filename to load from.
     * @return an Intent that is configured to load the Playlist from the
     * given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age
        // loads; intents built without this extra get the 24-hour default instead.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio486307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads a playlist from the given filename.  Returns null if it could
     * not be loaded or is older than maxAgeMillis (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader is published to the volatile field so a CANCEL on the main thread can
        // mark it cancelled while open or read runs.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before open, and age is that time minus the loader's
                // timestamp; with a 24-hour limit, a file stamped one hour earlier gives age
                // 3,600,000 ms and loads.
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // If open leaves the loader cancelled or failed, no status is set here and null is
                // returned, so the caller's LOADING status stays unless it detects the cancel.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    /**
                     * Only load it if it's been modified in the last
                     * maxAgeMillis, or if maxAgeMillis is not positive.
                     */
                    long age = currentTime - playlistStore.timestamp;
                    // A timestamp later than the captured time gives a negative age, which counts
                    // as stale.
                    if (maxAgeMillis <= 0L
                            || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent updates
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status; this catch must stay ahead of the
                // IOException one, which would otherwise take it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Reads the stored status from the shared preferences for the given
     * context.
     * @param context
     * @return the status, or UNKNOWN if no status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Uses the same preference file name as writeStatus; if the two differ the key is never
        // found and the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String value = prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                // A stored string that names no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getKeyPrefix() {
        // Same text as the preference file name, plus a trailing dot.
        return "com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.";
    }

    /**
     * Replaces the process-wide playlist that EXPAND and SAVE read; a later successful LOAD or
     * EXPAND overwrites it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio486307_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Saves the playlist to the given file and broadcasts the result.
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing and sits in the shared field, where
            // onDestroy leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on rejected input or an IOException; the error broadcast carries the filename as
        // given, which may be null or empty.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Sets and writes the current status.
     * @param status to use.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance (error broadcasts, onDestroy); the preference copy lets
        // the static is* queries see the status from other components.
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    /** Broadcasts that the playlist was saved.
     * @param filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Use the Android preferences to write the status for the given extra
     * key.
     * @param key to use.
     * @param status to use.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Tries to determine, by reading the Android shared preferences whether the
     * playlist is expanding.
     * @param context
     * @return true if the playlist is expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /** Tries to determine, by reading the Android shared preferences whether the
     * playlist is loading.
     * @param context
     * @return true if the playlist is loading, false otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING) {
            loading = true;
        } else if (status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    /** Tries to determine, by reading the Android shared preferences whether the
     * playlist is currently saving.
     * @param context
     * @return true if the playlist is saving, false otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING) {
            saving = true;
        } else if (status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because the broadcast code in this class sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left to finish; otherwise a running or
        // pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An unfinished builder is cancelled; EXPAND checks isCancelled after build and then
        // reports CANCELLED_EXPANDING.
        if (playlistExpander != null) {
            if (!playlistExpander.isFinished()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first so isLoading reports true while the file is read.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means the 24-hour default; createLoadIntent always sends 0, which
            // disables the age check.
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_AGE_MILLISECS);

            // A null or empty filename is reported as ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel seen through the flag, the loader or the builder field outranks the load
            // result, even when a playlist did load.
            if (cancelled ||
                    (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    // Broadcast success
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent
                                .putExtra(EXTRA_FILENAME,
                                        filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Broadcast failure
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS carries what loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING; it is still LOADING when the loader reported failure without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent
                            .putExtra(EXTRA_FILENAME,
                                    filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING makes isLoading, isSaving and isExpanding all report true.
            setStatus(PlaylistStatus.EXPANDING);

            // Works on the playlist left by a prior LOAD, EXPAND or setCurrentPlaylist; without
            // one it goes straight to ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.playlistId;

                // Missing ids default to 0, which names no resource, so getStringArray below
                // throws Resources.NotFoundException unless all four ids are supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test and savePlaylist then reports ERROR_SAVING.
                boolean shouldSaveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                Playlist expandedPlaylist = null;
                if (!cancelled && playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder goes into the volatile field so onStartCommand or onDestroy
                        // can call cancel on it while it works.
                        playlistExpander = new Playlist.PlaylistBuilder(
                                playlist.playlistId, playlist.key);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(
                                    filesResId);
                            String[] titles = resources.getStringArray(
                                    titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);

                            // The expander is seeded with the playlist's folder and URLs before addTracks
                            // receives the resource arrays.
                            playlistExpander.audioFolder = playlist.audioFolder;
                            playlistExpander.iconUrl = playlist.iconUrl;
                            playlistExpander.sourceUrl = playlist.sourceUrl;
                            playlistExpander.thumbnailUrl = playlist.thumbnail;

                            // build yields the expanded playlist; a cancel during this step is
                            // caught by the isCancelled check below before the result is used.
                            expandedPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                } else if (cancelled) {
                    // A CANCEL seen before the build starts skips the resource reads; the error
                    // carries the playlist id but no filename.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }

                // This check wins even when build returned a playlist, so a cancelled expansion
                // never replaces currentPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Crap, we got cancelled midway through
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order is status, AudioService notice, currentPlaylist swap and
                    // broadcast, then the optional save, whose SAVING and SAVED or ERROR_SAVING
                    // statuses overwrite EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast success
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (shouldSaveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no build ran or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here and again inside savePlaylist; with no current playlist the
            // save ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        // onStartCommand runs on the main thread as each request arrives, ahead of the queue, so
        // CANCEL can reach a LOAD or EXPAND already running on the worker thread.
        if (ACTION_CANCEL.equals(action)) {
            // Because the flag is never cleared, later LOAD requests with a filename end as
            // CANCELLED_LOADING and EXPAND requests with a current playlist as CANCELLED_EXPANDING
            // in this instance.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
