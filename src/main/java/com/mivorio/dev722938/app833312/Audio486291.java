/*
 * Runs one audio screen: it lists the tracks of a playlist, drives a bound playback service, and
 * offers per-track actions such as track info, setting a track as a ringtone, notification or
 * alarm sound, sharing, and cache downloads. onCreate either builds the playlist straight from
 * four parallel resource arrays, or asks the playlist-manager service to load or expand it. Those
 * results come back as local broadcasts to PlaylistManagerReceiver, which replaces `playlist`,
 * lines it up with the service's copy and refreshes the RecyclerView. onStart binds the playback
 * service and registers the receivers, and onStop saves, unbinds and unregisters them again.
 * Service broadcasts drive the seek bar, the play/pause buttons, the title text and the
 * paused-time blinker. Shuffle and repeat choices are stored in the PREFS_NAME preferences, and
 * those stored values win over the modes held by the playlist or the service.
 */
package com.mivorio.dev722938.app833312;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the playback buttons and its own TrackListAdapter
 * listener for row taps and row context menus, so `this` is passed three times when the adapter is
 * created.
 */
public class Audio486291 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached under the "material" key.
	 */
	private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

	/**
	 * Handler to do things in UI thread instead of background threads. 
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation when the activity was created.
	 */
	private int lastRotation = -1;
	
	/**
	 * Set while the activity retains its instance across a configuration change.
	 */
	private boolean retainingInstance; 
	
	/**
	 * Stream URI for which no new track info is requested.
	 */
	volatile String lastBadHtml;

	/**
	 * File to use for saving playlist between invocations
	 */
	static final String PLAYLIST_FILE = "Audio486291_playlist.json";
	/**
	 * Used as the builder key both for playlists expanded by the manager and for playlists built
	 * straight from resources, so both kinds carry the same key.
	 */
	static final String PLAYLIST_FOLDER = "Audio486291/playlist_13";

	/**
	 * Keeps the repeat and shuffle modes between invocations
	 */
	private static final String PREFS_NAME = "com.mivorio.dev722938.app833312.AudioActivity";
	
	/**
	 * Keys for storing and restoring instance state
	 */
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * A pending info item stored under this key makes onCreate treat the info dialog as showing,
	 * which in turn makes the playlist load with a max age of 0.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	/**
	 * Carries startProgressWhenReady across recreation, so a refresh animation asked for before
	 * the menu existed still starts once onCreateOptionsMenu runs.
	 */
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Type of playback using/desired (Stream, local, etc.)
	 */
	private PlayerType playerType = PlayerType.STREAM; 
	
	/**
	 * Action items
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only for playlists the manager expands; onCreateOptionsMenu keeps the refresh item
	 * while this is set and removes it otherwise.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set by startRefreshAnimation when refreshMenuItem does not exist yet; onCreateOptionsMenu
	 * checks it and starts the animation then; stopRefreshAnimation clears it.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * Whether the playlist is expanded from the assets by the PlaylistManager service
	 * (and saved as JSON) instead of being fully specified in the resources.
	 */
	private boolean playlistExpandable;

	/**
	 * The main tracklist component
	 */
	protected RecyclerView playlistView;
	/**
	 * Shared by restoreListPosition and saveListPosition, which scroll to and record the first
	 * fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Each receiver reference is non-null only while it is registered: onStart creates and
	 * registers it when the reference is null, and onStop unregisters it and sets it back to null,
	 * so one start/stop pair registers it at most once.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Local broadcast manager from onCreate; every receiver here registers through it, so it only
	 * hears broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * When set, track 0 starts once both the playlist and the service are present;
	 * onServiceConnected and refreshPlaylistView clear it after acting, so it fires at most once.
	 */
	private boolean playFirstOnLoad;
	
	/**
	 * Sound request waiting for a permission
	 */
	private int pendingSoundType = -1;
	/**
	 * Pairs with pendingSoundType; -1 in both means no sound request is waiting. Both are reset
	 * after a denial, a cancel, or a completed request.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Cancelled and dropped in onStop so that a background pass over the cache does not outlive
	 * the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheController cacheRequest;
	
	/**
	 * Request codes used by applySoundWithPermission()
	 */
	static final int REQUEST_RINGTONE = 1;
	/**
	 * These three codes are also passed as the runtime-permission request code, so
	 * onRequestPermissionsResult can map a grant straight back to the sound type that asked for
	 * it.
	 */
	static final int REQUEST_NOTIFICATION = 2;
	static final int REQUEST_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; it differs from the codes 1 to 3, so
	 * onActivityResult can tell it apart from the permission flow.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Resolved once in onCreate while still -1; the share actions use it to name the app when
	 * there is no track text to share.
	 */
	int appTitleId = -1;
	
	/**
	 * These flags gate both the context-menu entries added in onCreateTrackMenu and the handling
	 * of those entries in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of promoting it to an action
	 * button.
	 */
	private boolean showShareAction = true;

	/**
	 * Row-tap callback from the adapter; a negative index is ignored, any other index goes to
	 * playTrack.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0)
			return;
		
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Text that we're showing out on the "track title" area. Could be actual title,
	 * directions to the user, or error messages.
	 */
	private String statusText;

	/**
	 * "Now playing" UI components
	 */
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily by their setters. onStop sets trackTitleView and seekBar
	 * back to null, and playTrack also nulls trackTitleView, so the next access finds them again.
	 */
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
	/**
	 * Swatch color from onToolbarSwatchReady, also painted on the playback-controls background.
	 */
	private int toolbarColor;

	/**
	 * applyToolbarColors overwrites both colors. Primary tints play, pause, previous, next, the
	 * title and the times, and marks active mode icons; secondary tints inactive shuffle and
	 * repeat icons.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * Current playlist
	 */
	private Playlist playlist;
	
	/**
	 * Track to start playing once the playlist and the service are ready.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Asks the manager to read PLAYLIST_FILE under the given age limit. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 * Callers pass 86400000 ms, which is one day, or 0 when track info is being shown.
	 */
	private void loadPlaylist(long maxAge) {
		// The PlaylistManager service loads the saved playlist and broadcasts the result.
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.action.LOAD",
				null, this, Audio486291_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadPlaylistIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	}
	
	/**
	 * Set while the track-information dialog is showing.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads the scroll offset from its scroll view.
	 */
	private View trackInfoView;
	
	/**
	 * Dialog ids
	 */
	static final int SHOUTCAST_INFO_DIALOG = 2;
	/**
	 * Showing this progress dialog is what starts an info fetch, because onPrepareDialog launches
	 * the task for pendingInfoItem.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Information to restore/display on the track-info dialog.
	 */
	String trackInfoAlbum;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description, saved while the dialog shows and reapplied by a posted
	 * scrollTo in onPrepareDialog; each fresh info display resets it to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	
	/**
	 * Item whose info is being fetched; it is parcelled into the saved state, and the listeners, a
	 * progress-dialog cancel and onDestroy clear it.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running fetch, if any; cancelling the progress dialog or destroying the activity cancels
	 * it with interruption.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can still be
	 * non-null after an unbind; most callers check it for null first.
	 */
	private AudioService audioService;

	/**
	 * Fires after bindService in onStart or playTrack. It syncs playlists with the service and
	 * then carries out any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands over a reference holder; the null checks below allow for it
			// yielding no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed before the playlist hand-off, so the controls show whatever the
			// service was already doing.
			updatePlaybackUi();
			isLoggingEnabled();

			// Blinking resumes when the service is already paused on this screen's playlist,
			// matching the Paused branch in AudioServiceReceiver.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// Use the service's copy of the playlist if it is the same list as ours
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs ours replaces our object, so from then on
				// the activity, the service and the adapter share one Playlist instance. A
				// different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each place in this class that hands a playlist to the service also
						// resets trackIndex to 0.
						audioService.trackIndex = 0;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						TrackListAdapter adapter = ((TrackListAdapter)playlistView.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet; give it ours.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();

				// If supposed to, play it now
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// Mode icons are refreshed last because the effective modes may now come from the
			// adopted service playlist.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Access to the cache from the playlist
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder shape as the playback connection: the cache service comes out of the
			// binder's reference holder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio486291_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheRequest = null;
			isCachingEnabled();
		}
	};
	
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Receives the results of the manager's load, expand, save and error work. The loaded and
	 * expanded branches share the same steps: capture the state, swap the playlist, sync with the
	 * service, refresh the view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Only hand the new playlist to the service if it has none or is playing ours.
				boolean sync = true;
				// Worked out before `playlist` is replaced, because isSameAs must compare the
				// service list with the old playlist. sync is false when there is no service or
				// when the service plays some other list, and true when it has no list or ours.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					sync = false;
				}

				// Get player state; copy to new one
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				// The manager hands over its result through a static getter, not through the
				// broadcast intent.
				Playlist newPlaylist = Audio486291_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and playback state
					// over to the new list before the rows are redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// The loaded list is saved straight back; the expanded branch below does not
					// save, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
				
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					isNowPlayingRefreshEnabled();
					updatePlaybackUi();
					isLoggingEnabled();

					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
			}
			else if ("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist; expand it again.
				expandPlaylist();
			}
			else if ("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as the loaded branch, minus the save. The refresh animation stops
				// even when the manager returned no playlist.
				boolean sync = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					sync = false;
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio486291_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					isCachingEnabled();
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING needs
				// handling, since it ends the expansion that started the animation.
				String status = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus p = PlaylistStatus.valueOf(status);
					switch (p) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Listens for SetRingtoneService's success and error broadcasts and currently takes no action
	 * on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Translates playback-service broadcasts into UI updates for this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback started from another list never moves these controls.
			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra is a PlaybackState name and goes through valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
				switch (state) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTrackTitle());
					updatePlayPauseButtons(true);
					resetBlinking();
					// Clear the slider and current time
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					resetBlinking();
					// On stop the title is blanked unless it already shows the no_track text,
					// which is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					isNowPlayingRefreshEnabled();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}

				// All rows are redrawn after any state change so that per-row playing indicators
				// follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the position is dropped; with one, slider and time label move
				// together.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				isLoggingEnabled();
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text is blanked instead when the service
				// is stopped and the title shows something other than no_track, matching the
				// Stopped branch above.
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title area, which also updates statusText.
				String message = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
			
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
		
	}

	// Blinker for toggling display of the current time while paused.
	private BlinkController blinker = new BlinkController(new Runnable() {

		// blinkVisible starts false, so the first tick hides the time, the next shows it, and so
		// on. BlinkController decides when ticks happen.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});

	private boolean blinkVisible = false;

	/**
	 * Records the waiting request, then asks the user to open the system write-settings screen for
	 * this package. The answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS,
	 * while a negative button or a cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {

		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingSoundType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Sound setting is refused with a toast unless external storage reports MEDIA_MOUNTED.
	 */
	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it to
	 * PLAYLIST_FILE. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486291_PlaylistManager.class);

		// The template carries the current effective modes and this class name as playlistId, so
		// the rebuilt list keeps the user's shuffle and repeat choices.
		Playlist.PlaylistBuilder pl = new Playlist.PlaylistBuilder(this);
		pl.key = PLAYLIST_FOLDER;
		pl.source = Playlist.PlaylistSource.AUTOMATIC;
		pl.shuffleMode = getEffectiveShuffleMode();
		pl.repeatMode = getEffectiveRepeatMode();
		pl.playlistId = getClass().getName();

		// The PlaylistManager picks up the playlist to expand from here
		Audio486291_PlaylistManager.setPlaylist(pl.build());

		// Four parallel arrays: files, titles, descriptions and track types.
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486291_track_files);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486291_track_titles);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486291_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486291_track_types);
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Asks the manager to save after expanding, which is why the EXPANDED branch of the
		// receiver does not call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		startRefreshAnimation();
	}
	
    /**
     * Refresh the UI from the contents of the playlist. Call after changing the playlist.
     */
    private void refreshPlaylistView() {
    	// Called from onCreate and from the receiver; it does nothing before the RecyclerView has
    	// been found.
    	if (playlistView == null)
    		return;
    	
    	// The adapter is created once and later receives each new list through setPlaylist, so the
    	// RecyclerView keeps its adapter.
    	if (playlistView.getAdapter() == null) {
    		playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, 
    				R.layout.audio_list_row_audio486291));
    	}
    	else {
    		TrackListAdapter adapter = ((TrackListAdapter)playlistView.getAdapter());
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
        
        // Each refresh scrolls back to the row stored by saveListPosition, or to row 0 when
        // nothing has been stored.
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
        	
			// Autoplay only starts when the service is stopped, or paused on another list; a track
			// that is playing is never interrupted, and the request is dropped either way.
			if (autoPlayTrack >= 0) {
				// Start it if nothing is playing, or if something else is paused.
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
        	else {
        		if (!playFirstOnLoad)
        			return;
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
					playTrack(0);
        		}
        	}
			playFirstOnLoad = false;
        }        
    }

	/**
	 * The list to save goes through the manager's static setter, which must happen before the
	 * service starts so the SAVE action finds it.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.action.SAVE",
				null, this, Audio486291_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio486291_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Uses the activity's own preferences, not PREFS_NAME; the default index is 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
            int listIdx = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
	        	layoutManager.scrollToPosition(listIdx);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible, such as an empty list)
	 * stored as 0, plus the playlist's playback state and current index; commit writes
	 * synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1)
				firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored string defaults to OFF, so this returns null only when there are no preferences;
	 * the same holds for the shuffle mode, whose default is SEQUENTIAL.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * The saved preference comes first. The playlist, then the service, then SEQUENTIAL are used
	 * only when the getter returns null.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	
	/**
	 * True only when there is a service, there is a playlist, and the service's list isSameAs
	 * ours.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// Do we have a playlist?  Is the service playing it?
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * A missing telephony service counts as a phone. Only PHONE_TYPE_NONE returns false, which
	 * hides and refuses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager phoneService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Expanding the refresh action view shows the progress indicator. Without a menu item yet, the
	 * request waits in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
        // If the menu isn't created yet, the animation starts when it is.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even without a menu item, so a pending start is dropped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call, because onStop nulls it.
	 */
	private void updatePlaybackUi() {
		// Restore state from any active track
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Duration and position come from the service in the same units. Those units
					// feed setMax, setProgress and TimeFormatter alike.
					seekBar.setMax(audioService.getDuration());
					// Update title if it's not there
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getTrackTitle());
					int position = audioService.getPosition();
					// A position or duration of -1 means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}
					// The ticker is only started while playing; it reposts itself every 1000 ms
					// until the service stops playing.
					if (audioService.isPlaying()) {
						// start a ticker to keep the slider fresh
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user seek, so the progress updates from broadcasts and
				// the ticker do not echo back to the service. The time label follows the drag even
				// when the service plays another list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {

							if (audioService != null) {
								// Only seek when playing the current playlist
								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);
								setCurrentTime(formatTime(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {	}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }

				});

				// Update pause/play
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Nothing-playing UI
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs every second while playing; it refreshes the slider and time from the service and stops
	 * reposting once isPlaying is false.
	 */
	private Runnable progressTicker = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				// Update time and slider if playing
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Keep ticking while we're playing
						seekBar.postDelayed(progressTicker, 1000);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	/**
	 * Pause shows only when `playing` is true and the service is on our list; in every other case
	 * play shows. Exactly one of the two is visible whenever both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
		boolean mustUpdate = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (mustUpdate) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (mustUpdate) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stop blinking and show the time. 
	 */
	private void resetBlinking() {
		// Does nothing until setCurrentTime has cached the time view, so an early call leaves the
		// blinker running.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Resets the slider and the time label to zero without changing its range.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

    /**
     * The three text setters look up their views on first use and skip silently when the layout
     * lacks them.
     */
    private void setCurrentTime(String playTimeText) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(playTimeText);
    }

    private void setTotalTime(String totalTimeText) {
    	if (totalTimeView == null)
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null)
    		totalTimeView.setText(totalTimeText);
    }

    private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so later comparisons against
		// no_track still see the latest text.
		statusText = title;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
    }

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private static boolean isNowPlayingRefreshEnabled() {
		return true;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * The current index is set first, and the item is then taken from the adapter, so nothing
	 * plays when the adapter or the service is missing. The service gets our playlist and the
	 * index through a play intent.
	 */
	private void playTrack(int index) {

        if (playlist != null)
        	playlist.setCurrentIndex(index);
		TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {

			// Make sure the service has the current playlist
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);

			// Play the track
			Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrack.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
			startService(playTrack);

			// trackTitleView is cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null; 	// Force reload
			// When the service is not bound, the same play intent is used to bind; the UI then
			// refreshes in onServiceConnected rather than here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playTrack, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Set the track as ringtone, notification or alarm sound via SetRingtoneService.
	 * 
	 * @param trackIndex
	 * @param soundType One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private void setTrackAsSound(int trackIndex, int soundType) {
		
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and, for ringtones, phone capability. Each failure shows its own toast and
		// stops.
		if (hasExternalStorage()) {
	    	if (playlist != null) {
	    		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	    		if (item != null) {
	    			
	    			if (item.source.isLive()) {
						// A live stream can't be used as a sound
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

	    			if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				return;
	    			}
	    			
	    			// Pass to the IntentService
		    		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		    		// The item, the playlist's audio folder and the RingtoneManager type are
		    		// handed to SetRingtoneService, which reports back through broadcasts that
		    		// SetRingtoneReceiver listens for.
		    		setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", item);
		    		setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		    		setRingtoneIntent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", soundType);
		    		startService(setRingtoneIntent);
	    		}
	    		else {
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	}
    		else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @param type One of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 * @return The string name for this type that the user will understand.
	 */
	private String getSoundTypeLabel(int type) {
		
		// Callers here pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:		return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:	return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:		return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Lower-cases "Audio", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A value of -1 means "resolve from the toolbar theme". When the theme attribute is absent,
	 * primaryColor keeps its previous value. The secondary color starts as the primary and is
	 * replaced by the theme's accent color, with the primary as fallback.
	 */
	private void applyToolbarColors(int primaryColorToUse) {
		if (primaryColorToUse == -1) {
			int textColorThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (textColorThemeId != 0) {
				primaryColorToUse = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, textColorThemeId));
				primaryColor = primaryColorToUse;
			}
		}
		else {
			primaryColor = primaryColorToUse;
		}
		secondaryColor = primaryColor;
		int textColorThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (textColorThemeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, textColorThemeId), primaryColor);
		}
		
		// Each view is looked up and tinted only if it exists in the inflated layout.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds the controls and list, restores the track-info and refresh state, then obtains the
	 * playlist either from resources or through the manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Audio486291_activity_title);
		// Inflate the playback controls
		ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
		if (playbackControls != null) {
			// -1 is View.NO_ID, so the inflated controls keep the root id from their own layout.
			playbackControls.setLayoutResource(R.layout.music_controls);
			playbackControls.setInflatedId(-1);
			if (playbackControls.inflate() == null) {
				playbackControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// From here on the RecyclerView is assumed to exist; the next lines use it without a null
		// check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        if (appTitleId == -1)
        	appTitleId = AppInfo.getAppNameRes(this);

        boolean showingInfo;
        if (savedInstanceState != null) {
        	showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
        	showingTrackInfo = showingInfo;
        	lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
        	pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
        	// An info fetch that was still running counts as showing info, even when the dialog
        	// flag was false.
        	if (pendingInfoItem != null)
        		showingInfo = true;
        	trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
        	statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
        	if (statusText != null)
        		setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
        	showingInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        
        // If the manager is already loading, for instance across a rotation, no new request is
        // sent; the result reaches the receiver registered in onStart.
        if (!Audio486291_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio486291_track_types, R.array.Audio486291_track_files);
    		if (playlistExpandable) {
    			// Load the saved playlist in the background; it is re-expanded when older than a day.
    			refreshActionNeeded = true;
    			// Normally the saved list may be up to 86400000 ms old, which is 24 hours. With
    			// the info dialog showing or pending, 0 is passed instead.
    			loadPlaylist((!showingTrackInfo && !showingInfo) ? 86400000L : 0L);
        	}
        	else {
        		// Playlist fully specified in the resources
	        	Playlist.PlaylistBuilder pl = new Playlist.PlaylistBuilder(this);
				pl.key = PLAYLIST_FOLDER;
				Playlist.PlaylistBuilder builder = pl.fromResources(this, R.array.Audio486291_track_files, R.array.Audio486291_track_titles,
						R.array.Audio486291_track_descriptions, R.array.Audio486291_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.playlistId = getClass().getName();
				// A resource-built list needs no manager round-trip, so it is shown at once and
				// the refresh action stays off.
				playlist = builder.build();
				refreshPlaylistView();
        	}
        }
        else {
        	if (savedInstanceState == null) {
        	   // On a fresh launch the flags are recomputed; after recreation the values read from
        	   // the bundle stay.
        	   refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio486291_track_types, R.array.Audio486291_track_files);
        	}
        	// The animation resumes if an expansion is under way; when the menu does not exist
        	// yet, it is deferred.
        	if (Audio486291_PlaylistManager.isExpanding(this)) {
          	    startRefreshAnimation();
        	}        	
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
        
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
			lastRotation = d.getRotation();		
		
		// Apply default colors
		applyToolbarColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework retains the instance across a configuration change; onPause
		// clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio486291_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The playlist itself is not saved in the bundle
    	if (pendingInfoItem != null)
    		outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
    	outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
    	outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    	// The scroll offset is read live only while the info dialog shows; otherwise the key is
    	// absent and onCreate reads 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
    		}
    	}
    	outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    	outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    	outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    	outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    	outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    	outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    	outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    	outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
    	outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    	outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The result code is ignored; whether the grant happened is checked again with
		// canWriteSettings, and the waiting request is then resumed through the storage-permission
		// step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the sound request that was waiting for the permission
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}

    	super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Second gate of the sound flow: it needs WRITE_EXTERNAL_STORAGE. The request type doubles as
     * the permission request code, so for example REQUEST_ALARM (3) comes back as requestCode 3
     * and becomes TYPE_ALARM.
     */
    private void applySoundWithPermission(int requestType, int trackIndex) {
		pendingSoundType = requestType;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, the prompt is shown first and the request is
			// made only after OK, using the pending type stored above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio486291.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingSoundType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// Without a rationale the permission is requested directly; the pending pair stays set
			// for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		// We have permission
		switch (requestType) {
			case REQUEST_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// With the permission already granted the request runs at once, and the pending pair is
		// cleared.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the `which` argument.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Menu entries encode the action in the group id and the track index in the item id: group 6
	 * is info, 1 to 3 are the sound types, 4 is share.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context action by group id, using the item id as the track index. An item id of
	 * -1 goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info does not fetch directly; it records the item and shows the progress dialog,
		// whose onPrepareDialog starts the fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			if (ringtoneMenuEnabled) {
				// The sound groups take one of two routes: straight to the storage-permission step
				// when system settings are writable, or to the write-settings prompt first.
				if (canWriteSettings())
					applySoundWithPermission(REQUEST_RINGTONE, itemId);
				else
					requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					applySoundWithPermission(REQUEST_NOTIFICATION, itemId);
				else
					requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					applySoundWithPermission(REQUEST_ALARM, itemId);
				else
					requestWriteSettingsPermission(REQUEST_ALARM, itemId);
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent share = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// buildNowPlayingText returns an empty string when the item has neither a
						// title nor a URL, and the share then falls back to the app name.
						String sharedText = buildNowPlayingText(audioItem);
						if (sharedText.length() == 0)
							sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, sharedText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null)
					startActivity(share);
			}
			break;
		case 11:
			// Download, then play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
					// Download-then-play: a PendingIntent that plays the track is handed to the
					// cache service, to run when the download finishes. Each PendingIntent here
					// gets its own code from RequestCodes.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", currentPlaylist.playlistId);
					playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
							Audio486291_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
					// The play intent also carries a PendingIntent that reloads the saved
					// playlist, plus the manager's action prefix.
					Intent loadIntent = Audio486291_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// When the cache service is bound it is called directly; otherwise the
						// same URL and autoplay intent go to it in a DOWNLOAD start intent.
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
					// Plain download uses the same two routes as above, bound call or start
					// intent, with AUTOPLAY false.
					if (cacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					else {
						cacheService.downloadFile(audioItem.url);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.url);
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause (16) and stop (17) act only when the service plays our list and this row is
			// its current track.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemSize(playlist.getUrl(itemId), 0);
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete the downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
					else {
						cacheService.deleteItem(audioItem.url);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The play button hands our playlist to the service and plays its current index, or 0 without
	 * a playlist; pause and stop just send the service's own actions.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
				startService(play);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// Previous and next are sent to the service only while it plays our list; otherwise
			// only the list's selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE from the effective mode, with a confirming
			// toast.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycle off -> one track -> all tracks -> off
			switch (getEffectiveRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case SHOUTCAST_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share becomes an action button when allowed. The refresh item is kept only for expandable
	 * playlists, and an animation requested earlier starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh); 
			// Start the animation requested before the menu existed
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Radio states are rechecked from the effective modes every time the menu opens, so they
	 * follow icon taps and service changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean flag;

		//
		// Initialize "playlist mode" submenu
		//

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem checkedItem = shuffleModeSubMenu.findItem(
						getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		//
		// Initialize "repeat mode" submenu
		//

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				MenuItem checkedItem;
				switch (getEffectiveRepeatMode()) {
					case ONE_TRACK:
						checkedItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						checkedItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
						break;
					case OFF:
					default:
						checkedItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		flag = super.onPrepareOptionsMenu(menu);

		return flag;
	}

	/**
	 * Mode items need a playlist; without one they fall through to the base class. The shuffle
	 * items set handled to false, so the base class sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;
		case R.id.share:
			// With a track loaded in the service, it shares that title, plus the URL for streams.
			// Otherwise it shares what would play next from our list, and as a last resort the app
			// name.
			String sharedText = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					sharedText = getString(R.string.listening_to, nowPlaying);
				AudioItem trackInfo = audioService.getCurrentItem();
				if (trackInfo != null && trackInfo.isStream()) {
					if (sharedText.length() > 0) sharedText = sharedText + " ";
					sharedText = sharedText + trackInfo.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Send what would be playing if you played now
				AudioItem playbackItem = playlist.getCurrentItem();
				sharedText = buildNowPlayingText(playbackItem);
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(share);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
	    		Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(stop);
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it in PREFS_NAME,
	 * where getEffectiveRepeatMode will read it. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain repeat icon in the secondary color; ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}

	/**
	 * Our list is reshuffled on SHUFFLE. The service's list gets the mode too, but is reshuffled
	 * only when it does not share tracks with ours, or when we have no list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sharesTracks(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; the other cases reset the
	 * drawable and use the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the previous one.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0)
			return;
		if (statusToast == null)
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (statusToast != null) {
			statusToast.setText(text);
			statusToast.show();
		}
	}

	private Toast statusToast = null;

	/**
	 * The list position is saved on every pause, so refreshPlaylistView can restore it later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields. An empty title shows track_has_no_title,
	 * and each optional section (heading, divider line, text) is hidden when its field is empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
		case SHOUTCAST_INFO_DIALOG:
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
						getString(R.string.track_has_no_title));
			}

			View infoView = trackInfoView.findViewById(R.id.artist_heading);
			View infoLineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (infoView != null) infoView.setVisibility(View.VISIBLE);
				if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) infoView.setVisibility(View.GONE);
				if (infoLineView != null) infoLineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.album_heading);
			infoLineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (infoView != null) infoView.setVisibility(View.VISIBLE);
				if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) infoView.setVisibility(View.GONE);
				if (infoLineView != null) infoLineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.year_heading);
			infoLineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (infoView != null) infoView.setVisibility(View.VISIBLE);
				if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) infoView.setVisibility(View.GONE);
				if (infoLineView != null) infoLineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
			infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (infoView != null) infoView.setVisibility(View.VISIBLE);
				if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (infoView != null) infoView.setVisibility(View.GONE);
				if (infoLineView != null) infoLineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			infoView = trackInfoView.findViewById(R.id.description_heading);
			infoLineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (infoView != null) infoView.setVisibility(View.VISIBLE);
				if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (infoView != null) infoView.setVisibility(View.GONE);
				if (infoLineView != null) infoLineView.setVisibility(View.GONE);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			break;

		// The progress dialog starts the fetch for pendingInfoItem. With no item, the dialog is
		// just removed, through a posted call.
		case GETTING_TRACK_INFO_DIALOG:
			final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
				if (infoItem.source.isLive()) {
					// Streaming: fetch the stream's metadata
					if (isNewHtml(infoItem.url)) {
						pendingInfoItem = infoItem;
						ShoutcastInfoListener streamListener = new ShoutcastInfoListener() {
							@Override
							public void shoutcastInfoUpdated(ShoutcastInfo info) {
								showTrackInfo(infoItem, info);
							}

							@Override
							public void shoutcastInfoFailed(String url, int code) {
								// Failure codes -1 or -3 record the URL in lastBadHtml, so the
								// next request for that stream skips the fetch.
								if ((code == -1) || (code == -3)) {
									lastBadHtml = url;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(streamListener);
						infoTask = task;
						task.execute(infoItem.url);
						return;
					}
					showTrackInfo(infoItem, ShoutcastInfo.empty());
					return;
				}

				// Not streaming; read the info from the asset or file
				pendingInfoItem = infoItem;
				TrackInfoListener fileListener = new TrackInfoListener() {
					@Override
					public void trackInfoUpdated(String[] info) {
						// Artist, album and year come from the track's tags; the title and
						// description stay the item's own.
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
						fillTrackInfo(infoItem, ShoutcastInfo.empty());
						if (info != null) {
							trackInfoArtist = info[1];
							trackInfoAlbum = info[2];
							trackInfoYear = info[3];
						}
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(SHOUTCAST_INFO_DIALOG);
					}
				};
				if (infoItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(fileListener);
					infoTask = task;
					try {
						String track = infoItem.url;
						String folder = (playlist != null) ? playlist.audioFolder : null;
						// A folder of "music" and a track of "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the track name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + track : track;
						AssetFileDescriptor afd = getAssets().openFd(path);
						task.execute(afd);
						return;
					} catch (IOException ex) {
						// If the asset cannot be opened, the dialog still appears, with the item's
						// own title and description, through the handler.
						ex.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									fillTrackInfo(infoItem, ShoutcastInfo.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOUTCAST_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(fileListener);
				infoTask = task;
				task.execute(infoItem.url);
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * False for null, and for the URL that last failed with code -1 or -3.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and the file exists at the
	 * cache path the service gives.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Fill the track-info dialog fields from the item and its stream metadata.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Stream metadata is used only when info is not the ShoutcastInfo.empty() instance,
		// compared by identity. With metadata and a song title, the title becomes the item title,
		// a blank line, then the song title.
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a fetch listener; the dialog work is posted to the handler so it runs on
	 * the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		infoTask = null;
		pendingInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOUTCAST_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Make the service's playlist match the newly loaded one, keeping the current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.flush();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// The service's current index is kept if its item still matches the track the
					// service holds. For example, index 2 on a matching item becomes index 2 in
					// the new list. Otherwise the track is looked up in the new list, first by
					// item and then by URL.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied into the new list before the hand-off, so
				// rows show it at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reconciles cache entries with playback and connectivity in the background. `activity` must
	 * be set before execute, since doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		
		Audio486291 activity;

		@Override
		protected void onPostExecute(Object data) {
			// The Boolean result says whether any cache entry changed; if so, the rows are redrawn
			// on the UI thread unless the task was cancelled.
			Boolean reload = (Boolean) data;
			if (!isCancelled() && reload && activity.playlistView != null) {
				// Update display from changes in cache
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean reload = false;
			if (playlist != null && activity.cacheService != null) {

				// Wi-Fi and data state are sampled once per run and used for every row.
				boolean wifiAvailable = ConnectivityChecker.isWifi();
				boolean dataAvailable = ConnectivityChecker.isOnline();

				if (activity.audioService != null) {
					boolean serviceIsCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// track, so no row counts as current.
					AudioItem currentItem = serviceIsCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// For each item, sync the cache state with the playback state
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i); 
						if (item == null)
							continue;
						String itemUri = item.url;
						
						boolean thisIsCurrentItem = item.isSameTrack(currentItem);
						
						if (activity.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							// A pinned entry stays pinned only on Wi-Fi with its file present. A
							// downloaded, unpinned entry becomes pinned under those conditions,
							// and otherwise falls back to NONE.
							if (cacheItem.pinned) {
								if (!(wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemUri, false);
									reload = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
								reload = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading when data is available. Entries
							// marked playing or streaming that are not the service's current track
							// become STOPPED.
							if (dataAvailable && cacheState == CacheItem.CacheState.QUEUED) {
								// Start downloading this one  
								if (item.isCacheable() && !item.source.isLive()) {
									activity.cacheService.downloadFile(item.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
								(!serviceIsCurrentList || !thisIsCurrentItem)) {
								activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
								reload = true;
							}
						}

						// The current row takes STREAMING, PLAYING or PAUSED from the service. A
						// stopped service leaves the row's state unchanged.
						if (serviceIsCurrentList && thisIsCurrentItem) {
							// Reflect the playback state of the current item
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							else if (activity.audioService.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;
							else
								continue;
							activity.cacheService.setItemStatus(itemUri, cacheState);
							reload = true;
						}
					}
				}
				else {
					// No service connected; just sync the cache to the playlist  
					int trackCount = activity.playlist.size();
					// Without a playback service only the pinned and downloaded checks above run.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i); 
						if (item == null)
							continue;
						String itemUri = item.url;
						
						if (activity.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUri);
							if (cacheItem.pinned) {
								if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.cacheService.setItemFlag(itemUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (wifiAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUri, true);
								} else {
									activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
								}
							}
							reload = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return reload;
		}
	}

	/**
	 * Binds the playback service once per start; bindRequested blocks a second bind while the
	 * first connection is pending. It then registers the receivers and refreshes the controls.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev722938.app833312.Audio486291.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {

		super.onStop();

		// An expandable list is saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Audio486291_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the playback service, but don't stop it
		if (serviceBound || bindRequested) {
			// It also unbinds when the bind was only requested, since that binding is registered
			// even before the connection arrives.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clean up references for GC
		trackTitleView = null;
		seekBar = null;

		// Make sure that any animation is stopped
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the text color goes to
	 * applyToolbarColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * For expandable playlists only: a stored EXPANDED status triggers a fresh expansion, SAVED
	 * triggers a load with the one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio486291_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Example: the title "Song" with album "A", artist "B" and no year gives "Song (A, B)"; a
	 * stream then appends a space and its URL. With no title the URL is used, and a non-empty
	 * result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem playbackItem) {
		String nowPlaying = "";
		if (playbackItem != null) {
			String title = playbackItem.title;
			if (title != null && title.length() > 0) {
				String album = playbackItem.album;
				String artist = playbackItem.artist;
				String year = playbackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Append the URI for items that share it
				nowPlaying = playbackItem.isStream()
						? (title.length() > 0 ? title + " " : title) + playbackItem.url : title;
			}
			else if (playbackItem.url != null && playbackItem.url.length() > 0) {
				nowPlaying = playbackItem.url;
			}
		}
		// The result is passed through listening_to unless nowPlaying is empty.
		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

}
