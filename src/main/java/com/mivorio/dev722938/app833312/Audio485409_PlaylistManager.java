/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by intent actions. Each job records its progress as a PlaylistStatus, both in a volatile
 * field and in private SharedPreferences, so other components can poll it through the static
 * is-methods. The playlist most recently loaded or expanded is kept in a static field that later
 * EXPAND and SAVE jobs work from. Results go out as local broadcasts. A CANCEL intent is handled
 * on the main thread in onStartCommand, which flags the running loader or builder that the worker
 * thread checks.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio485409_PlaylistManager extends IntentService {
    /**
     * Shared by every service instance and by callers of getLoadedPlaylist; it is set just before
     * the loaded or expanded broadcast, so receivers can read it at once.
     */
    private static Playlist loadedPlaylist;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Held in fields, not locals, so a CANCEL in onStartCommand or the cleanup in onDestroy can
     * reach the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Uses the same prefix as the action strings below, ending in a dot.
     */
    static public String getKeyPrefix() {
        return "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.";
    }
    
    /**
     * Reads the status from the same preferences file and key that writeStatus uses, so a poller
     * sees the latest job state. It returns UNKNOWN if nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            if (prefs.contains("STATUS")) {
                // Values are stored with name(), so valueOf gets back the same constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio485409_PlaylistManager() {
        super("Audio485409_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while an earlier job is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent!=null) {
            action = intent.getAction();
            if (Audio485409_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // After this the CANCEL intent still goes to super and is queued, which is why
                // onHandleIntent ignores that action.
                stopSelf();      
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
    /**
     * 86,400,000 ms, used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    @Override
    protected void onHandleIntent(Intent intent) {                

        String action;
        if (intent!=null) {
            action = intent.getAction();
            // The cancel test comes before the null-playlist test, so a playlist read just before
            // a cancel is reported as CANCELLED_LOADING and not broadcast as loaded.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename!=null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, expiry);
                    if (cancelled || (loader!=null&&loader.isCancelled()) || expander!=null&&expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist!=null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // A null result with no cancel means loadPlaylist left NOT_FOUND, STALE,
                        // ERROR_LOADING or LOADING, and that status goes out in the broadcast.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the static playlist from an earlier load or expand; with
                // none, it fails at once with ERROR_EXPANDING.
                Playlist playlist = loadedPlaylist;
                if (playlist!=null) {
                    String playlistId = playlist.playlistId;
                    boolean saveAfterExpanding = false;
                    // Each id must name a string array resource for expandPlaylist; the fallback
                    // of 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename skips reading the save flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.playlistId);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // This checks again after expansion to catch a cancel that came while it ran.
                    // The status test keeps the earlier branch, which already sent a
                    // CANCELLED_EXPANDING error, from sending a second one.
                    if (cancelled || expander!=null&&expander.isCancelled()) {
                        if (status!=PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        if (expandedPlaylist!=null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded copy.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is in the static field now; savePlaylist reports
                // ERROR_SAVING if it is null.
                savePlaylist(loadedPlaylist, filename);
            } else if (Audio485409_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio485409_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the age check in loadPlaylist, so a playlist file of any age
        // counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
  
    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * it passes the age check. Otherwise it returns null with the status showing why. Example:
     * with a max age of 86,400,000 and a file timestamp 7,200,000 ms before the request, duration
     * is 7,200,000, so the file is read and marked FRESH. A timestamp later than the request gives
     * a negative duration and STALE.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader!=null) {
                long requested = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled()||loader.hasFailed())) {
                    long duration = requested - loader.timestamp;
                    if (expiry<=0 || (duration>=0&&duration<=expiry)) {
                        playlist = loader.read(this);
                        // FRESH is set only after read returns; a read that throws leaves the
                        // status set in the catch below.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this save loader; it leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Builds a new playlist with the source's id and key and copies its folder, icon, source and
     * thumbnail fields. The tracks come from four string-array resources that are matched by
     * index. The builder is kept in the expander field so it can be cancelled. It returns null
     * when no Resources are available.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                    int filesResId,
                                    int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId) {
        Playlist playlist2 = null;
        Resources resources = getResources();
        if (resources!=null) {
            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);
            if (expander!=null) {
                String[] filenames = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.audioFolder = playlist.audioFolder;
                expander.iconUrl = playlist.iconUrl;
                expander.sourceUrl = playlist.sourceUrl;
                expander.thumbnailUrl = playlist.thumbnail;
                playlist2 = expander
                        .addTracks(filenames, titles, descriptions, trackTypes)
                        .build();
            }
        }
        return playlist2;
    }

    /**
     * The field is written first, so the broadcast that follows on this thread can read the status
     * name without reading preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist!=null) {
            Intent intent;
            intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name always goes in, so receivers can tell a cancel from a failure. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String field, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(field, aStatus.name());
                // commit writes synchronously, so the status is stored before the job goes on to
                // its next step.
                editor.commit();
            }
        }
     }
    
    /**
     * Marks a still-running or pending loader as cancelled, except while a save is in progress,
     * and cancels a running or pending builder before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isRunning()||loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null&&(expander.isRunning()||expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
