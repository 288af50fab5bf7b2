package com.mivorio.dev722938.app833312;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own track click and track menu listener, which is
 * why refreshPlaylistView passes this three times when it creates the TrackListAdapter.
 */
public class Audio485413 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener
{
	/**
	 * The same file name goes to the playlist manager for loading, expanding and saving; the
	 * Download and Play branch of onContextItemSelected repeats this value as a literal, so a
	 * rename has to change both places.
	 */
	private static final String PLAYLIST_FILE = "Audio485413_playlist.json";
	/**
	 * These three keys live in the activity's own preferences (getPreferences), written by
	 * saveListPosition; of them only LIST_INDEX_PREF is read back, by restoreListPosition.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String PLAYER_TRACK_KEY = "currentTrack";
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; each pair must stay identical or the
	 * value is lost across recreation.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

	private static boolean firstLaunch = true;
	
	private Toast toast = null;
	
	/**
	 * Starting tint values, replaced by applyThemeColor during onCreate; updateShuffleIcon and
	 * updateRepeatIcon read these fields, so an icon tinted before that call uses this starting
	 * value.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	private int toolbarColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, so it survives recreation through the bundle
	 * even when the title view was not found.
	 */
	private String statusText;
	/**
	 * Chooses between loading through the playlist manager and building from resources, and makes
	 * onStop and onRestart save or reload the playlist file.
	 */
	private boolean playlistExpandable;
	
	/**
	 * serviceBound turns true only in onServiceConnected; bindingInProgress is set before
	 * bindService so onStart does not bind twice, and onStop unbinds when either flag is set,
	 * which also cancels a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean bindingInProgress = false;
	private boolean cacheServiceBound;
	/**
	 * These switches gate both the context menu entries added in onCreateTrackMenu and the
	 * matching handlers in onContextItemSelected; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
	 * is set, and onCreate uses it to ask for a playlist of any age.
	 */
	boolean showingTrackInfo;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when startProgressIndicator runs before the options menu exists; onCreateOptionsMenu
	 * then starts the indicator once refreshMenuItem is found.
	 */
	private boolean progressActive;
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes that item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Requests playback of track 0 once both the playlist and the service are available;
	 * onServiceConnected and refreshPlaylistView clear it after use.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private android.widget.ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	
	/**
	 * Each time the controller runs this Runnable the elapsed time shows or hides and the flag
	 * flips, giving a blink while playback is paused; nothing happens until currentTimeView has
	 * been looked up.
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread; track-info callbacks post through it so the
	 * dialogs are swapped on that thread.
	 */
	private final Handler handler = new Handler();
	
