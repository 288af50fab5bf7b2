/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in the volatile status
 * field and also in private SharedPreferences under "STATUS", so the static status helpers can
 * read it from any context without a service instance. A loaded or expanded playlist becomes the
 * static currentPlaylist, which EXPAND uses as its base and SAVE writes out, so those two need an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it raises the cancelled flag and cancels the loader or builder, which the worker
 * checks after each step.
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

public class Audio485410_PlaylistManager extends IntentService {

    /**
     * Static so the last loaded or expanded playlist outlives this service instance, which stops
     * once its queue is empty; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and reached from onStartCommand and onDestroy on the
     * main thread to mark a running load as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and not cleared in this class; the LOAD and EXPAND branches check
     * it after their main work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audio485410_PlaylistManager() {
        super("Audio485410_PlaylistManager");
    }

    /**
     * Builds an explicit intent that routes to the LOAD branch of onHandleIntent with the given
     * file name.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.LOAD", null, context, Audio485410_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Opens the file, then reads it only if its stored timestamp is fresh enough; returns null
     * when stale, not found, on I/O error, or when the loader ends cancelled or failed. Example:
     * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before t give an age above the limit,
     * so STALE is set and null returned. A negative age, meaning a timestamp after t, is also
     * STALE, and maxAgeMillis 0 skips the check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (null == playlistStore) return playlist;
        try {
            playlist = null;
            // Taken before open so the time spent opening does not count toward the age.
            final long t = System.currentTimeMillis();
            playlistStore.open(this, fileName);
            if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
                final long age = t - playlistStore.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when this service is not
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper app) {
        final PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; putStatus only writes enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = app.getSharedPreferences("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sp && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of this service's action and broadcast strings, for example prefix plus
     * "broadcast.ERROR".
     */
    public static String getPrefix() {
        return "com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.";
    }

	/**
	 * Lets other code supply the base playlist for EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so the new status is stored before the worker goes on to the
     * next step.
     */
    private void putStatus(String which, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor e = sp.edit();
            if (null != e) {
                e.putString(which, status.name());
                e.commit();
            }
        }
    }

    /**
     * The STATUS extra tells receivers which failure happened; file name and playlist id are added
     * only when non-null. Needs onCreate to have set localBroadcastManager.
     */
    private void broadcastError(String fileName, String playListId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playListId) {
            intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each status change in this class goes through here so the field and the stored copy stay the
     * same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this service goes through this instance, so it must be set before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// Skipped while SAVING, so a store in use for a save is not marked cancelled when the
		// service is destroyed.
		if (PlaylistStatus.SAVING != status && null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it.
                final long maxAge = intent.getLongExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600L * 24L); // 1 day
                // A null or empty file name fails at once with ERROR_LOADING.
                if (null == fileName || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins even if a playlist was read, so CANCELLED_LOADING replaces
                // FRESH and no PLAYLIST_LOADED is sent.
                if (cancelled || (null != playlistStore && playlistStore.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (null != playlist) {
                    if (null != playlist) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
                        i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        localBroadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // loader failed or was cancelled without throwing.
                    i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one plus tracks taken from four
                // string-array resources whose ids come in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = currentPlaylist;
                Playlist playlist = null;
                if (null == p) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playListId = p.playlistId;
                // All four ids must name string-array resources, since each is passed to
                // getStringArray below.
                final int xFilesId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", 0);
                final int xTitlesId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int xDescriptionsId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int xTrackTypesId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off; a null one passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.playlistId);
                    return;
                } else if (null != p) {
                    final Resources res = getResources();
                    if (null != res) {
                        // The builder takes the base playlist's id and key, and the lines below
                        // copy its folder and URLs, so only the tracks come from the resources.
                        expander = new Playlist.PlaylistBuilder(p.playlistId, p.key);
                        if (null != expander) {
                            final String[] files = res.getStringArray(xFilesId);
                            final String[] titles = res.getStringArray(xTitlesId);
                            final String[] descriptions = res.getStringArray(xDescriptionsId);
                            final String[] trackTypes = res.getStringArray(xTrackTypesId);
                            expander.audioFolder = p.audioFolder;
                            expander.iconUrl = p.iconUrl;
                            expander.sourceUrl = p.sourceUrl;
                            expander.thumbnailUrl = p.thumbnail;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
				// Checked after build so a cancel that arrived during expansion is reported
				// instead of EXPANDED.
				if ((null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playListId);
					return;
				}
                if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and currentPlaylist
                    // becomes the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (null != playlist) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    // Saves the expanded playlist, so the status moves from EXPANDED to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playListId);
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; null or a missing file name gives
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Requires a playlist and a non-empty file name. It replaces playlistStore with a store
     * wrapping the playlist, and sends PLAYLIST_SAVED only when save returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (null == playlist || null == fileName || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (null == playlistStore) {
            return;
        }
        try {
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && "com.mivorio.dev722938.app833312.Audio485410.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistStore) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
