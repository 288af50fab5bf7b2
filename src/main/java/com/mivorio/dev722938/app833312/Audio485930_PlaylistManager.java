/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action: load
 * goes through loadPlaylist, save through savePlaylist, and expand builds a new playlist from the
 * static loadedPlaylist plus four string-array resources and can save it afterwards. Each state
 * change goes through setStatus, which sets the volatile status field and also writes its name to
 * shared preferences, so the static readStatus queries can see it from other components. Cancel
 * requests are caught in onStartCommand on the main thread while the worker may be busy; the flags
 * they set on the loader and expander are checked by the worker after each step.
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

// ----------------------------------------------------------------------------------------
//
//	Audio485930_PlaylistManager -- Loads playlists, handling the case of a saved
//									playlist that exists and is not stale or a local
//									playlist that can be expanded, then broadcasts
//	Actions:				Extra Params:
//	  LOAD					FILENAME, MAX AGE IN MILLISEC
//	  SAVE					FILENAME, (loaded playlist)
//	  EXPAND				FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID,
//								  FILENAME, SAVE_AFTER_EXPANDING
//	  CANCEL
//	Broadcasts:
//	  PLAYLIST_LOADED		FILENAME, PLAYLIST_ID
//	  PLAYLIST_NOT_LOADED	STATUS, FILENAME
//	  PLAYLIST_SAVED		FILENAME
//	  PLAYLIST_EXPANDED		PLAYLIST_ID
//	  ERROR					STATUS, FILENAME, PLAYLIST_ID
//								  (FILENAME and PLAYLIST_ID only when known)

public class Audio485930_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS";
	/**
	 * Name of the shared-preferences file that holds the last status; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREF = "com.mivorio.dev722938.app833312.Audio485930.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, used only as the default max age when a load intent lacks that extra.
	 */
	private static final long DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * Static, so it outlives any one service instance: load and expand set it, and expand and save
	 * read it as their source.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each request and kept in fields so the main thread can cancel whichever one is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request; the load and expand branches check it before finishing.
	 */
	private volatile boolean cancelled;

	public Audio485930_PlaylistManager()
	{
		super("Audio485930_PlaylistManager");
	}

	public static String getPrefix()
	{
		return PREF + ".";
	}

	/**
	 * Uses a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age, so
	 * the one-day default in onHandleIntent does not apply.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio485930_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field before opening so that a cancel arriving on the main thread can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Time is taken before open, so the age is measured from the start of the request.
				long time = System.currentTimeMillis();
				loader.open(this, filename);
				// If open was cancelled or failed without throwing, the method returns null and
				// leaves status at LOADING, as set by onHandleIntent.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// a max age of 0 or less accepts a playlist of any age
					long age = time - loader.timestamp;
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, age exceeds the limit and the result is STALE; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before this returns, so it learns of the playlist
						// before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of IOException because it is a subclass,
				// so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING
		// and an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy, seeing SAVING, leaves this write running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below, which only an IOException or a
					// failed precondition reaches.
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		// Persisting the status lets other components read it with readStatus even after the
		// service has stopped.
		saveStatus(PREF_STATUS, s);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the reason from STATUS, so callers must call setStatus before this.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// any broadcast that follows.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// The contains check keeps UNKNOWN when no status has been saved yet.
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING ||
			   s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING ||
			   s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is never cancelled here, so destroying the service does not cut
		// off a write; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread when the intent arrives, so cancelling works while the
			// worker is busy; the intent is still handed to super and queued, where it reaches the
			// empty CANCEL branch.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancel that arrived during the load
					// gives CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when open failed without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						if (filename != null)
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that a concurrent setLoadedPlaylist cannot change the
				// source partway through the expansion.
				final Playlist srcPlaylist = loadedPlaylist;
				if (srcPlaylist != null)
				{
					Playlist playlist = null;
					final String playlistId = srcPlaylist.playlistId;

					// An absent extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filname = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is true and the filename is not empty; a null
					// filename passes this check and is rejected later in savePlaylist.
					final boolean save = !("".equals(filname)) &&
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.playlistId);
						return;
					}
					else if (srcPlaylist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The builder keeps the source id and key, and the fields copied below
							// carry over folder and URLs, so only the track list comes from the
							// resources.
							expander = new Playlist.PlaylistBuilder(srcPlaylist.playlistId, srcPlaylist.key);

							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.audioFolder = srcPlaylist.audioFolder;
								expander.iconUrl = srcPlaylist.iconUrl;
								expander.sourceUrl = srcPlaylist.sourceUrl;
								expander.thumbnailUrl = srcPlaylist.thumbnail;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Detects a cancel made during building even though build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first and the broadcast goes out next; the save
						// comes last, so receivers see EXPANDED before SAVING.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist, so a later SAVE writes the expanded
							// version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save)
							savePlaylist(playlist, filname);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Marks SAVING before reading the playlist; savePlaylist sets it again only when
				// its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist srcPlaylist = loadedPlaylist;
				final String filname = intent.getStringExtra(EXTRA_FILENAME);
				// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(srcPlaylist, filname);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
}