	private AudioService audioService;
	/**
	 * On connect this syncs the service with the activity's playlist: an empty service receives
	 * ours, a service already holding the same playlist has its copy adopted, and any play request
	 * from the launch intent or pendingAutoPlay is then carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands the service out through serviceRef, and get() may yield null;
			// updatePlaybackUi copes with a null service and the steps below check it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// updatePlaybackUi shows the paused state but does not start the blink, so it is
			// started here when the service is paused on this playlist.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist in the service, ours is handed over at index 0 with auto start
				// off, so the connection alone does not begin playback.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// Sharing one object means index and state changes made by the service show in
					// the list; the adapter is pointed at the same object so its rows read from
					// it.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopt the service's copy of the playlist
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A track chosen by the launch intent wins over pendingAutoPlay; both are cleared
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// Icons are refreshed after connecting because getShuffleMode and getRepeatMode can
			// fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	/**
	 * Binding is what gives audioCacheService a value; the Download, Delete and Download and Play
	 * menu handlers fall back to starting the service by intent while it is null.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected before this activity's own cache file name is
			// passed to mergeAndDelete.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio485413_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Dropping loadingTask here means nothing keeps a loading controller after the cache
			// service goes away.
			loadingTask = null;
		}
	};
	
	/**
	 * Repeats every second while the service plays: it copies the position to the seek bar and
	 * elapsed time, and reposts itself only when isPlaying is true, so a pause or stop ends the
	 * loop without explicit removal.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 shows 0:00; the seek bar clamps the -1 passed below to its
					// minimum of 0.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);	
					}
				}
			}
		}
	};
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();


    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio485413_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }
	
    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	// Whether the audio service is playing this activity's playlist
	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the playlist is null; most UI updates in this class are
		// gated on this result.
		boolean rv = false;
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist))
			{
				rv = true;
			}
		}
		return rv;
	}
	
	private SharedPreferences getPlayerPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, separate from the
		// per-activity preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode rv = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			// The default makes this non-null whenever preferences exist, so getShuffleMode only
			// falls back when getPlayerPrefs returns null; a stored name that is not a ShuffleMode
			// constant makes valueOf throw IllegalArgumentException.
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			rv = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return rv;
	}
	
	// Method to determine whether device can write system settings - needed for changing system sounds
	private boolean canWriteSettings()
	{
		boolean rv = true;
		// Below API 23 this returns true without asking the system.
		if (Build.VERSION.SDK_INT >= 23)
		{
			rv = Settings.System.canWrite(this);
		}
		return rv;
	}

	@Override
	public void onDestroy()
	{
		// Cancelling the running info task keeps its callbacks from posting dialogs to a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * These fields hold the track info dialog's content; they are saved in onSaveInstanceState and
	 * restored in onCreate so an open dialog comes back with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	// Ongoing track info task so it can be cancelled
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * URL of the last stream whose status fetch failed with code -1 or -3; isNewHtml compares
	 * against it so the same stream is not queried again, and volatile makes a write from the
	 * failure callback visible on every thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController loadingTask;
	
	private boolean isNewHtml(String htmlPage)
	{
		// True for any non-null URL that differs from lastBadHtml; for example with lastBadHtml
		// "u1", "u1" gives false and "u2" gives true, and a null URL gives false.
		boolean rv = ((htmlPage != null) && !htmlPage.equals(lastBadHtml));
		return rv;
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the file is then checked on disk at
		// the path the service builds for that name.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" with absent parts dropped, adds the URL for streams,
	 * and falls back to the URL alone when there is no title; for example title "Song", no album,
	 * artist "Band", year "1999" gives "Song (Band, 1999)". A non-empty result is wrapped in the
	 * listening_to string and an empty one stays empty so callers can put in the app name.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareData = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			shareData = item.title;
			String album = item.album;
			boolean albumPresent = (album != null && album.length() > 0);
			String artist = item.artist;
			boolean artistPresent = (artist != null && artist.length() > 0);
			String year = item.year;
			boolean yearPresent = (year != null && year.length() > 0);
			// Parentheses are added only when at least one of album, artist or year is present, so
			// a bare title carries no empty "()".
			if (albumPresent || artistPresent || yearPresent)
			{
				shareData += " (";
				if (albumPresent)
				{
					shareData += album;
					if (artistPresent)
					{
						shareData += ", " + artist;
					}
					if (yearPresent)
					{
						shareData += ", " + year;
					}
				}
				else if (artistPresent)
				{
					shareData += artist;
					if (yearPresent)
					{
						shareData += ", " + year;
					}
				}
				else if (yearPresent)
				{
					shareData += year;
				}
				shareData += ")";
			}
			// For a stream the URL is added after a space, so a titled stream shares as "Title
			// (...) url".
			if (item.isStream())
			{
				if (shareData.length() > 0)
				{
					shareData += " ";
				}
				shareData += item.url;
			}
		}
		else if (item != null)
		{
			// An item without a title shares only its URL; its album, artist and year are ignored.
			if ((item.url != null) && (item.url.length() > 0))
			{
				shareData = item.url;
			}
		}
		shareData = (shareData.length() > 0) ? getString(R.string.listening_to, shareData) : "";
		return shareData;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group ids carry the action and item ids the track index, as added in
		// onCreateTrackMenu. An id of -1 goes to the superclass.
		int itemId = item.getItemId();	// This contains the track index
		if (itemId != -1)
		{
			Intent intent = null;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Groups 1 to 3 share one flow: if system settings cannot be written the user is
				// first sent to the settings screen and onActivityResult carries on, otherwise
				// setSoundWithPermission checks storage permission next.
				case 1 :	// Set as ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
					
				case 2 :	// Set as notification sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
					
				case 3 :	// Set as alarm sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
					
				// The share text falls back to naming the app when the item yields nothing, so the
				// chooser never receives an empty text.
				case 4 :	// Share
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(itemId);
							if (trackItem != null)
							{
								String shareData = buildShareText(trackItem);
								// Send intent to share track
								if (shareData.length() == 0)
								{
									shareData = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareData);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// pendingTrackItem must be set before showDialog(3), because onPrepareDialog for
				// id 3 reads it to start the fetch.
				case 6 :	// Get Track Info
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							// Spawn dialog to indicate that we're busy retrieving data
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
					
				// Only cacheable items that are not live streams are downloaded; without a bound
				// cache service the request goes by a DOWNLOAD intent with autoplay off.
				case 12 :	// Download
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							if (trackItem.isCacheable())
							{
								if (!trackItem.source.isLive())
								{
									if (audioCacheService == null)
									{
										Intent requestIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", trackItem.url);
										requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
										startService(requestIntent);
									}
									else
									{
										audioCacheService.downloadFile(trackItem.url);
									}
								}
							}
						}
					}
					break;
					
				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13 :	// Cancel Download
					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem trackItem = playlist.getItem(itemId);
							if (trackItem != null)
							{
								audioCacheService.cancelDownload(trackItem.url);
							}
						}
					}
					break;
					
				// Without a bound cache service the delete is sent as a DELETE intent, which
				// starts the service if needed.
				case 19 :	// Delete
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							if (audioCacheService == null)
							{
								Intent requestIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", trackItem.url);
								startService(requestIntent);
							}
							else
							{
								audioCacheService.deleteItem(trackItem.url);
							}
						}
					}
					break;

				// Builds a PLAY intent for AudioService, wraps it in a PendingIntent and gives it
				// to the cache service, so playback of the given index starts once the download
				// completes; the nested playlist-load PendingIntent lets the service load this
				// playlist first if it has none.
				case 11 :	// Download and Play
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							if (trackItem.isCacheable())
							{
								if (!trackItem.source.isLive())
								{
									// Each PendingIntent gets its own request code from
									// RequestCodes.next(), so the playback and playlist-load
									// intents do not match and replace each other.
									int playbackRequestCode = RequestCodes.next();
									// This local copy shadows the field, so the playlist captured
									// for the intent is the one current at this moment.
									Playlist playlist = this.playlist;
									String title = trackItem.title;
									Intent selfLoadIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY", null, this, AudioService.class);
									selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", itemId);
									selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
									if (playlist != null)
									{
										selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", playlist.playlistId);
									}
									selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX", Audio485413_PlaylistManager.getActionPrefix());
									if ((title != null) && !title.isEmpty())
									{
										selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
									}
									// The AudioService may or may not be running, so pass a PendingIntent to load the playlist
									Intent playlistLoadIntent = Audio485413_PlaylistManager.createLoadIntent(this, "Audio485413_playlist.json");
									selfLoadIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
									PendingIntent playbackIntent = PendingIntent.getService(this, playbackRequestCode, selfLoadIntent, 0);
									if (playbackIntent != null)
									{
										if (audioCacheService != null)
										{
											audioCacheService.download(trackItem.url, false, true, playbackIntent);
										}
										else
										{
											Intent requestIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", trackItem.url);
											requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
											requestIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", playbackIntent);
											startService(requestIntent);
										}
										// Both results are discarded; the same pair of calls
										// follows every play action in this class.
										getEventName();
										getActivityTitleForAnalytics();
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
			
				case 14 :	// Play
				case 15 :	// Make Playing
					// Both choices start the given index through playTrack.
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
									
				// Pause/resume and Stop - need to check whether current track
				case 16 :	// Pause / resume
					if (audioService != null)
					{
						// braveSoul is set only when the service holds this playlist and the
						// chosen row is its current track, so pause on any other row is ignored.
						boolean braveSoul = false;
						if (playlist != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist))
							{
								if (playlist.isCurrentTrack(itemId))
								{
									braveSoul = true;
								}
							}
						}
						if (braveSoul)
						{
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17 :	// Stop
					if (audioService != null)
					{
						// Same rule as pause: stop acts only on the service's current track of
						// this playlist.
						boolean braveSoul = false;
						if (playlist != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist))
							{
								if (playlist.isCurrentTrack(itemId))
								{
									braveSoul = true;
								}
							}
						}
						if (braveSoul)
						{
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 18 :	// Unpin
					if (audioService != null)
					{
						// For the current track of this playlist the service is rewound to 0 and,
						// with a bound cache service, the cache size is reset; for any other row
						// the size is reset only with a bound cache service, and the list is
						// refreshed only when one of these happened.
						boolean braveSoul = false;
						if (playlist != null)
						{
							Playlist servicePlaylist = audioService.getPlaylist();
							if (playlist.isSameAs(servicePlaylist))
							{
								if (playlist.isCurrentTrack(itemId))
								{
									braveSoul = true;
								}
							}
							if (braveSoul)
							{
								audioService.trackIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
								}
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
								braveSoul = true;
							}
						}
						if (braveSoul)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				default :
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Maps the sound type used by setSoundForType (1, 2 or 4) to its display name; any other value
	 * throws, so menu group 3 must be turned into 4 before it gets here.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId = -1;
		switch (type)
		{
			case 1 : nameResId = R.string.ringtone;
				break;
				
			case 2 : nameResId = R.string.notification_sound;
				break;
				
			case 4 : nameResId = R.string.alarm_sound;
				break;

			default : throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(nameResId);
	}
	
	// After getting permission, check whether current sound file can be used as ringtone
	private void setSoundForType(int index, int type)
	{
		// Checks run in order: storage mounted, playlist present, index valid, not a live stream,
		// and telephony for a ringtone; each failure shows a toast and stops, and only when all
		// pass is the item handed to SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone radio; notification and alarm sounds
					// are allowed on devices without one.
					if (!hasTelephony() && (type == 1))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony()
	{
		// Starts true, so a missing TelephonyManager counts as having telephony; only
		// PHONE_TYPE_NONE gives false.
		boolean rv = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				rv = false;
			}
		}
		return rv;
	}
	
	/**
	 * Remembers which menu group (1 to 3) and which track index wait for a permission; -1 means
	 * nothing waits, and every ending of the permission flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Stores the request, then either asks for storage permission (with a rationale dialog when
	 * the system says one should be shown) or, if already granted, sets the sound at once; the
	 * request code is the menu group, so onRequestPermissionsResult can map it back, for example
	 * group 3 gives request code 3 and then type 4.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// A check result of 0 is PackageManager.PERMISSION_GRANTED; any other value means the
		// permission must be requested.
		if (permissionCheck != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Show an explanation to the user before requesting the permission again
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Show Android's permission dialog
								ActivityCompat.requestPermissions(
										Audio485413.this,
										new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingPermissionType
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// 'Cancel' button was clicked
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}});
			}
			else
			{
				// No explanation needed, just request the permission
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else
		{
			// Menu group 3 becomes sound type 4 here; groups 1 and 2 pass through unchanged.
			switch (type)
			{
				case 1 : setSoundForType(index, 1);
					break;
				case 2 : setSoundForType(index, 2);
					break;
				case 3 : setSoundForType(index, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu groups passed to requestPermissions; an empty
		// grantResults means the request was cancelled and nothing is set.
		switch (requestCode)
		{
			case 1 :	// Request set as ringtone
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == 0))
				{
					setSoundForType(pendingPermissionIndex, 1);
				}
				break;
				
			case 2 :	// Request set as notification sound
				if ((grantResults.length > 0) && (grantResults[0] == 0))
				{
					setSoundForType(pendingPermissionIndex, 2);
				}
				break;
				
			case 3 :	// Request set as alarm sound
				if ((grantResults.length > 0) && (grantResults[0] == 0))
				{
					setSoundForType(pendingPermissionIndex, 4);
				}
				break;
				
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including request codes handed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
	    // The same listener serves OK and Cancel and tells them apart by the button value; a back
	    // press or outside tap goes to the cancel listener.
	    new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}

    /**
     * Shows an explanation, then opens the system write-settings page for this package with
     * request code 50; the pending type and index are kept so onActivityResult can carry on once
     * the user returns.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Show Android's write settings screen
				    	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
				    	intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
				    	startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// 'Cancel' button was clicked
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}});
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case (50) :
			   	// Write access is checked again on return because the settings page reports no
			   	// result of its own; if granted, the flow continues into setSoundWithPermission,
			   	// which may still ask for storage permission.
			   	if (canWriteSettings())
			   	{
			   		if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1))
			   		{
						setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
			   		}
				}
			   	else
			   	{
			   		pendingPermissionType = -1;
			   		pendingPermissionIndex = -1;
				}
				break;

			default :
				// Do nothing
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showToast(String message)
	{
		// Null or empty messages are ignored; one Toast is reused, so a new message replaces the
		// text of the one on screen instead of queuing behind it.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this activity's playlist; the two buttons are toggled
		// together, so exactly one of them is visible when both are found.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private void expandPlaylist()
	{
		// Queue PlaylistManager intent to expand playlist
        Intent expandIntent = new Intent("com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485413_PlaylistManager.class);
        // The manager's current playlist is replaced with an empty one built with the same key,
        // modes and id as onCreate's resource path; the manager fills it from the resource arrays
        // below, saves it, and reports by BROADCAST_PLAYLIST_EXPANDED or BROADCAST_ERROR, both of
        // which stop the progress indicator.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio485413/playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
        Audio485413_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485413_track_files);
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485413_track_titles);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485413_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485413_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgressIndicator();
	}
	
	/**
	 * -1 until onCreate fills it from AppInfo.getAppNameRes; it is passed to AppInfo.getAppName
	 * for the share fallback text.
	 */
	int appTheme = -1;
	
