/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action,
 * keeps the static currentPlaylist up to date and tells AudioService about loaded and expanded
 * playlists. Every status change goes through setStatus, which also writes it to shared
 * preferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can read it
 * from any context. A CANCEL intent is handled in onStartCommand, which flags the running loader
 * and builder.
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

public class Audio486298_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio486298.PlaylistManager.";

	private static final String BROADCAST_PREFIX = "com.mivorio.dev722938.app833312.Audio486298.PlaylistManager.broadcast.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app833312.PlaylistManager.";

	static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");	

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX.concat("ERROR");

	static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
	static final String EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");

	static final String SHARED_PREFS_NAME = "com.mivorio.dev722938.app833312.Audio486298.PlaylistManager";
	static final String SHARED_PREFS_SUFFIX_STATUS = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist is shared with other classes through
	 * getCurrentPlaylist and outlives one service instance while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate; every broadcast method dereferences it, so they only work after onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio486298_PlaylistManager() {
		super("Audio486298_PlaylistManager");
	}

	/**
	 * A max age of 0 makes load skip the staleness check; without the extra, onHandleIntent falls
	 * back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio486298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file opens, is not stale and reads without error;
	 * otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING for those failures.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		// Kept in the field rather than a local so a cancel request can reach it while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		try {
			long currTime = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.hasFailed() && !loader.isCancelled()) {
				long playlistAge = currTime - loader.timestamp;
				// A positive max age rejects future timestamps and old files: with a max age of
				// 86400000 and a file saved 172800000 ms ago, status becomes STALE and null is
				// returned without reading.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	// Reads the status last persisted by the service.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		// The literal key matches SHARED_PREFS_SUFFIX_STATUS, which setStatus writes; with nothing
		// stored the result stays UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void save(Playlist playlist, String filename) {
		// A null playlist, for example when nothing is current, or a null or empty filename ends
		// in ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field, which onDestroy leaves untouched while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so getStatus elsewhere sees the new value once this
		// returns.
		saveStatus(SHARED_PREFS_SUFFIX_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed; filename and playlist id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader and builder
		// are marked cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = load(filename, maxAge);
				// Checked after load returns: the cancel flag, a failed loader or a cancelled
				// builder turn the request into CANCELLED_LOADING and an error broadcast.
				if (cancelled || ((loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by load, such as STALE or NOT_FOUND, tells receivers why
					// nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current playlist; without one, ERROR_EXPANDING is
				// reported with no playlist id.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.playlistId;
                    boolean saveAfterExpanding = false;
                    // Each of these four extras is a string-array resource id; the arrays go to
                    // addTracks as files, titles, descriptions and types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; save then rejects it with ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.playlistId);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes the current playlist's id and key, and its folder
							// and URLs are copied below, so the expanded playlist keeps them.
							expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);
							if(expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Build the expanded playlist from the current one plus the track resources.
								Playlist.PlaylistBuilder builder = expander;
								builder.audioFolder = playlist.audioFolder;
								builder.iconUrl = playlist.iconUrl;
								builder.sourceUrl = playlist.sourceUrl;
								builder.thumbnailUrl = playlist.thumbnail;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during building overrides any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// The save runs in the same request after the broadcast, moving status
							// to SAVING and then SAVED or ERROR_SAVING.
							save(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save sets SAVING again and reports a missing current playlist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(playlist, filename);
			}
		}
	}

	// Cancel requests are handled on arrival instead of waiting in the work queue.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy; the worker sees these
				// volatile flags at its next check.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent still goes to super, but onHandleIntent has no branch for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
