/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch in onHandleIntent by the intent action. Each step records its PlaylistStatus
 * both in a volatile field and in a SharedPreferences file, so static helpers such as
 * isLoadingOrExpanding can read progress from any context without a service instance. Results go
 * out as local broadcasts carrying the file name, playlist id or status name. The last loaded or
 * expanded playlist is kept in a static field, and the expand and save actions work from it. A
 * cancel intent is caught in onStartCommand, before it is queued, and marks the running loader or
 * builder as cancelled.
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

public class Audio486314_PlaylistManager extends IntentService  {

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builder used by the current expand request. It is kept in a field so onStartCommand and
	 * onDestroy, which run on the main thread, can cancel it while the worker thread is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Shared across service instances: set after a successful load or expand and read by
	 * ACTION_EXPAND and ACTION_SAVE, so neither has a playlist to work on until a load has
	 * succeeded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the value last written by setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader of the current load or save, replaced on each call to loadPlaylist or savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_ERROR = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.ERROR";	
	
	public static final String ACTION_LOAD = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILENAME = 
		"com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	
	private static final String STATUS_PREFS_NAME = 
		"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Returns the common prefix of the action and broadcast constants; the extra keys use a
	 * different prefix that lacks the Audio486314 segment.
	 */
	public static String getPrefixName() {
		
		String result = 
			"com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.";
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gives UNKNOWN when the preference file has no status key yet. The stored string is turned
	 * back into the enum with valueOf, so it has to be a name written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, 0);
		
		if (sharedPreferences != null && 
				sharedPreferences.contains(KEY_STATUS)) {
			
			String strStatus = 
				sharedPreferences.getString(KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name());
							
			result = PlaylistStatus.valueOf(strStatus);
		}
		
