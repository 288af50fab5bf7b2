/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It reports
 * each outcome as a local broadcast and records progress as a status name in private shared
 * preferences. onHandleIntent takes one intent at a time and picks a branch by its action. A load
 * reads a file through a PlaylistLoader and can reject data that is too old. An expand builds a
 * new playlist from four resource string arrays plus fields of the current one, and a save writes
 * the current playlist. The static currentPlaylist carries state from one step to the next, and
 * cancel intents are handled in onStartCommand by setting flags that the worker checks.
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
import java.util.concurrent.TimeUnit;

public class Audio486322_PlaylistManager extends IntentService {

	/**
	 * Each action string selects a branch in onHandleIntent; ACTION_CANCEL is also caught in
	 * onStartCommand before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.action.CANCEL";

	/** Maximum age of a stored playlist when a load intent gives none. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = TimeUnit.DAYS.toMillis(1); // every 24 hrs

	/**
	 * These are sent only through LocalBroadcastManager, so only receivers in this process get
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the private preferences file that holds the status under STATUS_PREF_NAME;
	 * readStatus and putStatus both open it.
	 */
	private static final String PREFS = "com.mivorio.dev722938.app833312.Audio486322.PlaylistManager";

	public static String getPrefix() {
		return PREFS + ".";
	}

	/**
	 * EXTRA_STATUS carries a PlaylistStatus name, and the four resource-id extras read as 0 when
	 * absent.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";

	private static final String STATUS_PREF_NAME = "STATUS";

	/**
	 * Static, so it survives the service being destroyed between intents and can be reached
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel intent; while it is true, a load ends as CANCELLED_LOADING and an expand as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * @param context
	 *        The context for which this intent is intended
	 * @param filename
	 *        File to load the playlist from.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// The intent names this class explicitly, and a max age of 0 makes loadPlaylist accept
		// data of any age.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio486322_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public Audio486322_PlaylistManager() {
		super("Audio486322_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * failed. In those last two cases no exception is thrown and the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the age is measured from the start of loading.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long dataAge = now - loader.timestamp;
					// With a one-day limit of 86,400,000 ms and a file stamped two hours earlier,
					// dataAge is 7,200,000 and the data is read. A timestamp in the future gives a
					// negative age and counts as stale unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (dataAge >= 0 && dataAge <= maxAgeMillis)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty filename fails without writing anything. That case, like
	 * an IOException, ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		if (playlist != null &&
		    filename != null && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so onDestroy sees the saving loader, and the SAVING status
			// set just before keeps it from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS,
															   Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME,
															PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * This reads the persisted status rather than the instance field, so it works from any
	 * component holding a context.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus exStatus = readStatus(context);
		result = (exStatus == PlaylistStatus.LOADING ||
				  exStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return
	 *   Current playlist if it has been loaded otherwise NULL.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		boolean result = false;
		PlaylistStatus exStatus = readStatus(context);
		result = (exStatus == PlaylistStatus.SAVING ||
				  exStatus == PlaylistStatus.EXPANDING);
		return result;
	}

	/**
	 * Called when playlist manager starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when playlist manager is destroyed.
	 */
	@Override
	public void onDestroy() { 
		// Abort any expansion or loading currently happening.
		// A loader that is busy while saving is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// The loader is stopped by writing its state field directly, while the builder is
			// stopped by calling cancel().
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy(); 
	}

	private void setStatus(final PlaylistStatus value) {
		status = value;
		putStatus(STATUS_PREF_NAME, value);	
	}

	/**
	 * commit writes the change before it returns, so a readStatus call made afterwards sees the
	 * new value.
	 */
	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS,
														Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel can reach a loader or
	 * builder while onHandleIntent is still busy. The cancel intent is still passed to super, so
	 * it is queued too and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !filename.equals("")) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The loaded result is discarded if any cancel happened, whether by the flag,
					// the loader state or the builder.
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(builder != null && builder.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								// Receivers get the filename and playlist id, and can fetch the
								// playlist itself through getCurrentPlaylist.
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells the receiver why loading gave no playlist, for
							// example STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot is taken so the expansion works on one playlist even if
				// currentPlaylist is changed from elsewhere.
				Playlist originalPlaylist = currentPlaylist;
				Playlist result = null;
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.playlistId;
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// counts as true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
																									  false);	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.playlistId);
					} else if (originalPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(originalPlaylist.playlistId,
																   originalPlaylist.key);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
								// Within the builder, inherit the following properties:
								builder.audioFolder = originalPlaylist.audioFolder;
								builder.iconUrl = originalPlaylist.iconUrl;
								builder.sourceUrl = originalPlaylist.sourceUrl;
								builder.thumbnailUrl = originalPlaylist.thumbnail;
								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								result = builder.addTracks(files,
													titles,
													descriptions,
													trackTypes)
									.build();
							}
						}
					}
					// This is checked after build because onStartCommand can cancel the builder
					// from the main thread while it runs.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist, and is called
						// before currentPlaylist switches to the result.
						AudioService.onPlaylistExpanded(result);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist sees the expanded playlist.
						currentPlaylist = result;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
						broadcastManager.sendBroadcast(expandedIntent);

						// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
						// so EXPANDED does not stay stored.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist may be null here, and savePlaylist then ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * The current status name is included so a receiver can tell which step failed, and null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Sent only after loader.save returned without an exception.
	 */
	private void broadcastSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
}
