/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and persists the latest PlaylistStatus to
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can query
 * progress from other components. LOAD reads a file through Playlist.PlaylistLoader and rejects it
 * when it is older than the requested age. EXPAND builds a larger playlist from string-array
 * resources around the static currentPlaylist and can save it afterwards, while SAVE writes
 * currentPlaylist to a file. A CANCEL intent is intercepted in onStartCommand on the main thread,
 * where it flags cancellation and signals the running loader or builder.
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

public class Audio485013_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so later requests handled by the
	 * same instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to signal cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirrors the value setStatus last wrote to preferences; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance: EXPAND and SAVE operate on it, and a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	public Audio485013_PlaylistManager() {
		super("Audio485013_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * that extra gets the one-day default (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio485013_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the parsed playlist only when the file opens, the loader is neither cancelled nor
	 * failed, and the age check passes; every other path returns null. A cancelled or failed
	 * loader leaves status at LOADING, while the other failures record STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loadStatus;
			try {
				long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) return playlist;

				// Check how old playlist is
				long ageMilliseconds = timeNow - loader.timestamp;
				// With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds the limit
				// and the file is marked STALE without being read. A negative age, meaning a
				// timestamp in the future, is also stale, and a maxAge of 0 or less skips the
				// check.
				if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before onHandleIntent publishes currentPlaylist and the
				// loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(loadStatus);
		}

		return playlist;
	}

	/**
	 * Reads the persisted value instead of an instance field, so it works from any context. It
	 * returns UNKNOWN when nothing has been written, and valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app833312.Audio485013.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build names the same way to match.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev722938.app833312.Audio485013.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty inputs fail at once with ERROR_SAVING. Otherwise status goes from SAVING to
	 * SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast if the
	 * write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated before commit() writes preferences synchronously, so a broadcast sent
	 * right afterwards carries the same value that readStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app833312.Audio485013.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is always attached, so callers set the failure status before calling.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read preferences, so they reflect the last status written by any instance,
	 * including one that has since been destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts are sent only from onHandleIntent, which runs after onCreate, so the manager
		// is set before first use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is not cancelled while status is SAVING. Otherwise a pending or running loader has
	 * its state forced to CANCELLED, and a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Tell loader to break download or parse
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Tell builder to break building
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets its in-progress status first, so components polling readStatus see LOADING,
	 * EXPANDING or SAVING while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
			long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// The cancellation check runs after loading and overrides the result, so a playlist
			// read before CANCEL arrived is not published and CANCELLED_LOADING is reported.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is assigned before the broadcast, so receivers can read it
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This status is what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING if the loader reported failure.
				broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				final String playlistId = playlist.playlistId;
				// All four resource ids must be supplied; a missing one defaults to 0, and
				// getStringArray throws Resources.NotFoundException for that id.
				int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that isn't empty. A null filename passes
				// this test and is later rejected by savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types = res.getStringArray(typesResId);

							// Folder and URLs are copied from the playlist being expanded.
							expander.audioFolder = playlist.audioFolder;
							expander.iconUrl = playlist.iconUrl;
							expander.sourceUrl = playlist.sourceUrl;
							expander.thumbnailUrl = playlist.thumbnail;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// A builder cancelled by CANCEL or onDestroy leads to CANCELLED_EXPANDING even if
				// build returned a playlist. The !cancelled test keeps a cancelled request from
				// being reported as ERROR_EXPANDING.
				if (!(expander != null && expander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before currentPlaylist is replaced and the expanded
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Saving runs synchronously on this worker thread, so its SAVED or
							// ERROR_SAVING status replaces EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// There is no current playlist, so the error carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE uses the shared currentPlaylist; if none has been loaded or set, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Implemented to catch command; cancel flags set by onStartCommand()
		}
	}	// onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so cancellation reaches a request the
		// worker thread is still busy with. The CANCEL intent is still passed to the superclass
		// and later reaches the empty branch in onHandleIntent.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
