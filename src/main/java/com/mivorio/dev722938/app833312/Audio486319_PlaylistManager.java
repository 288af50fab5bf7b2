/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can check
 * progress through the static readStatus helpers without binding. The latest loaded or expanded
 * playlist is kept in a static field. Expand and save read that field, so a load or a
 * setCurrentPlaylist call must come first. Cancellation arrives through onStartCommand on the main
 * thread, which flags the service and the active loader or builder before calling stopSelf.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background thread.
 */
public class Audio486319_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.";
    /**
     * Extras are built from this shorter prefix, which lacks the Audio486319 segment, so extra
     * keys never share the action prefix.
     */
    private static final String ACTION_PREFIX_GLOBAL = "com.mivorio.dev722938.app833312.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so they reach receivers in this process only,
     * and each one carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_PREFIX = ACTION_PREFIX_GLOBAL + "extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * If this extra is absent, loads default to one day; a value of zero or less turns off the age
     * check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Shared preference
    private static final String PREFS_NAME = "com.mivorio.dev722938.app833312.Audio486319.PlaylistManager";
    /**
     * The value stored under this key is PlaylistStatus.name(), and readStatus turns it back into
     * an enum with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Constants
    private static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the loader and builder of the current request so that onStartCommand, on the main
     * thread, can cancel them while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * This flag is set only in onStartCommand and stays true for the rest of this service
     * instance, which stopSelf then ends.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The field is static so the playlist outlives each short-lived service instance and stays
     * reachable through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio486319_PlaylistManager() {
        super("Audio486319_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, unlike intents that leave
        // the extra out and get the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio486319_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Load playlist
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;

                // Get filename
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
                // A missing or empty filename fails at once with ERROR_LOADING; broadcastError
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load playlist
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load returns, because onStartCommand can flag
                // it at any time; a cancel discards even a fully read playlist.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    // Playlist loaded successfully. Broadcast playlist loaded Intent.
                    final Playlist p = loadedPlaylist;
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared current playlist is replaced only on this success path.
                        Audio486319_PlaylistManager.currentPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // The status name lets receivers tell STALE from NOT_FOUND, ERROR_LOADING or a
                    // LOADING left by a failed or cancelled open.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or a missing filename by reporting
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_EXPAND.equals(action)) {

                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistTitle = playlist.playlistId;
                // All four string-array resource ids are needed, because each is passed to
                // getStringArray below; the default of 0 is not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save. A null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING. For example, "" with true
                // gives no save, while null with true gives an error broadcast.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // An early cancel skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder keeps the current playlist's id and key, and the metadata
                        // copied below keeps its folder, URLs and thumbnail in the expanded
                        // result.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);

                        if (playlistExpander != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.audioFolder = playlist.audioFolder;
                            builder.iconUrl = playlist.iconUrl;
                            builder.sourceUrl = playlist.sourceUrl;
                            builder.thumbnailUrl = playlist.thumbnail;


                            // build() may return null; that case is reported below as
                            // ERROR_EXPANDING unless the service was cancelled.
                            expandedPlaylist = builder.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // If expanding was cancelled, whatever the builder returned is incomplete
                // and must neither be broadcast nor saved.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistTitle);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Send out the playlist expanded broadcast
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so later SAVE or EXPAND requests
                        // act on it.
                        Audio486319_PlaylistManager.currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving here moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) { // expandedPlaylist == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistTitle);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: onStartCommand() has already flagged the
                // cancellation and asked the service to stop.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here because IntentService calls onCreate before
        // handing any intent to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because intents run serially on the worker; a
        // cancel queued through onHandleIntent would only run after the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A ACTION_CANCEL has been received. Note that the service is cancelled.
            cancelled = true;

            // Tell all of the play list loader/builder instances to stop processing
            // and throw out their data.
            if (playlistStore != null) {
                // The loader is cancelled by setting its state directly, while the builder exposes
                // cancel().
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Ask the system to terminate this service after the current intent or
            // this intent (if none) finishes.
            stopSelf();
        }

        // Call the super's implementation
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so that a file write is not cut short; a loader that is
        // still pending or running is cancelled otherwise.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The loader's stored timestamp is compared with the current time before reading. For example,
     * with a max age of 86,400,000 and an age of 90,000,000 the result is STALE and null. A
     * negative age, meaning a future timestamp, is also STALE. A max age of 0 skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return loadedPlaylist;
        }

        try {
            final long startingTimestamp = System.currentTimeMillis();
            playlistStore.open(this, filename);

            // If open() ends cancelled or failed, nothing more is set and the status stays
            // LOADING.
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                long duration = startingTimestamp - playlistStore.timestamp;
                if (maxAgeMillis > 0L && (duration < 0L || duration > maxAgeMillis)) {
                    // Playlist is too old, or its timestamp lies in the future
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                loadedPlaylist = playlistStore.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        } catch (FileNotFoundException e) {
            // File was not found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // Get filename
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Write playlist
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // The saved broadcast goes out only after save() returns without an IOException.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reading from preferences lets any context see the last persisted status, even after the
     * service has stopped; if nothing has been stored yet, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand can end in a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Callers can set the playlist here so EXPAND or SAVE can run without a LOAD first.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is up to date before the
                // next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Setting the field and the preference together keeps in-process readers and readStatus in
     * agreement.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * The status extra is read from the current field, so callers set the status before calling
     * this method. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistTitle) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistTitle != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistTitle);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }
}
