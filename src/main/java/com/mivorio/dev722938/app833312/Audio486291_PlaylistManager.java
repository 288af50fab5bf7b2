/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time. The result is kept in a static field that every user of the class shares. Each step writes
 * a status to SharedPreferences so the static query helpers can read progress from other
 * components, and every outcome is reported through local broadcasts. A cancel request is handled
 * in onStartCommand on the main thread: it sets flags on the volatile loader, expander and
 * cancelled fields, and onHandleIntent checks those flags after its work returns. Loading goes
 * from onHandleIntent to loadPlaylist and then to AudioService. Expanding builds a new playlist
 * from the shared one and can then call savePlaylist.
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

public class Audio486291_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.";
	/**
	 * Strips the trailing dot, so the preferences file is named after the prefix without its final
	 * ".".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	// Intent extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app833312.PlaylistManager.";
	
	private static final String STATUS_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
								ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
								ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
								ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
								BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
								BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
								EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
								EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
								EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
								EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
								EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
								EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
    // Used for loading the playlist: default max age of playlist in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
   
	/**
	 * These fields are written on the worker thread and read or changed by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * An in-memory copy of the persisted status; onDestroy reads it to decide whether to spare the
	 * loader.
	 */
	private volatile PlaylistStatus status;

	// The playlist shared by all users of this service
	private static Playlist currentPlaylist;
	
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check only
     * runs when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio486291_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, playlistFileName);
    	// Force the playlist to load
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
    // Returns the Playlist, or null if it could not be loaded
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		// The loader is kept in a field so that a cancel arriving during open() can mark it
		// CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		Playlist playlist = null;
		
		try {
		    // The clock is read before open(), so the age is measured from the start of the
		    // request.
		    long startTimeMillisecs = System.currentTimeMillis();
	
		    loader.open(this, playlistFileName);
		    
		    // If the loader is cancelled or has failed, playlist stays null and the status stays
		    // LOADING; onHandleIntent then decides between a cancel error and NOT_LOADED.
		    if (loader.isCancelled() || loader.hasFailed()) {
		    	// Nothing to do here
		    } else {
			    long playlistAge = startTimeMillisecs - loader.timestamp;
			
			    // With the default 86,400,000 ms and a file stamped 25 hours ago, the age is
			    // 90,000,000, so the status is STALE and nothing is read. A timestamp in the
			    // future gives a negative age and is also stale.
			    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
			    	setStatus(PlaylistStatus.STALE);
			    } else {
				    playlist = loader.read(this);
				    setStatus(PlaylistStatus.FRESH);
			
		    	    // AudioService receives the playlist before onHandleIntent stores it and
		    	    // broadcasts.
		    	    AudioService.onPlaylistLoaded(playlist);
			    }
		    }
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as a loading error
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Covers every IOException other than a missing file.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

	    return playlist;
	}
    
    
    /**
     * Reads the persisted status, so any component can query it without binding to the service. It
     * returns UNKNOWN when no status was ever stored; valueOf throws if the stored text is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Replaces the shared playlist that EXPAND and SAVE read.
     */
    static void setPlaylist(Playlist value) {
    	currentPlaylist = value;
    }
    
	/**
	 * The string names the worker thread. This UNKNOWN is not persisted until the first setStatus.
	 */
	public Audio486291_PlaylistManager() {
		super("Audio486291_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts stay inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running loader is marked; one that has finished is left as it is.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Dispatches on the action; each branch persists a starting status before doing its work.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// For saving and loading, the filename is always contained in an intent extra
		String filename;
		long maxPlaylistAgeMillisecs;
		// For expanding, the id of the playlist being expanded
		String playlistId;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename check, so isLoading reports true even
				// for a request that then fails.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A request without this extra gets the 24-hour default; createLoadIntent passes 0
				// instead.
				maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				
				// A cancel from onStartCommand or onDestroy may have landed while loading, so all
				// three flags are checked before any success is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The shared playlist is set before the broadcast, so receivers
					    	// calling getPlaylist see the new one.
					    	currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name, such as STALE, NOT_FOUND or ERROR_LOADING, tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so that a setPlaylist call during expansion does not change
				// the source.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					// Cannot expand playlist if the playlist id cannot be accessed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				playlistId = sourcePlaylist.playlistId;
				// A missing extra yields 0; each of the four ids must name a string-array
				// resource.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set savePlaylist
				// is still called and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.playlistId);
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the source id, key, audio folder and URLs.
						// Only the tracks come from the resource arrays.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.key);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							
							Playlist.PlaylistBuilder builder = expander;
							builder.audioFolder = sourcePlaylist.audioFolder;
							builder.iconUrl = sourcePlaylist.iconUrl;
							builder.sourceUrl = sourcePlaylist.sourceUrl;
							builder.thumbnailUrl = sourcePlaylist.thumbnail;
							// Tracks from the four arrays are added and the result is built into a
							// new Playlist.
							playlist = builder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				// A cancel on the expander outranks a built playlist, so a cancelled expansion is
				// never broadcast as EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The AudioService gets the expanded playlist, which is also broadcast
			        AudioService.onPlaylistExpanded(playlist);	

			        if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The expanded playlist replaces the shared one, so a later SAVE writes
				    	// the expanded version.
				    	currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						localBroadcastManager.sendBroadcast(broadcast);
					}
			        
					// savePlaylist also sets the status
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// While the status is SAVING, onDestroy leaves the loader running.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The shared playlist is saved; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A loader wrapping the playlist goes into the loader field, so onStartCommand can still
		// mark it CANCELLED during the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			// SAVED is set before the broadcast, so receivers that query the status see the final
			// value.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes the status both to the field and to preferences, keeping the static helpers in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * The broadcast carries the current status, so callers set the status first; the filename and
	 * id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		
		SharedPreferences.Editor prefsEditor = settings.edit();
		if (prefsEditor == null) return;
    	
		prefsEditor.putString(key, status.name());
    	// commit() writes synchronously, so a readStatus right after setStatus returns the new
    	// value.
    	prefsEditor.commit();
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expansion may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy. The intent is still passed on to super, and onHandleIntent ignores it.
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
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any running work again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
