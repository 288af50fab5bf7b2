/*
 * Handles playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step also writes a PlaylistStatus to shared
 * preferences, so other components can poll progress through the static helpers without binding. A
 * load reads a file through Playlist.PlaylistLoader, checks its age and publishes the result as
 * the static current playlist. Expand and save both work from that current playlist, so a load or
 * setCurrentPlaylist call must come first. Cancel requests are caught in onStartCommand on the
 * main thread, which is why the cancel flag, loader and builder are volatile.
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

public class Audio485931_PlaylistManager extends IntentService {
    // Constants: Actions
    private static final String ACTION_CANCEL =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.action.CANCEL";

    /**
     * Package-visible so createLoadIntent and callers in this package can build load requests.
     */
    static final String ACTION_LOAD =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.action.EXPAND";

    // Constants: Broadcasts
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; its status extra carries the
     * reason.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Shared by load, expand and save failures; the status extra tells them apart, and the
     * filename and playlist id are added only when known.
     */
    private static final String ACTION_ERROR =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager.broadcast.ERROR";

    /**
     * Every broadcast carries this category, and an intent with a category only matches filters
     * that list it, so receivers must declare it.
     */
    private static final String CATEGORY =
            "android.intent.category.DEFAULT";

    // Constants: Extras
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev722938.app833312.PlaylistManager";

    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * A value of zero or less turns off the age check. When the extra is absent, onHandleIntent
     * uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * The four resource-id extras are read with 0 as the absent default.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds a PlaylistStatus enum name, so readers can turn it back with valueOf.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    // Fields
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing shown
     * resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and read by onStartCommand and onDestroy on the main thread
     * to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * broadcastError reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS =
            "com.mivorio.dev722938.app833312.Audio485931.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * the getter and setter. It is replaced after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    // Methods
    public Audio485931_PlaylistManager() {
        // The name passed here labels the worker thread.
        super("Audio485931_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, so a playlist loaded through this intent is accepted however old
     * it is, unlike the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio485931_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when the loader neither cancels nor fails and the age test
     * passes. For example, with a maximum of 86,400,000 ms and a file stamped 90,000,000 ms
     * earlier, the status becomes STALE and null is returned. A negative age, meaning a timestamp
     * in the future, also counts as stale. On cancel or failure the status is left as LOADING from
     * the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    long ageMillis = currentTimeMillis - loader.timestamp;

                    if (maxAgeMillis <= 0 ||
                            ((ageMillis >= 0) &&
                                    (ageMillis <= maxAgeMillis))) {
                        // AudioService is told before the method returns, which is before the
                        // loaded broadcast goes out.
                        Playlist playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException FileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOEx) {
                iOEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running. It returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null &&
                prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix() {
        return PREFS + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast. Only a successful save sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field. onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException iOEx) {
                    iOEx.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are updated together. commit writes synchronously, so another component calling
     * readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null arguments are simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers all read the persisted status rather than a live instance, because callers
     * only have a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any onHandleIntent call runs, since every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipping the loader during a save keeps an in-progress write from being marked
        // cancelled. The builder is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() ||
                        loader.isRunning()) {
                    // Cancels the loader by setting its state directly, as onStartCommand also
                    // does.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (builder != null) {
            if (builder.isPending() ||
                    builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename2 != null &&
                        !"".equals(filename2)) {
                    Playlist playlist = loadPlaylist(filename2, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. The builder check also
                    // covers a builder left over from an earlier expand.
                    if (cancelled ||
                            (loader != null &&
                                    loader.isCancelled()) ||
                            (builder != null &&
                                    builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename2, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(CATEGORY);
                                // Stored before the broadcast, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename2);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(CATEGORY);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename2);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename2, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field into a local, so the whole expansion works from one
                // playlist even if the field is replaced.
                final Playlist basedOn = currentPlaylist;
                if (basedOn != null) {
                    String playlistId = basedOn.playlistId;
                    boolean saveAfterExpanding = false;
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist = null;
                    // This checks only the flag from an earlier cancel. A cancel during the build
                    // is caught later through builder.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basedOn.playlistId);
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the base playlist's id and key, and the
                            // following lines copy its folder and URLs, so the expanded playlist
                            // replaces the base under the same identity.
                            this.builder = new Playlist.PlaylistBuilder(basedOn.playlistId, basedOn.key);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistBuilder = this.builder;
                                playlistBuilder.audioFolder = basedOn.audioFolder;
                                playlistBuilder.iconUrl = basedOn.iconUrl;
                                playlistBuilder.sourceUrl = basedOn.sourceUrl;
                                playlistBuilder.thumbnailUrl = basedOn.thumbnail;
                                playlist = playlistBuilder.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled during the build wins over any result and returns before
                    // any save is attempted.
                    if (this.builder != null &&
                            this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before the expanded broadcast, as it is on
                        // load.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(CATEGORY);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the expanded broadcast and overwrites EXPANDED with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when nothing has been loaded or set yet, so there is no playlist id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. With no current playlist it moves straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
