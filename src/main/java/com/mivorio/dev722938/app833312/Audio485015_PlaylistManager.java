package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves playlists, with static
 * helpers for reading its status
 */
public class Audio485015_PlaylistManager extends IntentService {
	private final static String PACKAGE_NAME = "com.mivorio.dev722938.app833312.";
	
	/**
	 * Broadcast actions use their own prefix, not ACTION_PREFIX; receivers must match these exact
	 * strings.
	 */
	private final static String ACTION_BROADCAST_PREFIX = 
		"com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.";
	private final static String ACTION_BROADCAST_ERROR = 
		ACTION_BROADCAST_PREFIX + "ERROR";
	private final static String ACTION_BROADCAST_PLAYLIST_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED = 
		ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private final static String ACTION_PREFIX = PACKAGE_NAME
		+ "Audio485015.PlaylistManager.";
	private final static String ACTION_CANCEL = ACTION_PREFIX
		+ "action.CANCEL";
	private final static String ACTION_EXPAND = ACTION_PREFIX
		+ "action.EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX
		+ "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX
		+ "action.SAVE";
	
	private static final String EXTRA_PREFIX = PACKAGE_NAME + "PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The same file name and key are used by putStatus and readStatus, so other components can
	 * read the status even while the service is idle.
	 */
	private final static String SHARED_PREFS_FILENAME = PACKAGE_NAME + "Audio485015.PlaylistManager";
	private final static String SHARED_PREFS_STATUS = "STATUS";
	
    private final static long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
    /**
     * Used when a load intent carries no max age: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private final static long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

    /**
     * Replaced after a successful load or expand and read through the static accessors from other
     * components.
     */
    private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates the playlist intent service
	 */
	public Audio485015_PlaylistManager() {
		super("Audio485015_PlaylistManager");
	}
	
	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns an intent to load the specified playlist
	 * @param context
	 * @param filename
	 * @return the intent which can be used to start the load
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Sent explicitly to this class, so only this service handles it.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio485015_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept a saved playlist of any age
        
        return intent;
	}
	
	/**
	 * Returns true if the status read from the status file indicates
	 * the playlist is being expanded
	 * @param context
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status read from the status file indicates
	 * the playlist is being loaded or expanded
	 * @param context
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the status read from the status file indicates
	 * the playlist is being saved or expanded
	 * @param context
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the status of the playlist manager from the shared preferences file.
	 * This allows other activities to determine what the playlist manager
	 * is doing.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored. valueOf throws if the stored text is not
		// a constant name; here only setStatus writes this key, always with name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(SHARED_PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(
								SHARED_PREFS_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads a playlist from the file specified in the filename
	 * @param filename the file to load from
	 * @param maxAgePlaylistInMilliseconds maximum age of the saved playlist, or 0 for any age
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgePlaylistInMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the
				// playlist's age.
				final long today = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					final long playlistAge = today - loader.timestamp;
					// A max age of 0 or less accepts any age. A timestamp in the future gives a
					// negative age, which counts as stale. Example: saved two days ago with the
					// default max age, 172,800,000 > 86,400,000, so STALE and null is returned.
					if (maxAgePlaylistInMilliseconds <= 0 || (playlistAge >= 0 && 
							playlistAge <= maxAgePlaylistInMilliseconds)) {
						result = loader.read(this);
						// FRESH is set only after read returns without throwing.
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
 		// While saving, loader holds the writer, so it is left uncancelled.
 		if (status != PlaylistStatus.SAVING) {
 			if (loader != null) {
 				if (loader.isPending() || loader.isRunning()) {
 					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 				}
 			}
 		}
		if (this.expander != null &&
				(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Saves the playlist to the specified file
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
        // No playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
        // without writing.
        final boolean errorSavingPlaylist = 
        		playlist == null || filename == null || "".equals(filename);

        if (!errorSavingPlaylist) {
			// Set before the write so isSavingOrExpanding returns true for its whole length.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        } else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
	}
	
	/**
	 * Sets the current status of the playlist manager and stores in a
	 * shared preferences file. This allows other activities to know what
	 * the playlist manager is currently doing.
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy; the preference feeds readStatus in other
		// components.
		this.status = status;
		putStatus(SHARED_PREFS_STATUS, status);
	}
	
	/**
	 * Stores a playlist status in a shared preferences file.
	 * This allows other activities to know what the playlist manager is currently doing.
	 * @param key
	 * @param status
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast message to say the playlist has been saved
	 * @param filename the file which was saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Broadcasts an app-wide error with the status from
	 * the playlist manager
	 * @param filename for errors loading or saving
	 * @param playlistId for errors expanding
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the current field, so setStatus must be called before broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Stored before the file name is checked, so status readers see work under way at
			// once.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; buildLoadIntent always passes 0.
			final long maxAgePlaylistInMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgePlaylistInMilliseconds);

		        // Checked before the result, so a cancelled load reports CANCELLED_LOADING even if
		        // a playlist was read.
		        if (cancelled ||
		        		(loader != null && loader.isCancelled()) ||
		        		this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status holds the reason left by loadPlaylist, such as STALE or
					// NOT_FOUND.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the current playlist. Without one, ERROR_EXPANDING is broadcast
			// with no id.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;

			if (playlist != null) {
				playlistId = playlist.playlistId;
				// All four ids must be supplied; getStringArray throws Resources.NotFoundException
				// for id 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name. A null name passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				} else if (playlist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						this.expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);

						if (this.expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Carries the source playlist's audio folder, icon, source and thumbnail
							// over to the expanded playlist.
							this.expander.audioFolder = playlist.audioFolder;
							this.expander.iconUrl = playlist.iconUrl;
						    this.expander.sourceUrl = playlist.sourceUrl;
						    this.expander.thumbnailUrl = playlist.thumbnail;
		
						    expandedPlaylist = this.expander.addTracks(
									filenames,
									titles,
									descriptions,
									trackTypes).build();
						}
					}
				}

			    if (this.expander != null &&
			    		(this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the expanded broadcast on the same worker thread: EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist,  savePlaylistFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		        broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

	        savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();

	        // onStartCommand runs on the main thread, so the cancel takes effect while
	        // onHandleIntent may still be busy with earlier work.
	        if (ACTION_CANCEL.equals(action)) {
	        	this.cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
		        // stopSelf leads to onDestroy, which also cancels any queued or running loader and
		        // expander.
		        stopSelf();
	        }
		}

		// The CANCEL intent is still queued here; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
