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
 * Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio485933_PlaylistManager extends IntentService {
	/** The Constant ACTION_EXPAND. */
	public static final String	ACTION_EXPAND								= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.EXPAND";

	/** The Constant ACTION_LOAD. */
	public static final String	ACTION_LOAD									= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.LOAD";

	/** The Constant EXTRA_DESCRIPTIONS_RES_ID. */
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** The Constant EXTRA_FILENAME. */
	public static final String	EXTRA_FILENAME							= "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";

	/** The Constant EXTRA_PLAYLIST_ID. */
	public static final String	EXTRA_PLAYLIST_ID						= "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";

	/** The Constant EXTRA_FILES_RES_ID. */
	public static final String	EXTRA_FILES_RES_ID					= "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";

	/** The Constant EXTRA_SAVE_AFTER_EXPANDING. */
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The Constant EXTRA_MAX_AGE_MILLISECS. */
	public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** The Constant EXTRA_STATUS. */
	public static final String	EXTRA_STATUS								= "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";

	/** The Constant EXTRA_TRACK_TYPES_RES_ID. */
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** The Constant EXTRA_TITLES_RES_ID. */
	public static final String	EXTRA_TITLES_RES_ID					= "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";

	/** The Constant BROADCAST_PLAYLIST_LOADED. */
	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** The Constant BROADCAST_PLAYLIST_EXPANDED. */
	public static final String	BROADCAST_PLAYLIST_EXPANDED	= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** The Constant BROADCAST_PLAYLIST_SAVED. */
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** The Constant BROADCAST_ERROR. */
	public static final String	BROADCAST_ERROR							= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.ERROR";

	/** The Constant ACTION_SAVE. */
	public static final String	ACTION_SAVE									= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.SAVE";

	/** The Constant ACTION_CANCEL. */
	public static final String	ACTION_CANCEL								= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.CANCEL";

	/** The Constant BROADCAST_PLAYLIST_NOT_LOADED. */
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED									= "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** The broadcast manager. */
	private LocalBroadcastManager							broadcastManager;
	
	/** The current playlist. */
	private static Playlist												currentPlaylist;
	
	/** The cancelled. */
	private volatile boolean										cancelled;
	
	/** The status. */
	private volatile PlaylistStatus							status								= PlaylistStatus.UNKNOWN;

	/** The expander. */
	private volatile Playlist.PlaylistBuilder			expander;

	/** The playlist store. */
	private volatile Playlist.PlaylistLoader			playlistStore;

	/**
	 * Instantiates a new playlist manager.
	 */
	public Audio485933_PlaylistManager() {
		// The name is given to the worker thread that handles queued intents in order.
		super("Audio485933_PlaylistManager");
	}

	/**
	 * Creates intent for initiating loading a playlist
	 * 
	 * @param context context intent will be send from
	 * @param filename filename of playlist
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio485933_PlaylistManager.ACTION_LOAD, null, context, Audio485933_PlaylistManager.class);
		i.putExtra(Audio485933_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
		// accepted. Without this extra, onHandleIntent falls back to 24 hours.
		i.putExtra(Audio485933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return i;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename the filename
	 * 
	 * @return The playlist or null if file not found or wrong format, if there was
	 *         an error, or if playlist is too old.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist result = null;

		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
		// it runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore == null) {
			return result;
		}

		try {
			// The time is taken before loading, so the age is measured from when the load started.
			long currentTime = System.currentTimeMillis();

			playlistStore.open(this, filename);

			// A cancelled or failed load returns null and leaves the status as the caller set it.
			if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
				long age = currentTime - this.playlistStore.timestamp;
				// A negative age (timestamp in the future) also counts as stale. Example: maxAge
				// 86400000 and a timestamp 25 hours old gives age 90000000, so the result is STALE
				// and null.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = this.playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Read status of playlist manager. Return UNKNOWN if not known.
	 * 
	 * @param contextWrapper Context which can be used for persistent storage
	 * 
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs;

		// This file name and the "STATUS" key must match what setStatus writes.
		prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// so renaming a PlaylistStatus constant breaks reading an older stored value.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Gets the action prefix.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// This prefix is shared by the ACTION_ and BROADCAST_ constants but not by the EXTRA_
		// ones.
		return "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist the new playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it is shared across service instances for the life of the
		// process.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file.
	 * 
	 * @param playlist the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// While the status is SAVING, onDestroy leaves this loader running so that the write
			// can finish.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore == null) {
				return;
			}

			try {
				this.playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached on invalid input and also after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Sets the status.
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// The status is persisted so that the static readStatus checks can see it from outside the
		// service.
		persistStatus("STATUS", status);
	}

	/**
	 * Send playlist saved notification.
	 * 
	 * @param filename File playlist was saved to
	 */
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the status in the shared preferences under the given key.
	 * 
	 * @param key the preference key
	 * @param value the status to store
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getSharedPreferences("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Send playlist error notification.
	 * 
	 * @param filename File playlist was not saved to
	 * @param id_playlist Id of playlist that could not be loaded
	 */
	private void sendError(String filename, String id_playlist) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id_playlist != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id_playlist);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Tests if playlist manager is in the process of expanding a playlist.
	 * 
	 * @param contextWrapper the context wrapper
	 * 
	 * @return true, if expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == Audio485933_PlaylistManager.readStatus(contextWrapper);
	}

	/**
	 * Checks if playlist manager is loading or expanding a playlist.
	 * 
	 * @param contextWrapper the context wrapper
	 * 
	 * @return true, if either expanding or loading
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio485933_PlaylistManager.readStatus(contextWrapper);

		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Checks if playlist is saving or expanding.
	 * 
	 * @param contextWrapper the context wrapper
	 * 
	 * @return true, if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio485933_PlaylistManager.readStatus(contextWrapper);

		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A running or pending load or expansion is.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
			if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default
																							// 24 hours
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a successful load: the playlist is dropped and
					// currentPlaylist is not replaced.
					if (this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
			    
					if (playlist != null) {
				  	if (playlist != null){
		  				Intent broadcastIntent = new Intent();
		  				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		  				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  				
		  				// currentPlaylist is set before the broadcast, so receivers calling
		  				// getCurrentPlaylist get the new playlist.
		  				Audio485933_PlaylistManager.currentPlaylist = playlist;
		  				
		  				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		  				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		  	
		  				this.broadcastManager.sendBroadcast(broadcastIntent);
		  			}
					} else {
		  			Intent broadcastIntent = new Intent();
		  			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		  			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  			
		  			// The status says why nothing loaded, for example STALE or NOT_FOUND. It stays
		  			// LOADING if the loader was cancelled or failed.
		  			broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		  			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		  			
		  			this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This expands whatever the last load or expansion left in currentPlaylist.
				final Playlist plSource = currentPlaylist;
				Playlist plResult = null;
				boolean saveFlag = false;
				String playlistid = null;

				if (plSource != null) {
					playlistid = plSource.playlistId;
					// All four resource ids must be supplied. Id 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving, whatever EXTRA_SAVE_AFTER_EXPANDING
					// says.
					if (!"".equals(filename)) {
						saveFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, plSource.playlistId);
						return;
					} else if (plSource != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so that a cancel can reach it during
							// addTracks or build.
							this.expander = new Playlist.PlaylistBuilder(plSource.playlistId, plSource.key);
							if (this.expander != null) {
								// Add all the tracks from the XML to the playlist
								// expander.
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// Copy source properties.
								this.expander.audioFolder = plSource.audioFolder;
								this.expander.iconUrl = plSource.iconUrl;
								this.expander.sourceUrl = plSource.sourceUrl;
								this.expander.thumbnailUrl = plSource.thumbnail;

								plResult = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during building is reported instead of any result.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, plSource.playlistId);
						return;
					}

					if (plResult != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the result, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(plResult);

						if (plResult != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio485933_PlaylistManager.currentPlaylist = plResult;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plResult.playlistId);

							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistid);
						return;
					}

					// Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if (saveFlag) {
						final Playlist plFinal = plResult;
						final String fileFinal = filename;

						if (plSource != null) {
							savePlaylist(plFinal, fileFinal);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever is current. If nothing is current, it ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy. Handled in onHandleIntent, it would wait until the current
		// work finished.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The flag is volatile so that the worker thread sees it.
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any loader or builder
				// that is still running.
				stopSelf();
			}
		}

		// The intent is still queued, and onHandleIntent ignores ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
