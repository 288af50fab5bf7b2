/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action is KEY_PREFIX plus a suffix. Every
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getStatus and is* helpers can read progress from any context without a service instance.
 * A load reads a file through PlaylistLoader and can reject it as stale; on success the result
 * goes into the static loadedPlaylist. An expand builds a new playlist from that loaded playlist
 * plus four string-array resources, and can then save it; a save writes out whatever
 * loadedPlaylist holds. A cancel request is handled in onStartCommand on the main thread, where it
 * sets cancelled and stops the current loader and builder, so the worker sees the cancellation
 * when it checks afterwards.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833312.Playlist.PlaylistBuilder;
import com.mivorio.dev722938.app833312.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio484995_PlaylistManager extends IntentService {
	public static String getPrefix() { return KEY_PREFIX; }

	/**
	 * Prefix for the action names and for every broadcast action, so receivers must build the same
	 * strings from getPrefix().
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev722938.app833312.Audio484995.PlaylistManager.";
	/**
	 * Preferences file that holds the latest status under the key STATUS; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev722938.app833312.Audio484995.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	// Appended to KEY_PREFIX
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use their own prefix, which lacks the Audio484995 segment that KEY_PREFIX has, so
	 * senders and receivers must use these exact constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio484995_PlaylistManager() {
		super("Audio484995_PlaylistManager");
	}

	// Set once a cancel request arrives
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; successful loads and expands replace it, while
	 * expand and save read it, and other classes reach it through getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
	 * this field's name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder are kept in volatile fields so onStartCommand and onDestroy, which
	 * run on the main thread, can cancel work running on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * These checks read the persisted status rather than the field, so they work while the service
	 * is not running and still report whatever status was last committed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off; leaving the extra out would
	 * apply the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio484995_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running loader is cancelled unless a save is under way, because during a save
	 * the loader field holds the writer; an unfinished expansion is always cancelled.
	 */
	@Override public void onDestroy() {
		if(status != PlaylistStatus.SAVING && playlistLoader != null &&
		   (playlistLoader.isPending() || playlistLoader.isRunning())){
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && !playlistExpander.isFinished()) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. If the loader
	 * fails or is cancelled without throwing, the status is not changed here and stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so age counts from the request. Example: with
				// maxAge 86,400,000 and a timestamp 90,000,000 ms earlier, age exceeds maxAge and
				// the status becomes STALE. A timestamp in the future also counts as stale.
				final long t = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					final long age = t - playlistLoader.timestamp;
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries the filename when one is given; only a completed save sets
	 * SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}
	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is fine on the worker thread and means a
				// getStatus call right afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(KEY_PREFIX + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends the current status field, so callers set the status first. The filename and playlist
	 * id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String result) {
		Intent intent = new Intent();
		intent.setAction(KEY_PREFIX + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(result != null) intent.putExtra(EXTRA_PLAYLIST_ID, result);
		broadcastManager.sendBroadcast(intent);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default of 24*60*60*1000 = 86,400,000 ms (one day)
				// applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist result = loadPlaylist(filename, maxAge);
					// A cancellation from any source wins even when a playlist was read, so that
					// playlist is discarded and loadedPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							final Playlist playlist = result;
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(KEY_PREFIX + BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// loadedPlaylist changes only on a successful, uncancelled load.
								loadedPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else {
							Intent resultIntent = new Intent();
							resultIntent.setAction(KEY_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a loaded playlist; without one it ends at once with
				// ERROR_EXPANDING and an error broadcast that has no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = loadedPlaylist;
				if (source != null) {
					final String id = source.playlistId;
					// Each of the four extras must name a string-array resource, because all four
					// are passed to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this check, but savePlaylist then ends in ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.playlistId);
						playlist = null;
					} else {
						if (source != null) {
							final Resources res = getResources();

							if (res != null) {
								// The builder reuses the source's id and key and copies its folder
								// and URLs, so only the tracks come from the resources.
								playlistExpander = new PlaylistBuilder(source.playlistId, source.key);

								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descs = res.getStringArray(descsResId);
									final String[] types = res.getStringArray(typesResId);

									final PlaylistBuilder builder = playlistExpander;
									builder.audioFolder = source.audioFolder;
									builder.iconUrl = source.iconUrl;
									builder.sourceUrl = source.sourceUrl;
									builder.thumbnailUrl = source.thumbnail;
									playlist = builder.addTracks(files, titles, descs, types).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// The expansion may have been cancelled while it ran
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						// On success AudioService is notified, loadedPlaylist is replaced, the
						// expanded broadcast goes out, and only then is the new playlist saved if
						// asked.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(KEY_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; a null
				// loadedPlaylist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * Handles a cancel request as soon as it is started, before the queued intents are processed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for the life of this instance, so any LOAD or EXPAND still
				// queued in it ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is queued as well, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