	/**
	 * A colour of -1 means resolve the primary colour from the toolbar theme attribute; when that
	 * attribute is not found primaryColor keeps its previous value. The accent colour from the
	 * same theme becomes secondaryColor, used for the shuffle and repeat indicators, and the other
	 * controls are tinted with the primary colour.
	 */
	private void applyThemeColor(int c)
	{
		if (c == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				c = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeResId));
				primaryColor = c;
			}
		}
		else
		{
			primaryColor = c;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeResId), primaryColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView rewButton = (ImageView)findViewById(R.id.prev);
		if (rewButton != null)
		{
			rewButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ffButton = (ImageView)findViewById(R.id.next);
		if (ffButton != null)
		{
			ffButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int systemColor)
	{
		// A swatch colour of -1 leaves the control bar background as it is, while the system
		// colour is always applied, where -1 again selects the theme lookup.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(systemColor);
	}

	/**
	 * Set from the default display in onCreate.
	 */
	int displayRotation = -1;
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is read again on each start, so a change made while the activity was
		// stopped takes effect.
		playerType = PodcastPreferences.getPlayerType(this);
		// The bind goes ahead only when not bound and no bind is pending; BIND_AUTO_CREATE creates
		// the service if it is not running.
		if (!serviceBound)
		{
			if (!bindingInProgress)
			{
            	bindingInProgress = true;
            	Intent startIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this, AudioService.class);
            	startIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            	bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only while its field is null and onStop nulls it after
		// unregistering, so each is registered once per start.
		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, serviceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			playlistManagerFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			playlistManagerFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			playlistManagerFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistManagerFilter.addAction(BROADCAST_ERROR);
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		
		// Until the service connects this shows the no-track state; onServiceConnected calls it
		// again once audioService is set.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only when it came through the manager and the manager is not
		// already saving.
		if (playlistExpandable && !Audio485413_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding while the bind is still pending cancels it, so both flags are reset together.
		if (serviceBound || bindingInProgress)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached views makes the next updatePlaybackUi look them up again, and a null
		// trackTitleView lets it take the title from the service.
		trackTitleView = null;
		seekBar = null;
		stopProgressIndicator();
	}
	
	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when none; used once by
	 * onServiceConnected or refreshPlaylistView and then reset.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio485413_activity_title);
		
		// The control bar is inflated before any lookup of its buttons; with inflatedId set to
		// NO_ID the inflated root keeps the id from its own layout, and onToolbarSwatchReady later
		// finds the bar by R.id.music_controls.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
        {
			controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
            	controlsStub.setVisibility(View.GONE);
            }
        }
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler; the calls below and refreshPlaylistView rely on
		// this field being non-null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTheme == -1)
		{
			appTheme = AppInfo.getAppNameRes(this);
		}

		// Whether track info is shown or still being fetched after a restart
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pendingTrackItem means a fetch was under way when the activity was torn
			// down, so the info counts as pending.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// While the manager is already loading, for example after recreation, no new load starts;
		// its broadcast delivers the playlist.
		if (!Audio485413_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio485413_track_types, R.array.Audio485413_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh launch accepts a cached playlist up to 24 * 60 * 60 * 1000 = 86,400,000
				// ms old; with the track info dialog shown or pending, 0 is passed.
				long maxAgeMilliseconds = ((!showingTrackInfo) && (!trackInfoPending)) ? (24 * 60 * 60 * 1000L) : 0L;
				loadPlaylistFromCache(maxAgeMilliseconds);
			}
			else
			{
				// A playlist that is not expandable is built at once from the four resource arrays
				// and shown without waiting for any broadcast.
				Playlist.PlaylistBuilder builder1 = new Playlist.PlaylistBuilder(this);
				builder1.key = "Audio485413/playlist_6";
				Playlist.PlaylistBuilder builder2 = builder1.fromResources(this, R.array.Audio485413_track_files, R.array.Audio485413_track_titles, R.array.Audio485413_track_descriptions, 
						R.array.Audio485413_track_types);
				builder2.source = Playlist.PlaylistSource.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.playlistId = getClass().getName();
				playlist = builder2.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh create the flags are computed from the resources; after recreation the
			// bundle values read above are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio485413_track_types, R.array.Audio485413_track_files);
			}
			if (Audio485413_PlaylistManager.isExpanding(this))
			{
				startProgressIndicator();
			}
		}
		
		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 tints the controls from the theme until onToolbarSwatchReady supplies colours.
		applyThemeColor(-1);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a fetch is running, and onCreate treats its
		// presence as info still pending.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise no offset is
		// stored and onCreate uses 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean(PROGRESS_KEY, progressActive);
		outState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
	}

	// UI management
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	private void startProgressIndicator()
	{
		// Without the menu item the request is remembered in progressActive and
		// onCreateOptionsMenu starts the indicator later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}
	
	private void stopProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears the flag whether or not the menu item exists, so a deferred start is cancelled
		// too.
		progressActive = false;
	}

	private void setTotalTimeText(String timeTotalFormatted)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeTotalFormatted);
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call; the controls are enabled only when the service
		// plays this playlist and otherwise reset to 0:00 and the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when no title view is cached,
					// no text is set, or the text is the no-track string, so an error message
					// stays until one of these holds.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getPosition();
					// The service reports -1 when it has no position or duration, and 0:00 is
					// shown for it.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while playing; progressUpdater reposts
					// itself from there.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the setProgress calls made by this class, so only a
						// drag seeks; while another playlist plays the drag moves only the shown
						// time.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startTimeBlink()
	{
		// Stops the blink and leaves the elapsed time visible; this happens only after
		// currentTimeView has been looked up.
		if (blinkHelper != null)
		{
			if (currentTimeView != null)
			{
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so onSaveInstanceState still stores
		// the latest title.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Properties for managing playlist
	private Playlist playlist;
	
	/**
	 * Method to refresh player with new playlist
	 */
	private void refreshPlaylistView()
	{
		// The adapter is created once with this activity as all three listeners and afterwards
		// only given the new playlist, then the saved list position is restored.
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485413));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on another playlist; paused on this one it does not start.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending this returns before pendingAutoPlay is cleared.
				if (!pendingAutoPlay)
				{
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode rv;
		// The stored value wins because preferences default to OFF; the playlist, service and OFF
		// fallbacks apply only when getPlayerPrefs returns null.
		rv = loadSavedRepeatMode();
		if (rv == null)
		{
			if (playlist != null)
			{
				rv = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					rv = audioService.getRepeatMode();
				}
				else
				{
					rv = Playlist.RepeatMode.OFF;
				}
			}
		}
		return rv;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode rv = null;
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			rv = Playlist.RepeatMode.valueOf(modeStr);
		}
		return rv;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode rv;
		rv = loadSavedShuffleMode();
		if (rv == null)
		{
			if (playlist != null)
			{
				rv = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					rv = audioService.getShuffleMode();
				}
				else
				{
					rv = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return rv;
	}

	/**
	 * These action names must match what Audio485413_PlaylistManager reads and broadcasts;
	 * PlaylistManagerReceiver is registered for the five broadcast names.
	 */
	private static final String PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.broadcast.ERROR";

	private void loadPlaylistFromCache(long maxAgeMilliseconds)
	{
		// The manager answers with BROADCAST_PLAYLIST_LOADED when a file within the age limit is
		// found, or BROADCAST_PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
		Intent loadIntent = new Intent(ACTION_LOAD, null, this, Audio485413_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		loadIntent.putExtra(PLAYLIST_MAX_AGE_EXTRA, maxAgeMilliseconds);
		startService(loadIntent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track if it is in the playlist
	private void setCurrentPlaylistRef(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist; a service with no playlist receives
		// the new one directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.flush();
				// When the service's playlist differs from the current field but counts as the
				// same playlist, the service's current track is located in the new playlist, first
				// by the service's own index, then by item, then by URL; a different playlist
				// makes this return and leaves the service as it is.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the list show play or pause marks for the new
				// object.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Registered in onStart for both ringtone broadcasts; neither branch changes anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Ringtone set; nothing to update
			}
			else if ("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR".equals(action))
			{
				// Ringtone could not be set; nothing to update
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the field
	 * and is handed to the service, a missing file starts expansion, and an expansion error stops
	 * the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// playlistChanged is worked out before the field is replaced: true when the
				// service has no playlist or holds the old one, so only then is the service forced
				// onto the new object.
				boolean playlistChanged = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistChanged = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
				}
				// Modes are read before the loaded playlist is adopted so the stored preferences
				// override whatever the file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio485413_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistRef(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Re-saving right after loading writes the playlist back with the modes set
					// above.
					savePlaylistFile();
					
					// playlistChanged can be true only when audioService was non-null at the check
					// above.
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlaybackUi();
					// The blink is restarted here for the same reason as in onServiceConnected:
					// updatePlaybackUi does not start it.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Expand playlist
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				// Same hand-over as a load, without a save here because the expand request asked
				// the manager to save after expanding.
				boolean playlistChanged = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					playlistChanged = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist = Audio485413_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null)
				{
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistRef(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopProgressIndicator();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
				// Nothing to do
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				String statusCodeStr = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
				if (statusCodeStr != null)
				{
					// valueOf throws IllegalArgumentException when the status string is not a
					// PlaylistStatus constant; of the known codes only ERROR_EXPANDING acts.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(statusCodeStr);
					switch (errorCode)
					{
						case ERROR_EXPANDING :
							// Could not expand playlist
							stopProgressIndicator();
							break;

						default :
							break;
					}
				}
			}
		}
	}
	
	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.action.SAVE", null, this, Audio485413_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
		// The manager writes whatever playlist it holds, so the field is published to it before
		// the save request starts.
		Audio485413_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// another screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the pause button and resets the time to 0:00 before the
					// track actually plays.
					case Preparing :
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped :
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();
						// A stop blanks the title unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing :
						// updatePlaybackUi restarts the progress updater and reads the new
						// duration.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;

					case Paused :
						// Paused shows play and starts blinking the elapsed time.
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
						break;

					default : break;
				}
				// Rows are redrawn so their play state marks match the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while the seek bar is cached; onStop clears it.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; with the service stopped and a
				// different title on screen the title is blanked instead.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action))	// Service error
			{
				// A service error replaces the title with its message, which updatePlaybackUi then
				// keeps until the no-track text or a new view lookup allows a change.
				String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The activity's playlist is shuffled in place; the service's playlist is shuffled
		// separately only when it shares no tracks with ours, so the shared tracks are not
		// reordered twice.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.sharesTracks(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the mode is stored before the toast shows; the
				// options menu passes a null message and shows no toast.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The repeat mode goes to the service, the playlist and preferences, so getRepeatMode
		// reads it back from preferences afterwards.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private static boolean isExternalStorageMounted()
	{
    	// True only in the MEDIA_MOUNTED state; read-only or removed storage counts as not
    	// mounted.
    	boolean rv = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return rv;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the busy dialog; the info view is kept in
		// trackInfoView for onPrepareDialog and onSaveInstanceState.
		Dialog dialog = null;
		switch (id)
		{
			case 2 :	// Show Track Info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag stops onSaveInstanceState from restoring the dialog
						// after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3 :	// Show progress dialog
				dialog = new ProgressDialog(this);
				ProgressDialog progress = (ProgressDialog)dialog;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the busy dialog cancels the running fetch and discards the
						// dialog, so the next request builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
					
				});
				break;

			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// Shows stream info for the given item in the track info dialog
	private void showStreamInfo(final AudioItem trackItem, final ShoutcastInfo info)
	{
		// Task state is cleared at once, while the dialog swap is posted to the main thread
		// through the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					showTrackInfo(trackItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(trackItem.url);
				}
			});
		}
	}

	private void showTrackInfo(AudioItem trackItem, ShoutcastInfo info)
	{
		// info is compared by reference with ShoutcastInfo.empty(); a real reply adds the song
		// title after a blank line, for example "Radio X", blank line, "Tune", and builds a
		// five-line block of status, listeners, peak, maximum and bitrate.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String NEWLINE = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? trackItem.title + NEWLINE + NEWLINE + info.getSongTitle() : trackItem.title;
			StringBuilder shoutcastBuilder = new StringBuilder();
			// Any non-zero stream status counts as online.
			int onlineText = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastBuilder.append(getString(onlineText)).append(NEWLINE);
			shoutcastBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(NEWLINE);
			shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(NEWLINE);
			shoutcastBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(NEWLINE);
			shoutcastBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
			trackInfoShoutcast = shoutcastBuilder.toString();
		}
		else
		{
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		// Stream items carry no tag data, so artist, album and year are blanked and their rows are
		// hidden by onPrepareDialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2 :	// Show Track Info dialog
				// Id 2 fills the dialog only while showingTrackInfo is set; each field's heading,
				// divider and text are shown together when the field has text and hidden together
				// when it is empty.
				if ((showingTrackInfo))
				{
					// Set title
					if (trackInfoView != null)
					{
						TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
						}
						
						// Set artist
						View artistLabel = (View)trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = (View)trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistLabel != null)
							{
								artistLabel.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistLabel != null)
							{
								artistLabel.setVisibility(View.GONE);
							}
							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}
						// Set album
						View albumLabel = (View)trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = (View)trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumLabel != null)
							{
								albumLabel.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumLabel != null)
							{
								albumLabel.setVisibility(View.GONE);
							}
							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}
						
						// Set year
						View yearLabel = (View)trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = (View)trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearLabel != null)
							{
								yearLabel.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearLabel != null)
							{
								yearLabel.setVisibility(View.GONE);
							}
							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}
						
						// Set shoutcast text
						View shoutcastLabel = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = (View)trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastLabel != null)
							{
								shoutcastLabel.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastLabel != null)
							{
								shoutcastLabel.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						
						// Set description
						View descriptionLabel = (View)trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider = (View)trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionLabel != null)
							{
								descriptionLabel.setVisibility(View.VISIBLE);
							}
							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The scroll offset is applied in a posted Runnable so it runs
								// after layout, when the content height is known.
								final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (sv != null)
								{
									sv.post(new Runnable()
									{
										@Override
										public void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionLabel != null)
							{
								descriptionLabel.setVisibility(View.GONE);
							}
							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
				
			case 3 :	// Get track info dialog
				// Id 3 starts the fetch for pendingTrackItem: live streams query their status page
				// unless it failed before, other items read tags from an asset or a file; without
				// a pending item the busy dialog is just removed.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null)
				{
					if (trackItem.source.isLive())
					{
						if (isNewHtml(trackItem.url))
						{
							pendingTrackItem = trackItem;
							ShoutcastInfoListener listener = new ShoutcastInfoListener()
							{
								@Override
								public void shoutcastInfoUpdated(ShoutcastInfo info)
								{
									// empty(): the status page could not be read
									if ((info == null) || (info == ShoutcastInfo.empty()))
									{
										onDownloadFailure();
									}
									else
									{
										showStreamInfo(trackItem, info);
									}
								}

								private void onDownloadFailure()
								{
									showStreamInfo(trackItem, ShoutcastInfo.empty());
								}

								@Override
								public void shoutcastInfoFailed(String url, int code)
								{
									// Remember the failing stream so it is not queried again
									if ((code == -1) || (code == -3))
									{
										lastBadHtml = url;
									}
								}
							};
							// The task is stored so cancelling the busy dialog or destroying the
							// activity can cancel it.
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(trackItem.url);
						}
						else
						{
							// A stream that failed before gets the title-only view at once,
							// without another query.
							showStreamInfo(trackItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Load info
						pendingTrackItem = trackItem;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void trackInfoUpdated(String[] info)
							{
								// Title, artist, album and year; null when the track could not be read
								if (info == null)
								{
									onDownloadFailure();
								}
								else
								{
									onDownloadSuccess(info);
								}
							}

							private void onDownloadFailure()
							{
								// On failure the dialog still opens, with the title, the item
								// description in the album row and the other rows hidden.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									// Show what is known about the track
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoScrollY = 0;
											trackInfoTitle = trackItem.title;
											trackInfoArtist = "";
											trackInfoAlbum = trackItem.description;
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											// The dialog is not shown once the activity is
											// finishing.
											if (!isFinishing())
											{
												showingTrackInfo = true;
												showDialog(2);
											}
										}
										
									});
								}
							}
							
							private void onDownloadSuccess(String[] result)
							{
								trackInfoTask = null;
								pendingTrackItem = null;

								// Only entries 1 to 3 of the result are used; the title and
								// description come from the playlist item.
								removeDialog(3);
								// The dialog shows the item's own title and description with the
								// artist, album and year of its tags.
								trackInfoTitle = trackItem.title;
								trackInfoArtist = result[1];
								trackInfoAlbum = result[2];
								trackInfoYear = result[3];
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem.description;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						
						if (trackItem.isAsset())
						{
				        	AssetInfoTask task = new AssetInfoTask(listener);
				        	trackInfoTask = task;
				        	
				        	try
							{
				        		// The asset path is the item URL under the playlist's audio folder
				        		// when that folder is set; for example folder "tracks" and URL
				        		// "a.mp3" open "tracks/a.mp3".
				        		String fileTitle = trackItem.url;
				        		String folder = (playlist != null) ? playlist.audioFolder : null;
				        		if ((folder != null) && !"".equals(folder))
				        		{
				        			fileTitle = folder + "/" + fileTitle;
				        		}
								// openFd throws IOException when the asset cannot be opened, and
								// the catch below then shows the same fallback as a failed read.
								task.execute(getAssets().openFd(fileTitle));
							}
							catch (IOException e)
							{
								e.printStackTrace();
				        		trackInfoTask = null;
				        		pendingTrackItem = null;
				        		if (handler != null)
				        		{
				        			// Show what is known about the track
				        			handler.post(new Runnable()
				        			{
				        				@Override
				        				public void run()
				        				{
				        					removeDialog(3);
				        					trackInfoScrollY = 0;
				        					trackInfoTitle = trackItem.title;
				        					trackInfoArtist = "";
				        					trackInfoAlbum = trackItem.description;
				        					trackInfoYear = "";
				        					trackInfoShoutcast = "";
				        					trackInfoDescription = "";
				        					if (!isFinishing())
				        					{
				        						showingTrackInfo = true;
				        						showDialog(2);
				        					}
				        				}
				        			});
								}
							}
						}
						else
						{
							// Items that are not assets are read from their URL.
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(trackItem.url);
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
						
					});
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)		// Handle for actionbar
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop :
				// Stop goes to the service whatever playlist it holds, unlike the context menu's
				// stop.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			
			case R.id.refresh :
				// The list position is saved first so restoreListPosition returns to it after the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share :
			{
				String shareData = "";
				// A service with a track shares its title (unless it is the no-track text) plus
				// the URL for streams; otherwise the playlist's current item is used through
				// buildShareText.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						shareData = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if ((item1 != null) && item1.isStream())
					{
						if (shareData.length() > 0)
						{
							shareData += " ";
						}
						shareData += item1.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareData = buildShareText(playlist.getCurrentItem());
				}
				if (shareData.length() == 0)
				{
					shareData = getString(R.string.listening_to, AppInfo.getAppName(this, appTheme));
				}
				// Send intent to share track
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareData);
				startActivity(intent);
				handled = true;
				break;
			}
				
			case R.id.shuffle_mode_on :
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE
						: Playlist.ShuffleMode.SEQUENTIAL;
				// The shuffle items leave handled false, so the superclass also receives them.
				setShuffleMode(shuffleMode, null);
				break;
				
			case R.id.repeat_mode_off :
				// Repeat changes from the menu need a loaded playlist; without one the item falls
				// through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track :
				// This item always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// The checked sub-item is chosen on every menu preparation from the stored modes,
				// so it follows changes made by the control-bar icons.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(resId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode modes = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(modes)
				{
					case ONE_TRACK :
						resId = R.id.repeat_mode_single;
						break;
					
					case ALL_TRACKS :
						resId = R.id.repeat_mode_all;
						break;
					case OFF :
					default :
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(resId);
				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Both calls repeat for the same item; the share action is shown in the bar, or removed
		// from the menu when sharing is off.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a deferred progress
		// request is carried out now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when no row is fully visible; the
			// playback state and current index are stored with it when a playlist exists.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREF, pos);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(PLAYER_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the saved row, 0 when none was saved.
			int pos = prefs.getInt(LIST_INDEX_PREF, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return from stopped, an expandable playlist is refreshed from the manager's last
		// status: expanded means expand again, saved means load the file accepting an age up to
		// 86,400,000 ms.
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus playlistStatus = Audio485413_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// 1000 * 60 * 60 * 24 is 86,400,000, well inside int range, and is widened to long
				// for the extra.
				loadPlaylistFromCache(1000 * 60 * 60 * 24);
			}
		}
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Saving on every pause keeps the stored position current even if the activity is then
    	// destroyed.
    	saveListPosition();
    	retainingInstance = false;
    }

	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME";
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app833312.Audio485413.PlaylistManager.action.LOAD";

	/**
	 * Walks the playlist off the main thread, reconciling each track's cache entry with file
	 * presence, Wi-Fi, connectivity and the service's playback; it returns true when any entry
	 * changed so onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
	{
		Audio485413 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean rv = false;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				// Pinned and downloaded files are kept only on Wi-Fi, while queued downloads start
				// whenever the device is online.
				boolean wifiConnected = ConnectivityChecker.isWifi();
				boolean autoDownload = ConnectivityChecker.isOnline();
				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so no row
					// matches the current track.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; ((i < count) && !isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							boolean matchCurrentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									// Track is to be retained, check for file
									if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										rv = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded, unpinned track becomes pinned when on Wi-Fi
									// with its file present, otherwise its state resets to NONE.
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									rv = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.audioCacheService.downloadFile(item.url);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !matchCurrentTrack))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									rv = true;
								}
							}
							// The current track's entry copies the service state: STREAMING or
							// PLAYING while playing, PAUSED when paused, and no change when
							// neither.
							if (playingThisPlaylist && matchCurrentTrack)
							{
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying())
								{
									cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, cacheState);
								rv = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pinned and downloaded rules apply; no entry's
					// playback state is touched.
					int count = activity.playlist.size();
					for (int i = 0; ((i < count) && !isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.url;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned)
								{
									// Track is to be retained, check for file
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								rv = true;
							}
						}
					}
				}
			}
			return rv;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Redraws only when the task was not cancelled and something changed.
			if (!isCancelled() && result && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}
    
	@Override
	public void onClick(View v)
	{
		Intent intent = null;
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands the playlist to the service and starts its current index, or 0
				// without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn, without
				// playback.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle icon toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
				// new mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each.
				switch (repeatMode)
				{
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default :
						break;
				}
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			// SHUFFLE keeps the current drawable and uses primaryColor; every other mode resets
			// the drawable and uses secondaryColor, which is how the icon shows it is on.
			switch (shuffleMode)
			{
				case SEQUENTIAL :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE :
					color = primaryColor;
					break;

				default :
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			// ONE_TRACK uses the repeat-one drawable and the other modes the plain one; ONE_TRACK
			// and ALL_TRACKS end up with primaryColor, OFF with secondaryColor.
			switch (repeatMode)
			{
				case OFF :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default :
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onTrackSelected(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index)
	{
		// The current index is set before the item is read from the adapter; both the item and the
		// service must exist or nothing is started.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioItem trackItem = null;
		TrackListAdapter adapter1 = (TrackListAdapter)recyclerView.getAdapter();
		if (adapter1 != null)
		{
			trackItem = (AudioItem)adapter1.getItem(index);
		}
		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view lets updatePlaybackUi take the new title from the
			// service.
			trackTitleView = null;
			// If not bound yet the same intent is used to bind, and the UI is refreshed by
			// onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// Each entry uses the action as its group id and the track index as its item id, which
		// onContextItemSelected reads back; an invalid index adds nothing.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem trackItem = playlist.getItem(index);
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				// Add track info option
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio, matching the check in
			// setSoundForType.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
}
