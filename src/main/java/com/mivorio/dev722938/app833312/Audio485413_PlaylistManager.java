/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can query it through readStatus and the is* helpers.
 * Outcomes go out as local broadcasts. A successful load or expansion also replaces the static
 * current playlist, and later EXPAND and SAVE requests read that playlist, so one must be loaded
 * or set before them. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the active loader or builder while earlier work is still running.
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

public class Audio485413_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.";
	/**
	 * onHandleIntent dispatches on exact matches of these strings, all built from ACTION_PREFIX.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives, not in its queued turn.
	 */
	private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	/**
	 * Used only when a LOAD intent lacks the extra; createLoadIntent always supplies 0, which
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Default max age of the file (playlist)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L;  // 24 hours

	// Status values
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key, and readStatus turns it back with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Copy of the last status written; broadcastError and broadcastPlaylistNotLoaded send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so volatile
	 * makes the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader is active, for a load or a save; each loadPlaylist or savePlaylist
	 * call replaces it so a cancel reaches the current one.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Shared by every instance and caller. It is set when a load or expansion is broadcast, and
	 * read as the template by EXPAND and as the source by SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; a stored string that is not
	 * a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			ctx.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    public Audio485413_PlaylistManager() {
        super("Audio485413_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the one being handled, so cancellation has to happen
		// here to reach a load or build already in progress.
		if ((intent != null) && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any loader or builder still pending
			// or running.
			stopSelf();
		}
		// The cancel intent is still queued, and it reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while status is SAVING, so a write under way is left
		// alone when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistBuilder != null)
			&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so once this returns, readStatus from another component
		// sees the new value.
		writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and sets no status.
		if (intent == null) { return; }

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

			// if we weren't given a filename, this is an error
			if ((filename == null) || "".equals(filename)) {
				// A null or empty filename is reported as ERROR_LOADING; a null name is left out
				// of the error broadcast.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// --- Load the playlist ---
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation can come from three places: the flag set in onStartCommand, the
			// loader's own state, or a builder left from an earlier expansion.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
					|| ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// --- Broadcast the results ---
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist templatePlaylist = getCurrentPlaylist();
			// Expansion needs a current playlist to use as its template.
			if (templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = templatePlaylist.playlistId;
			// A missing resource extra defaults to 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int resourceIdForFilenames = intent.getIntExtra(
				EXTRA_FILES_RES_ID, 0);
			int resourceIdForTitles = intent.getIntExtra(
				EXTRA_TITLES_RES_ID, 0);
			int resourceIdForDescriptions = intent.getIntExtra(
				EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resourceIdForTrackTypes = intent.getIntExtra(
				EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving afterwards; a null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist.playlistId);
				return;
			}
			else {
				// expand the TemplatePlaylist into a regular Playlist
				Resources res = getResources();
				if (res != null) {
					// Kept in a field so onStartCommand or onDestroy can cancel it while addTracks
					// or build runs.
					playlistBuilder = new Playlist.PlaylistBuilder(
						templatePlaylist.playlistId, templatePlaylist.key);
					if (playlistBuilder != null) {
						String[] filenames = res.getStringArray(resourceIdForFilenames);
						String[] titles = res.getStringArray(resourceIdForTitles);
						String[] descriptions = res.getStringArray(resourceIdForDescriptions);
						String[] trackTypes = res.getStringArray(resourceIdForTrackTypes);
						// Copy the template's settings, then add each media item to the builder
						playlistBuilder.audioFolder = templatePlaylist.audioFolder;
						playlistBuilder.iconUrl = templatePlaylist.iconUrl;
						playlistBuilder.sourceUrl = templatePlaylist.sourceUrl;
						playlistBuilder.thumbnailUrl = templatePlaylist.thumbnail;
						playlist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation of the builder wins over any playlist it returned.
			if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				// Status becomes EXPANDED before AudioService and receivers hear of it; an
				// optional save then moves it to SAVING and then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService and receivers are given the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					broadcastPlaylistExpanded(playlist);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself, or ERROR_SAVING when there is no current
			// playlist or no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(
				getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (CANCEL.equals(action)) {

		}
	}

	/**
	 * Opens the file, checks its age against maxAge using the loader's timestamp, and reads it
	 * only when fresh. A maxAge of 0 or less skips the check. With maxAge 86,400,000 and an age of
	 * 90,000,000, the result is STALE and null. A timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before opening, so time spent in open does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// Returns null and leaves the status at LOADING; onHandleIntent then reports
				// CANCELLED_LOADING for a cancel, or a not-loaded broadcast for a failure.
				if (playlistFile.isCancelled()
						|| playlistFile.hasFailed()) { return result; }
				long lastModified = playlistFile.timestamp;
				long age = now - lastModified;
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Checks its inputs, wraps the playlist in a new loader and writes it, then broadcasts either
	 * saved or an error. It is used both by SAVE and after an expansion.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// --- Intent broadcasts ---

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) { return; }

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current playlist is set before sending, so receivers calling getCurrentPlaylist get
		// this one.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing loaded, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status is always included; the path and template id are added only when non-null.
	 */
	private void broadcastError(String path, String templatePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			intent.putExtra(EXTRA_FILENAME, path);
		}
		if (templatePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}


	// --- static methods to create intents ---

	static Intent createLoadIntent(final Context context, final String path) {
		// Explicit intent aimed at this service; the caller still has to start it.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio485413_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 makes loadPlaylist skip the age check, so any existing file is read.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
