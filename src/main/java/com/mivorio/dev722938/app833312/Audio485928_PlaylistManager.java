/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * through a PlaylistLoader, EXPAND builds a new playlist from the current one plus four
 * string-array resources through a PlaylistBuilder, and SAVE writes the current playlist to a
 * file. The static currentPlaylist links these actions, because EXPAND and SAVE work on whatever
 * the last successful load or expand stored there. Every step records a PlaylistStatus in
 * SharedPreferences so the static helpers can check progress from any context, and results leave
 * as local broadcasts. CANCEL is handled in onStartCommand on the main thread, where it can reach
 * the job that is running.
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

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlist files.
 */
public class Audio485928_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is replaced after a successful LOAD or
     * EXPAND or through setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread; loader holds the reader during a load and the
     * writer during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing in this class resets it, so every later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public Audio485928_PlaylistManager() {
		super("Audio485928_PlaylistManager");
	}

    /**
     * Action strings are this prefix plus "action.X"; createLoadIntent builds the LOAD action from
     * it, giving the same literal that onHandleIntent compares against.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.";
    private static final String PLAYLIST_BROADCAST_PREFIX = PLAYLIST_ACTION_PREFIX + "broadcast.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev722938.app833312.Audio485928.PlaylistManager";

    public static String getActionPrefix ()
    {
        return PLAYLIST_ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist ()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value instead of the field, so callers without the service instance can
     * check progress; it returns UNKNOWN when nothing has been stored yet. The stored string must
     * name a PlaylistStatus constant, otherwise valueOf throws.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void setStatus (PlaylistStatus status)
    {
        this.status = status;

    	saveStatus("STATUS", status);
	}

    /**
     * commit writes synchronously, so a readStatus from another component right after setStatus
     * sees the new value.
     */
    private void saveStatus (String key, PlaylistStatus status)
    {
    	SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (sharedPreferences != null)
	    {
		    SharedPreferences.Editor e = sharedPreferences.edit();
		    if (e != null)
		    {
			    e.putString(key, status.name());
			    e.commit();
		    }
    	}
    }

	static boolean isExpanding (ContextWrapper contextWrapper)
    {
	    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
	    PlaylistStatus status = readStatus(contextWrapper);

	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
	    PlaylistStatus status = readStatus(contextWrapper);

	    return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, instead of the
     * 86400000 ms (24 h) default that onHandleIntent uses when this extra is absent.
     */
    static Intent createLoadIntent (Context context, String playlistFileName)
    {
	    Intent intent = new Intent(PLAYLIST_ACTION_PREFIX + "action.LOAD", null, context, Audio485928_PlaylistManager.class);

	    intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFileName);
	    intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

	    return intent;
    }

    private void broadcastSaved (String playlistFileName)
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFileName);

        broadcastManager.sendBroadcast(resultIntent);        
    }

    /**
     * The STATUS extra carries the status set just before the call, which lets receivers tell, for
     * example, CANCELLED_EXPANDING from ERROR_EXPANDING; the filename and id extras are added only
     * when non-null.
     */
    private void broadcastError (String playlistFileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_BROADCAST_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());

		if (playlistFileName != null)
        	errorIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFileName);
		if (playlistId != null)
			errorIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(errorIntent);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        
        // During a save the loader field holds the save loader, so it is not marked cancelled; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

		super.onDestroy();
	}

    /**
     * Returns null without changing the status when the loader is cancelled or has failed after
     * open, so the status stays at the LOADING set by the caller; other outcomes set FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist (String playlistFileName, long maxAgeInMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long ts = System.currentTimeMillis();

                loader.open(this, playlistFileName);

                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                // Example: with a max age of 86400000 and a file stamped 2 h before ts (age
                // 7200000), the file is read and marked FRESH; at 30 h old it is STALE and null is
                // returned. A negative age is also STALE unless the max age is 0 or less.
                long age = ts - loader.timestamp;
                if (maxAgeInMillisecs <= 0
                        || (age >= 0 && age <= maxAgeInMillisecs))
                {
                    playlist = loader.read(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the load before onHandleIntent swaps currentPlaylist
                    // and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early, after SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist (Playlist Playlist, String playlistFileName)
    {
        if (Playlist != null && playlistFileName != null && !"".equals(playlistFileName))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(Playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, playlistFileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.action.LOAD".equals(action))
            {
	            // Set before the file name is validated, so isLoadingOrExpanding reports true for
	            // the whole job.
	            setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");
                long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist loadedPlaylist = null;

	            // Handled here so loadPlaylist never sees a missing name; the error broadcast then
	            // carries no FILENAME extra.
	            if (playlistFileName == null || "".equals(playlistFileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(playlistFileName, maxAgeInMillisecs);

                // onStartCommand may have cancelled while open or read ran. Because the expander
                // field is kept from an earlier EXPAND, a cancelled expander also turns this load
                // into CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        resultIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFileName);
                        resultIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.playlistId);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
                else
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is whatever loadPlaylist left: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the loader reported failure after open.
                    errorIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS", status.name());
                    if (!(playlistFileName == null || "".equals(playlistFileName)))
                        errorIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFileName);

                    broadcastManager.sendBroadcast(errorIntent);
                }
            }
            else if ("com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.action.EXPAND".equals(action))
            {
	            setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist expandedPlaylist = null;

                // The static is read once into a local, so a setCurrentPlaylist during the job
                // does not change the playlist being expanded.
                Playlist playlist = currentPlaylist;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = playlist.playlistId;

                // Each id defaults to 0; getStringArray is called on all four, so each must name a
                // string-array resource.
                int filesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

	            String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");

	            // A null filename passes the first test, so the flag alone decides; savePlaylist
	            // then rejects the null name with ERROR_SAVING.
	            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelled)
                {
                	expandedPlaylist = null;

	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.key);
                        if (expander != null)
                        {
                            String[] stringFiles = resources.getStringArray(filesResId);
                            String[] stringTitles = resources.getStringArray(titlesResId);
                            String[] stringDescriptions = resources.getStringArray(descriptionsResId);
                            String[] stringTypes = resources.getStringArray(trackTypesResId);

							expander.audioFolder = playlist.audioFolder;
							expander.iconUrl = playlist.iconUrl;
                            expander.sourceUrl = playlist.sourceUrl;
							expander.thumbnailUrl = playlist.thumbnail;

                            // The tracks come from the arrays; the playlist's folder and URLs were
                            // copied just above.
                            expandedPlaylist = expander.addTracks(stringFiles, stringTitles, stringDescriptions, stringTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy while build ran discards the result,
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled())
                {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null)
                {
	                setStatus(PlaylistStatus.EXPANDED);
                    // Order: status EXPANDED, then AudioService, then the swap of currentPlaylist
                    // and the broadcast, then the optional save, which sets its own SAVING and
                    // SAVED statuses and broadcasts separately.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

	                if (expandedPlaylist != null)
	                {
		                Intent resultIntent = new Intent();
		                resultIntent.setAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                currentPlaylist = expandedPlaylist;
		                resultIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);

		                broadcastManager.sendBroadcast(resultIntent);
	                }

	                if (saveAfterExpanding)
	                	savePlaylist(expandedPlaylist, filename);
                }
                else
                {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or file name ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
	            String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME");

	            savePlaylist(playlist, filename);
            }
            else if ("com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.action.CANCEL".equals(action))
            {
                ; // nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * IntentService queues intents and handles them in turn on its worker, so a CANCEL must act
	 * here to reach a job that is already running. After stopSelf, super still queues the CANCEL
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.mivorio.dev722938.app833312.Audio485928.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
