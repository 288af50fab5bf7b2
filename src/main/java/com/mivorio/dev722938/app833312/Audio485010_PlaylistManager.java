/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step goes through setStatus, which stores
 * the status in memory and in SharedPreferences, so other components can poll it through
 * readStatus, isLoading, isExpanding and isSaving. The static currentPlaylist links the actions: a
 * successful load or expand sets it, and expand and save read it, so an expand needs an earlier
 * load or a setCurrentPlaylist call. A cancel request is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or building.
 */
package com.mivorio.dev722938.app833312;

import static com.mivorio.dev722938.app833312.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485010_PlaylistManager extends IntentService {

    /**
     * Receivers match these action strings; each broadcast is sent only through the local
     * broadcast manager, so it stays inside the app.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.CANCEL";
    /**
     * All four action strings start with this prefix, which callers can get from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.";
    /**
     * Name of the preference file that holds the persisted status under KEY_STATUS.
     */
    private static final String SHARED_PREF_NAME = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * read once per expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status, written on the worker thread and read on the main thread
     * in onDestroy.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy may mark it cancelled from the
     * main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared in this class, so once set, every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio485010_PlaylistManager() {
        super("Audio485010_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is missing.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio485010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name, which writeStatus never
     * produces because it stores status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Opens the file first to learn its timestamp and reads the content only if that is fresh
     * enough. Returns null when the loader was cancelled or failed (status stays LOADING), the
     * file is stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening is not added to the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A non-positive maximum age disables the staleness check
                    final long age = now - playlistLoader.timestamp;
                    // Example: max age 86400000 and a timestamp 1000 ms before now gives age 1000,
                    // so the file is read; a timestamp after now gives a negative age and the
                    // playlist counts as STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = playlistLoader.read(this);
                        setStatus(FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                        result = null;
                    }
                } else {
                    result = null;
                }
            } catch (final FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Null or empty input ends in ERROR_SAVING plus an error broadcast; otherwise a loader
     * wrapping the playlist writes it and SAVED is broadcast. While status is SAVING, onDestroy
     * leaves this loader alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The extra carries the current status name, so receivers can tell which step failed; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus from another component sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Runs before any onHandleIntent, so the broadcast helpers always find broadcastManager set.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled when the service stops; a pending or running load or
        // expand is.
        if (status != SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loadPlaylist returns, because a cancel can arrive while it
                    // runs; a cancelled expander left from an earlier expand on this instance also
                    // counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored so that a later EXPAND or SAVE works on this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Read once into a local, so the whole expand uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist initialPlaylist = currentPlaylist;
                final String playlistId;
                if (initialPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    playlistId = null;
                    broadcastError(null, playlistId);
                } else {
                    playlistId = initialPlaylist.playlistId;
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = null;
                    if (initialPlaylist != null) {
                        // A missing id stays 0, and all four ids are passed to getStringArray
                        // below, so each must name a string array.
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename still passes the empty check; savePlaylist then
                        // rejects the null name with ERROR_SAVING.
                        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.playlistId);
                    } else if (initialPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the id and key of the initial playlist, so the
                            // expanded playlist is broadcast under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(initialPlaylist.playlistId, initialPlaylist.key);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // The expanded playlist keeps the audio folder, icon, source and thumbnail
                                // URLs of the playlist it was built from.
                                expander.audioFolder = initialPlaylist.audioFolder;
                                expander.iconUrl = initialPlaylist.iconUrl;
                                expander.sourceUrl = initialPlaylist.sourceUrl;
                                expander.thumbnailUrl = initialPlaylist.thumbnail;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand can mark the expander while tracks are being
                    // added, so this is checked after build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced, so a later
                        // SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel acts at once instead of
     * waiting behind the running job. The intent still goes to super, which queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