		return result;
	}
	
	/**
	 * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 turns off the
	 * staleness check in loadPlaylist, so a saved playlist of any age is accepted; an intent
	 * without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = 
			new Intent(
					Audio486314_PlaylistManager.ACTION_LOAD,
					null,
					context, Audio486314_PlaylistManager.class);
    	
        result.putExtra(
        		Audio486314_PlaylistManager.EXTRA_FILENAME, 
        		filename);
        
        result.putExtra(
        		Audio486314_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        		0L);
        
        return result;
	}
		
	public Audio486314_PlaylistManager() {
		super("Audio486314_PlaylistManager");
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader. On success the status goes from SAVING to
	 * SAVED and the file name is broadcast; a missing playlist, a null or empty name, or an
	 * IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Must have a playlist and a non-empty file name.
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so onDestroy can see the save; while status is SAVING, onDestroy
		// leaves this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(Audio486314_PlaylistManager.this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed or was cancelled, so
	 * setStatus must be called first. The file name and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writes the status with commit, which runs synchronously, so a readStatus call from another
	 * component sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = 
			getSharedPreferences(STATUS_PREFS_NAME, 0);
		
		if (sharedPreferences == null) {
			return;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need only a context, not the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return 
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return 
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return 
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager, and onHandleIntent runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish its write; a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day when the extra is absent; createLoadIntent sets 0 instead, which
			// skips the age check.
			final long maxAgeMillisecs = 
				intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						android.text.format.DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist playlist = 
				loadPlaylist(filename, maxAgeMillisecs);

			// Don't broadcast the playlist if cancelled.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				
				// Cancellation takes priority over the result, so a playlist that was read before
				// the cancel arrived is dropped.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			if (playlist != null) {
				
	    		if (playlist != null) {
	    			Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast is sent, so receivers
					// that call getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    		}
			} else {
				
				// The status extra carries whatever loadPlaylist left behind, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works on the playlist from the last successful load; if there is none, the
			// request ends with ERROR_EXPANDING.
			Playlist incompletePlaylist = currentPlaylist;
			if (incompletePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
			String playlistId = incompletePlaylist.playlistId;
			
    		// Ids of string-array resources, passed on to getStringArray; a missing extra gives 0.
    		int filesResId = 
    			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		
    		int titlesResId = 
    			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		
    		int descriptionsResId = 
    			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		
    		int trackTypesResId = 
    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		
    		String filename = 
    			intent.getStringExtra(EXTRA_FILENAME);
    		
    		// Needs the flag and a name other than the empty string. A null name still passes this
    		// test, and savePlaylist then turns it into ERROR_SAVING.
    		boolean saveAndExit = 
    			!"".equals(filename) &&
    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		
    		Playlist expandedPlaylist = 
        		expandPlaylist(
        				incompletePlaylist, 
        				filesResId,
        				titlesResId,
        				descriptionsResId,
        				trackTypesResId);
			
    		// As in the load branch, a cancel that arrives during building takes priority over the
    		// result.
    		if (expander != null && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			
    			broadcastError(null, playlistId);
    			
    			return;
    		}
    		
    		if (expandedPlaylist != null) {
    			setStatus(PlaylistStatus.EXPANDED);
    			// The audio service hears of the expanded playlist before the broadcast and before
    			// any save.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
        		
    			if (expandedPlaylist != null) {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			currentPlaylist = expandedPlaylist;
	    			broadcastIntent.putExtra(
	    					EXTRA_PLAYLIST_ID,
	    					expandedPlaylist.playlistId);
	    			broadcastManager.sendBroadcast(broadcastIntent);
    			}
        		
        		if (saveAndExit) {
        			savePlaylist(
        					expandedPlaylist, 
        					filename);        			
        			return;
        		}
    		} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			
				broadcastError(null, incompletePlaylist.playlistId);
    		}
    		
			return;
		} else if (ACTION_SAVE.equals(action)) {
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// SAVING is set here and set again inside savePlaylist when the input is valid.
			setStatus(PlaylistStatus.SAVING);
			
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// The cancel work is done in onStartCommand; here the queued intent is only consumed.
			return;
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * builder while onHandleIntent is still busy with an earlier request. The cancel intent is
	 * still handed to super, which queues it. After stopSelf, onDestroy cancels whatever is still
	 * pending.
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
        		
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Opens the file and compares its saved timestamp with maxAgeMillisecs before reading the
	 * tracks. Example: with a max age of 86400000 and a timestamp 90000000 ms old, the age is over
	 * the limit, so the status is STALE and the result null. A timestamp in the future gives a
	 * negative age and is also STALE, and a max age of 0 or less skips the check. A successful
	 * read sets FRESH and passes the playlist to the audio service.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader == null) {
    		return result;
    	}
    	
    	try {
    		
    		long now = System.currentTimeMillis();
    		
    		loader.open(Audio486314_PlaylistManager.this, filename);
    		
    		// If the open was cancelled or failed without throwing, null is returned and the
    		// status stays as the caller left it.
    		if (!loader.isCancelled() && !loader.hasFailed()) {
    			
    			long ageMillisecs = now - loader.timestamp;
    			
    			if (maxAgeMillisecs > 0L) {
    				if (ageMillisecs < 0L ||
    					ageMillisecs > maxAgeMillisecs) {
    					
    					setStatus(PlaylistStatus.STALE);
    					
    					return result;
    				}
    			}
    			
    			result = 
    				loader.read(Audio486314_PlaylistManager.this);
    			
    			setStatus(PlaylistStatus.FRESH);
    			
    			AudioService.onPlaylistLoaded(result);
        	}    		    		
    	} catch(FileNotFoundException e) {
        	
    		// A missing file is reported as NOT_FOUND, kept apart from other I/O errors and
    		// without a stack trace.
    		setStatus(PlaylistStatus.NOT_FOUND);
    		
    	} catch (IOException e) {
    		
    		e.printStackTrace();
    		
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
			
		return result;
    }
    
    /**
     * Builds a full playlist from four string arrays in resources, keeping the incomplete
     * playlist's id, key, folder and URLs. If the cancel flag is already set, it sets
     * CANCELLED_EXPANDING, broadcasts the error and returns null; it also returns null when
     * resources are unavailable.
     */
    private Playlist expandPlaylist(
    		Playlist incompletePlaylist, 
    		int filesResId,
    		int titlesResId,
    		int descriptionsResId,
    		int trackTypesResId) {
    	
    	Playlist result = null;
    	
    	// Skip expanding if already cancelled.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			
			broadcastError(null, incompletePlaylist.playlistId);
			
			return result;
		}
    	
    	if (incompletePlaylist == null) {
    		return result;
    	}

		Resources resources = getResources();
    		
		if (resources == null) {
			return result;
		}
    	
    	// Stored in the field before building so a cancel from onStartCommand or onDestroy can
    	// reach it.
    	expander = 
    		new Playlist.PlaylistBuilder(
			    		incompletePlaylist.playlistId,
			    		incompletePlaylist.key);
    	
    	if (expander == null) {
    		return result;
    	}

		// getStringArray throws Resources.NotFoundException for an id with no resource, such as
		// the 0 that a missing extra gives.
		String[] files = resources.getStringArray(filesResId);
		
		String[] titles = resources.getStringArray(titlesResId);
		
		String[] descriptions = resources.getStringArray(descriptionsResId);
		
		String[] trackTypes = resources.getStringArray(trackTypesResId);
    	
		expander.audioFolder = incompletePlaylist.audioFolder;
		expander.iconUrl = incompletePlaylist.iconUrl;
		expander.sourceUrl = incompletePlaylist.sourceUrl;
		expander.thumbnailUrl = incompletePlaylist.thumbnail;

		// Building runs on the worker thread; onHandleIntent checks for a cancel made during it
		// through isCancelled.
		result = 
			expander.
				addTracks(
					files, 
					titles, 
					descriptions,
					trackTypes).
				build();
    	    	
    	return result;
	}
}
