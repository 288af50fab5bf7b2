/*
 * Runs playlist jobs on a worker thread, taking LOAD, EXPAND, SAVE and CANCEL intents one at a
 * time. LOAD reads a playlist file through a PlaylistLoader. EXPAND builds a new playlist from the
 * current one plus tracks taken from string-array resources, and can then save it. SAVE writes the
 * current playlist out. Each step records a PlaylistStatus in both a field and SharedPreferences,
 * so the static queries can read progress without a service instance. Outcomes go out as local
 * broadcasts, and the static currentPlaylist is what later EXPAND and SAVE jobs work on.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485925_PlaylistManager extends IntentService {
    /**
     * Last status set by this instance; error and not-loaded broadcasts copy its name into the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Builder and loader of the job in progress, kept so that CANCEL and onDestroy can signal them
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio485925_PlaylistManager() {
        super("Audio485925_PlaylistManager");
    }

    /**
     * Stores a max age of 0, which turns off the age check in loadPlaylist, because that check
     * only runs when the age is above 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.LOAD", null, context, Audio485925_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);

        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the read playlist, or null when the loader is cancelled or fails, the file is stale
     * or missing, or reading throws; every outcome except a cancel or failure right after open
     * sets a status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist loaded = null;
        if (this.loader != null) {
            try {
                // The current time is taken before open, so the age measured below includes the
                // time open takes.
                long freshness = System.currentTimeMillis();
                this.loader.open(this, fileName);

                // This returns without changing the status, so a failed open leaves LOADING for
                // the caller's broadcast to report.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return loaded;
                }
                freshness -= this.loader.timestamp;

                // Example: a max age of 86400000, now 100000000 and a timestamp of 10000000 give
                // 90000000, which is STALE; a negative age, meaning a timestamp in the future, is
                // also STALE.
                if ((maxAgeInMilliseconds > 0) && (freshness < 0 || freshness > maxAgeInMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return loaded;
                }


                loaded = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent switches currentPlaylist to the new
                // playlist.
                AudioService.onPlaylistLoaded(loaded);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the status persisted by putStatus and maps the stored name back through valueOf; with
     * no stored entry it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            savedStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return savedStatus;
    }

    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Matches the start of the action, broadcast and preference names used here, but not the extra
     * keys, which lack the Audio485925 part.
     */
    public static String getPrefix() {
        return "com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.";
    }


    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING; otherwise
     * the result is SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist p, String fileName) {
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here lets onDestroy see the save loader, which it leaves alone while
        // the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(p);

        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /**
     * Updates the field and the persisted copy together, so the broadcasts and the static queries
     * agree.
     */
    private void setStatus(PlaylistStatus pStatus) {

        this.status = pStatus;
        putStatus("STATUS", pStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.broadcast.PLAYLIST_SAVED");

        localIntent.addCategory("android.intent.category.DEFAULT");

        localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void putStatus(String key, PlaylistStatus pStatus) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, pStatus.name());
                // commit writes synchronously, so the new status is stored before the job's next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure occurred; the file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.broadcast.ERROR");

        localIntent.addCategory("android.intent.category.DEFAULT");

        localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null) {
            localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it works from any context.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus savedStatus = getStatus(ctx);
        return (savedStatus == PlaylistStatus.LOADING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus savedStatus = getStatus(ctx);
        return (savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING);
    }

    public void onCreate() {
        super.onCreate();
        // Broadcasting needs this manager, and onCreate runs before any intent reaches
        // onStartCommand or onHandleIntent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless a save is in progress, so
        // an unfinished save can complete; the builder is cancelled in all cases.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.builder != null) {
            if (this.builder.isPending() || this.builder.isRunning()) {
                this.builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, so the jobs run in
     * the order they were queued.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeInMilliseconds = intent.getLongExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);

                    // A cancel takes priority over any result, so a playlist loaded just before
                    // CANCEL is dropped rather than published.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))

                    {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory("android.intent.category.DEFAULT");
                                // The playlist is published only after all cancel checks have
                                // passed.
                                currentPlaylist = playlist;
                                localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
                                localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

                                this.broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries the reason set in loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", this.status.name());
                            localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);

                            this.broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist basePlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.playlistId;

                    // These four array ids default to 0 when the extra is missing, and each id is
                    // then resolved with getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String fileName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");

                    // A null FILENAME passes this empty-string test; savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.playlistId);
                    } else {
                        if (basePlaylist != null) {

                            Resources resources = getResources();

                            if (resources != null) {

                                // The expanded playlist keeps the base playlist's id and key, and
                                // the metadata below is copied from it too.
                                this.builder = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.key);
                                if (this.builder != null) {

                                    String[] files = resources.getStringArray(filesResId);

                                    String[] titles = resources.getStringArray(titlesResId);

                                    String[] descriptions = resources.getStringArray(descriptionsResId);

                                    String[] types = resources.getStringArray(trackTypesResId);

                                    this.builder.audioFolder = basePlaylist.audioFolder;
                                    this.builder.iconUrl = basePlaylist.iconUrl;
                                    this.builder.sourceUrl = basePlaylist.sourceUrl;
                                    this.builder.thumbnailUrl = basePlaylist.thumbnail;

                                    expandedPlaylist = this.builder.addTracks(files, titles, descriptions, types).build();
                                }
                            }

                        }
                    }

                    // A cancel that arrives while build is running outranks the result, and the
                    // expanded playlist is discarded.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. currentPlaylist is switched to it just
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");

                            currentPlaylist = expandedPlaylist;

                            localIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

                            this.broadcastManager.sendBroadcast(localIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                        return;

                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets its own status again, either SAVING or ERROR_SAVING for a null
                // playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL reaches the running job
     * at once instead of waiting behind it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio485925.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.builder != null) {
                    this.builder.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any builder still pending or running.
                stopSelf();
            }
        }

        // CANCEL is still queued here, but it does nothing once onHandleIntent reaches it.
        return super.onStartCommand(intent, flags, startId);
    }
}
