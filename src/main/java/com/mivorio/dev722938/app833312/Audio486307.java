/*
 * Runs an audio player screen that shows one playlist in a RecyclerView, with transport controls,
 * a seek bar and shuffle and repeat indicators. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio486307_PlaylistManager. That manager leaves its
 * result in a static current playlist and announces it with a local broadcast that
 * PlaylistManagerReceiver picks up. Playback runs in AudioService, which the activity binds in
 * onStart and unbinds in onStop; commands go to it as startService intents, and its state comes
 * back through AudioServiceReceiver. Shuffle and repeat modes are kept in SharedPreferences and
 * take priority over the playlist's own values. A per-track context menu sets ringtones through a
 * write-settings and storage permission chain, downloads or deletes cached copies, and opens a
 * track info dialog that background tasks fill in.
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
 * The activity is its own click listener for the transport buttons and the track list's listener
 * for taps and context menus, so every control event arrives at a method of this class.
 */
public class Audio486307
        extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * -1 marks the value as not yet resolved: onCreate replaces it with AppInfo.getAppNameRes, and
     * the share code later passes it to AppInfo.getAppName to build the fallback "listening to"
     * text.
     */
    int themeColor = -1;
    private static boolean autoStart = true;
    private int swatchColor;

    /**
     * The trackInfo fields hold the contents of the track info dialog (dialog id 2). They are
     * filled by showTrackInfo or by the file and asset info listener, written to the bundle in
     * onSaveInstanceState and read back in onCreate, so an open dialog shows the same data after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to start the request, and it is cleared when a result arrives or the dialog is
     * cancelled. A non-null value restored in onCreate also counts as the info dialog showing.
     */
    AudioItem pendingTrackItem;

    String trackInfoDescription;
    /**
     * Background task that fetches the track info. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, so a late result is not delivered to a dialog that has gone.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether to overwrite the title, and it is saved across recreation as "StatusText".
     */
    private String statusText;

    /**
     * Set when a stream info request fails with code -1 or -3. isNewUrl then reports that URL as
     * not new, so asking for info on the same stream again shows the empty info at once instead of
     * requesting it again.
     */
    volatile String lastTrackInfoUrl;

    /**
     * Set by serviceConnection when the bind completes. It is not cleared in onStop or on
     * disconnect, only in onDestroy, so methods guard every use with a null check.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only when null, then unregistered
     * and nulled in onStop, so each start and stop pair has exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager. It decides whether onStop saves the playlist, whether onRestart reloads it and
     * whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service exist. Each
     * consumer resets it after one use. onCreate always starts it as false.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when a configuration change retains the instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a refresh spinner that was asked for before the refresh menu item
     * existed; onCreateOptionsMenu starts it once the item is found. refreshNeeded decides whether
     * that item stays in the menu at all.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * True while the info dialog should be visible. It is cleared by both the OK button and
     * cancel, and it is saved so a recreated activity reopens with the same state.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset, so it must be the view the current dialog actually uses.
     */
    private View trackInfoView;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver, so code should
     * not keep an older reference to it.
     */
    private Playlist playlist;
    private AudioCacheController infoRequest;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission. -1
     * in either means nothing is pending. Every outcome of the permission dialogs and results
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls, and then again
     * whenever the toolbar swatch is ready. The indicator updates always use whatever value is
     * current.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * onStart binds only when neither flag is set, and onStop unbinds when either is set, so a
     * bind still in flight is also released on stop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Playlist file name passed to the playlist manager for load, save and expand. The two cache
     * file names are used by cacheConnection: it selects the current cache file and merges the
     * previous one into it.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio486307_playlist.json";
    private static final String PREVIOUS_AUDIO_CACHE_FILE_NAME = "Audio486307_cache.dat";
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Feature switches for the context menu. Each one decides both whether its entry is added in
     * onCreateTrackMenu and whether the selection is acted on in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink. It flips on every tick, so the current time alternates between visible
     * and hidden.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity.
     * Dialog changes that result from background callbacks are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the elapsed time blink while paused. Starting from blinkVisible false, the first tick
     * hides the view and sets the flag to true, and the next tick shows it again. stopBlinking
     * halts it and forces the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded in onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none.
     * refreshPlaylistView or onServiceConnected consumes it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True when the shared checker finds the "material" parent reachable from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up controls, the list and the playlist source. It also restores dialog and refresh
     * state from the bundle, so a recreated activity resumes an open info dialog or a spinner that
     * was running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486307_activity_title);

        // Inflate the music controls into their stub
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the music controls first lets the findViewById lookups below reach any buttons
        // the inflated layout holds. If the stub is absent, those lookups return null and are
        // skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id. onToolbarSwatchReady
            // finds it under R.id.music_controls.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up control click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Find the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once: a value other than -1 is kept.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameRes(this);
        }

        // showingTI is local and also becomes true when a track info fetch was pending. That makes
        // the expandable branch below load with a max age of 0 while a dialog is being restored.
        boolean showingTI = false;
        if (savedInstanceState != null) {
            showingTI = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTI;
            lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTI = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only when there is no saved state, so a recreated activity does not auto-play the
        // launch track a second time.
        Intent launchIntent = getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;

        // The playlist manager isn't loading: either load the expandable playlist from file
        // or build the playlist from the static track arrays.
        if (!Audio486307_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486307_track_types, R.array.Audio486307_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 0 while track info is being restored, otherwise 24 × 60 × 60 × 1000 =
                // 86,400,000 ms (one day). It is sent as the manager's MAX_AGE_MILLISECS extra.
                loadPlaylist(showingTI || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // The key, source, modes and playlist id set here match the ones expandPlaylist
                // uses, so both ways of building the playlist describe the same list. Shuffle and
                // repeat come from the saved preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio486307/playlist_14";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio486307_track_files,
                        R.array.Audio486307_track_titles, R.array.Audio486307_track_descriptions,
                        R.array.Audio486307_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running: on a fresh start only the flags are recomputed and the
            // receiver delivers the playlist. If the manager is expanding, the refresh spinner is
            // shown (or deferred until the menu exists).
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486307_track_types, R.array.Audio486307_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio486307_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Find the ad control and request an ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdPosition.CONTENT);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme. The swatch
        // callback can apply a real color later.
        applyThemeColors(-1);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.AdPosition.CONTENT);
    }

    /**
     * The share item is always shown as an action when enabled, and removed otherwise. The refresh
     * item is kept only when refreshNeeded is set. If a refresh was requested before the menu
     * existed, its spinner starts here now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true only for items handled here; anything left unhandled, including the shuffle
     * cases, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String currentTrack = "";
                // Share text comes from the service when it holds a track: "listening to" plus the
                // title unless the title is empty or the no_track text, then the URL for a stream.
                // A stream with no title shares its URL alone, without the listening_to wrapper.
                if (audioService != null && audioService.hasTrack()) {
                    String npText = audioService.getTrackTitle();
                    if (npText != null && npText.length() > 0 && !npText.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, npText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isStream()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += item1.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop goes to the service as an intent with its stop action, and is marked handled
            // even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so that refreshPlaylistView, which
                // calls restoreListPosition, can scroll back to it when the expanded playlist
                // arrives.
                saveListPosition();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu item that matches the current modes, which getShuffleMode and
     * getRepeatMode take from preferences first. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS maps to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the track index as their item id and the action as their group id, which
     * is how onCreateTrackMenu adds them. An item id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The three sound groups share one flow: with write-settings access the storage
            // permission step runs next, otherwise the user is first sent to the system
            // write-settings screen and the action resumes in onActivityResult.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String currentTrack = "";
                    if (playlist != null) {
                        AudioItem shareTrack = playlist.getItem(index);
                        if (shareTrack != null) {
                            currentTrack = describeTrack(shareTrack);
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(index);
                    if (trackInfoItem != null) {
                        pendingTrackItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                boolean isAdded = false;
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.source.isLive()) {
                        // Two separate RequestCodes.next() values keep the play PendingIntent and
                        // the load PendingIntent distinct, since PendingIntents with the same
                        // component and request code would match each other.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = queueItem.title;
                        Intent completedIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY",
                                null, this, AudioService.class);
                        completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
                        completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486307_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                        }
                        Intent spLoadIntent = Audio486307_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILE_NAME);
                        completedIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), spLoadIntent, 0));
                        PendingIntent plIntent = PendingIntent.getService(this, playRequestCode,
                                completedIntent, 0);
                        if (plIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // same work is sent as a DOWNLOAD intent with AUTOPLAY set and the
                            // play PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(queueItem.url, false, true, plIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", queueItem.url);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", plIntent);
                                startService(cacheIntent);
                            }
                            isAdded = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (isAdded) {
                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", queueItem.url);
                            i.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else {
                            cacheService.downloadFile(queueItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null) {
                        cacheService.cancelDownload(queueItem.url);
                    }
                }
                break;
            // Both play groups start the chosen track through playTrack.
            case 14:
            case 15:
                // Play
                playTrack(index);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentTrack(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentTrack(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case 18:
                // Reset position
                boolean refreshTrack = false;
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentTrack(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(index), 0);
                            }
                            refreshTrack = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(index), 0);
                            refreshTrack = true;
                        }
                        if (refreshTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(index);
                    if (queueItem != null) {
                        if (cacheService == null) {
                            Intent i = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", queueItem.url);
                            startService(i);
                        }
                        else {
                            cacheService.deleteItem(queueItem.url);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Remembers the sound type and track, then asks for confirmation. OK opens the system "modify
     * system settings" screen for this package with request code 50. Cancel or back clears the
     * pending pair so a later result does nothing.
     */
    private void requestWriteSettingsThenSet(int typeName, int index) {
        pendingRequestCode = typeName;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String dialogMessage = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogMessage, listener, cancelListener);
    }

    /**
     * For code 50 the result code is not used. Write access is checked again directly, and if it
     * is now granted the pending type and track go on to the storage permission step. Otherwise
     * the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int typeName, int resultCode, Intent data) {
        if (typeName == 50) {
            // If the permission attempt succeeded, attempt Android setting operation
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(typeName, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types, because setSoundWithPermission uses the type as
     * the request code. Each maps to its RingtoneManager type when granted. The pending pair is
     * cleared after any result, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The info dialog's scroll offset is read from the live view only while it is showing.
     * Otherwise "TrackInfoScrollY" is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, the manager's saved status decides what happens when returning
     * to the activity: EXPANDED runs a fresh expansion, SAVED reloads the file with a one-day max
     * age (86,400,000 ms), and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio486307_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with the START action and BIND_AUTO_CREATE, then registers the three
     * local receivers. serviceBinding is set before the bind so a second onStart before the
     * connection arrives does not bind twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process. The filter
        // covers the service's state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            // Add listener to monitor service state
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The connection usually arrives later. Until then audioService is null or still holds the
        // reference from an earlier bind, and the controls reflect whichever is the case.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The list scroll position, playback state and current index are saved here so
     * restoreListPosition can return to them.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels any cache sync
     * and releases the binding and receivers. The title view and seek bar are dropped so they are
     * looked up again, which also ends the progressUpdater loop because it stops when seekBar is
     * null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio486307_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Cancels the info task before the activity goes so its listener does not act on a destroyed
     * activity, and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service, then asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getBroadcastEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Mode control button clicks
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item is added with the track index as its id and the action as its group.
     * onContextItemSelected relies on both. The ringtone entry is offered only on devices with a
     * phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem menuItem = playlist.getItem(trackIndex);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Returns "audio_event", the lowercased type name plus a suffix.
     */
    private static String getBroadcastEventName() {
        String s = "Audio".toLowerCase();
        return  s + "_event";
    }

    /**
     * Dialog 2 is the track info view. Its OK button and cancel both clear showingTrackInfo so it
     * is not reopened after recreation. Dialog 3 is an indeterminate progress dialog shown while
     * the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so the
                // next showDialog(3) builds a fresh one. The body runs only while a task is still
                // referenced.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the pending track info request
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Clear pending track info item information
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields each time it is shown. An empty title shows the
        // track_has_no_title text, and each optional section hides its heading, divider and text
        // when its value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String t = trackInfoTitle;
                    if (t == null || t.length() == 0) {
                        t = getString(R.string.track_has_no_title);
                    }
                    tv.setText(t);
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position once laid out
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out. Scrolling
                            // before layout would have no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Launch the request if there is a track info item pending
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (isNewUrl(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        // Request the stream metadata
                        ShoutcastInfoListener tac =
                                new ShoutcastInfoListener() {
                                    @Override
                                    public final void shoutcastInfoUpdated(ShoutcastInfo info) {
                                        showTrackInfo(trackItem, info);
                                    }

                                    // Codes -1 and -3 record the URL as the last one tried, so
                                    // isNewUrl stops repeat requests for it. Other failure codes
                                    // leave the dialog for the user to cancel.
                                    @Override
                                    public final void shoutcastInfoFailed(String url, int code) {
                                        if ((code == -1) || (code == -3)) {
                                            lastTrackInfoUrl = url;
                                        }
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(tac);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.url});
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoListener tirc = new TrackInfoListener() {
                        @Override
                        public final void trackInfoUpdated(final String[] info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The info array is read by position: 0 title, 1 artist, 2
                                        // album, 3 year. An empty or missing title falls back to
                                        // the playlist title, and a null array leaves the other
                                        // fields empty.
                                        trackInfoTitle = info != null && info[0] != null && info[0].length() > 0
                                                ? info[0] : trackItem.title;
                                        trackInfoArtist = info != null ? info[1] : "";
                                        trackInfoAlbum = info != null ? info[2] : "";
                                        trackInfoYear = info != null ? info[3] : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tirc);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Assets are opened relative to the playlist's audio folder. Folder
                            // "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty folder
                            // uses the url as is.
                            String assetName = trackItem.url;
                            String folder = (playlist != null) ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Show dialog with missing info
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileInfoTask fileInfoTask = new FileInfoTask(tirc);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Puts an empty playlist with the same key, modes and id as the one built in onCreate into the
     * manager as its current playlist. It then sends EXPAND with the four resource array ids and
     * the file name, asking it to save afterwards. The result arrives as PLAYLIST_EXPANDED; the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486307_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio486307/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio486307_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486307_track_files);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486307_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486307_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486307_track_types);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Redraws the seek bar and elapsed time once a second, rescheduling itself only while the
     * service is playing. A position of -1 shows "0:00". The loop ends once playback stops or
     * onStop clears seekBar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The adapter is created on the first call and given the new playlist on later calls, and the
     * saved scroll position is restored. A pending auto-play runs only if the service is stopped,
     * or paused on a different playlist, so it never interrupts what is already playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio486307);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            }
            else if (playFirstOnLoad) {
                boolean playlistsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !playlistsEqual)) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist gets the
     * mode too, but is reshuffled only when there is no local playlist or the two share no tracks.
     * The mode name is stored under "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // First, set the mode for the current playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Next, use the same mode on the current playing playlist
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the audio playlist only if it is ordered differently
                boolean playlistChanged = playlist == null;
                if (!playlistChanged) {
                    playlistChanged = !audioPlaylist.sharesTracks(playlist);
                }
                if (playlistChanged) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Now save the shuffleMode
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. It is null only when getPrefs returns null, and only then is the
     * mode taken from the playlist, the service or SEQUENTIAL, in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            // A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException if a stored
            // name matches no constant.
            String name = audioPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE tints the button with the primary color and anything else with the secondary.
     * SEQUENTIAL also resets the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    ? primaryColor
                    : secondaryColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service and the local playlist, then to the indicator, and is stored
     * under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Now save the repeatMode
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * As with shuffle, the preference (defaulting to OFF) wins, and the playlist, the service and
     * OFF are used only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            String name = audioPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * OFF, and any unmatched mode, uses the plain repeat icon in the secondary color; ALL_TRACKS
     * uses that icon in the primary color; ONE_TRACK switches to the repeat-one icon. The final
     * tint applies the chosen color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                default:
                    color = secondaryColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = primaryColor;
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int a = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(a);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This file holds the shuffle and repeat modes; the list position uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", 0);
    }

    /**
     * The manager's current playlist is set before the intent is sent because the SAVE intent
     * carries only the file name, not the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.SAVE", null,
                this, Audio486307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio486307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.action.LOAD", null,
                this, Audio486307_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example on an empty list, is stored as 0 so restoring scrolls
            // to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != RecyclerView.NO_POSITION ? index : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The view is looked up lazily and kept. Callers null titleView to force a fresh lookup after
     * the layout changes.
     */
    private void setTrackTitle(String titleText) {
        // Remember the status text
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor, then checks that the adapter has an item at that index and returns
     * quietly if not. The service gets this playlist before the play intent so the index refers to
     * the right list. Without a live binding, the play intent is also used to bind and the
     * connection refreshes the UI; otherwise the UI is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = trackListAdapter != null ? (AudioItem) trackListAdapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // Set the new playlist first
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the share text: the title, then a parenthesis with whichever of artist, album and
     * year are present, then the URL if hasSharableUrl. For example, title "Song", artist "Band"
     * and year "1999" give "Song (Band, 1999)". With no title, the URL alone is used. The result
     * is wrapped in listening_to, and is empty when the text is.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, the parenthesis starts with the album: title "Song", album "LP"
                // and year "1999" give "Song (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                else {
                    result = title;
                }
                if (item.isStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }
        result = (result.length() > 0) ? getString(R.string.listening_to, result) : "";
        return result;
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. When the service holds this
     * playlist, the bar's max is the track duration and its progress, times and title follow the
     * service. Otherwise the controls reset to 0:00 with the no_track title and the list is
     * redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean isNowPlaying = audioService.hasTrack();
                if (isNowPlaying) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title view is cached
                    // or the text is missing or no_track, so an error message shown in the title
                    // survives a refresh.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    positionText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only when the service holds
                                // this playlist. Progress changes set by the code are ignored so
                                // they do not trigger a seek.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        String timeText = TimeFormatter.format(progress);
                                        setCurrentTimeText(timeText);
                                    }
                                }
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blinker is stopped only once the time view has been looked up, and the view is left
     * visible so a pause that ends mid-blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service also holds this
     * playlist, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylistPlaying()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A null URL is never new.
     */
    private boolean isNewUrl(String newUrl) {
        boolean newUrlMatch = newUrl != null && !newUrl.equals(lastTrackInfoUrl);
        return newUrlMatch;
    }

    /**
     * Asks the cache service for the full path of a cached file name and checks that it exists on
     * disk. False when the service is unbound or the name is empty.
     */
    private boolean cachedFileExists(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getCachePath(filePath)).exists();
    }

    /**
     * -1 means take the primary color from the toolbar theme. If that theme does not resolve,
     * primaryColor keeps its previous value. The secondary color is the toolbar theme's accent,
     * falling back to the primary. Transport buttons, title and times get the primary color; the
     * shuffle and repeat indicators get the secondary.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), primaryColor);
        }
        // Set the primary color on image and text views
        // Starting with the play and pause button
        ImageView playButton;
        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        playButton = (ImageView) findViewById(R.id.pause);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the color on the track title
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        // Set the color on the time text views
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        // Apply the primary color to prev and next, the secondary to the mode indicators
        ImageView iv = null;
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = null;
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background alone. The text color is always
     * re-applied, and -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int parentBackground, int textColor) {
        if (parentBackground != -1) {
            swatchColor = parentBackground;
            LinearLayout primaryLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (primaryLayout != null) {
                primaryLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. Callers have already made playlist
     * the same object as newPlaylist, so the equality test compares the service's list with the
     * new one. If the contents differ but the ids match, the current index is carried across.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.flush();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // If the service holds a playlist with a different identity, nothing is handed
                    // over, so another list keeps playing undisturbed.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Start from the service's current index, falling back to the playing item
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    if (audioIndex == -1
                            || !AudioItem.tracksMatch(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            audioIndex = newPlaylist.indexOf(currentTrack);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        }
                        else {
                            audioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * On connect the UI is refreshed first, and the time blinks if this playlist is paused. An
     * empty service then receives this playlist, while a service already holding the same playlist
     * has its instance adopted, so the list and the service share one object. Any pending
     * auto-play runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Now check for a current playlist and set the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(Audio486307.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }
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
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps the old reference until onDestroy, so later
        // calls still check it for null only.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Every broadcast is ignored unless the service holds this playlist, so state from another
     * playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                String mode = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(mode);
                switch (state) {
                    // Stopped resets the bar and time, shows play and stops blinking. A real title
                    // is replaced by an empty one, but no_track is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getTrackTitle();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time. Every state change ends by
                    // redrawing the list so row indicators follow the service.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }
            }
            else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                if (npText == null || npText.length() == 0) {
                    // Show no track
                    npText = getString(R.string.no_track);
                }
                else {
                    // Clear the text once playback has stopped
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                npText = "";
                            }
                        }
                    }
                }
                setTrackTitle(npText);
            }
            else if ("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line, where later state or text broadcasts replace
                // them.
                String error = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app833312.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are taken from the
     * manager's static current playlist, given the UI's shuffle and repeat modes, synced with the
     * service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service unless it is playing a different playlist
                boolean needsSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsSync = false;
                }
                // Restore shuffle and repeat modes from the UI into the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceRestored = Audio486307_PlaylistManager.getCurrentPlaylist();
                if (serviceRestored != null) {
                    playlist = serviceRestored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Now save the automatic playlist
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(Audio486307.this.playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service unless it is playing a different playlist
                boolean needsSync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needsSync = false;
                }
                // Restore shuffle and repeat modes from the UI into the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceExpanded = Audio486307_PlaylistManager.getCurrentPlaylist();
                if (serviceExpanded != null) {
                    playlist = serviceExpanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(Audio486307.this.playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev722938.app833312.Audio486307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name; it holds the manager's
                // status, and only ERROR_EXPANDING stops the spinner. valueOf throws for a name
                // that matches no PlaylistStatus.
                String statusText = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. Without the item, the request is
     * remembered in progressPending and onCreateOptionsMenu starts it later.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            // Start it once the menu item exists
            progressPending = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * One Toast is reused, so rapid mode changes replace the text on screen instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the task and pending item at once, then builds the dialog on the main thread. For a
     * stream with real info, the song title goes under the station title after two line
     * separators: "Radio" and "Song" give "Radio", a blank line, then "Song". The listener, peak,
     * max and bitrate lines follow, starting with online when streamStatus is non-zero and offline
     * when it is zero.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo trackInfo) {

        trackInfoTask = null;
        pendingTrackItem = null;
        // Post the dialog creation back onto the message queue
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The empty sentinel is compared by identity, so only the
                    // ShoutcastInfo.empty() instance, or null, counts as no info and leaves just
                    // the station title.
                    if (trackInfo != null &&
                            trackInfo != ShoutcastInfo.empty()) {
                        String seperator = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        ShoutcastInfo sc = trackInfo;
                        String title = sc.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle += seperator + seperator + title;
                        }
                        int statusId = sc.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        String status = getString(statusId);
                        shoutcastInfo = status + seperator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                sc.currentListeners, sc.uniqueListeners) + seperator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                sc.peakListeners) + seperator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                sc.maxListeners) + seperator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                sc.bitrate);
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackItem.url);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String dialogMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog b2 = b.create();
        b2.show();
    }

    /**
     * Records the pending pair, then checks storage permission. With it, the type maps to a
     * RingtoneManager type and the pair is cleared. Without it, the permission is requested with
     * the sound type as the request code, after a confirmation dialog when the platform says an
     * explanation should be shown.
     */
    private void setSoundWithPermission(int typeName, int trackIndex) {
        pendingRequestCode = typeName;
        pendingTrackIndex = trackIndex;
        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionState = ContextCompat.checkSelfPermission(this, permissionName);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the type here, and
                                // onRequestPermissionsResult reads it back as the request code.
                                ActivityCompat.requestPermissions(Audio486307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String dialogMessage = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogMessage, listener, cancelListener);
            }
            else {
                // No explanation needed, request the permission.
                // The result arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeName);
            }
        }
        else {
            // Permission has already been granted
            // Set the sound of the indicated type for the indicated track
            switch (typeName) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * When no TelephonyManager is available, the device is assumed to have a phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            result = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Refuses with a toast when external storage is not mounted, the track cannot be found, the
     * source is live, or a ringtone is asked for on a device without a phone. Otherwise it sends
     * the item, the playlist folder and the RingtoneManager type to SetRingtoneService, which
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setSound(int trackIndex, int typeName) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            CharSequence toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(typeName));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem trackItem = playlist.isValidIndex(trackIndex) ?
                    playlist.getItem(trackIndex) : null;
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    CharSequence toastText = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(typeName));
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    return;
                }
                else {
                    // Check for phone when setting ringtone
                    boolean hasPhone = hasPhone();
                    if (!hasPhone && typeName == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent =
                    new Intent(Audio486307.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", typeName);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int typeName) {
        int id;
        switch (typeName) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeName));
        }
        String typeNameString = getString(id);
        return typeNameString;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reconciles the cache service's records for this playlist with the files on disk, the network
     * and current playback, off the main thread. activity must be assigned before execute. The
     * result reports whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio486307 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean queueWasChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // Cached copies count as usable only on Wi-Fi, and queued downloads are restarted
                // only when online.
                boolean canCache = ConnectivityChecker.isWifi();
                boolean canQueue = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    // Sync the cache states with the service's playback of this playlist
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    queueWasChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cache = activity.cacheService.getItem(key);
                                // A pinned item loses its pin unless a cached file exists and the
                                // device is on Wi-Fi. A downloaded, unpinned item becomes pinned
                                // when its file exists on Wi-Fi, and otherwise drops back to NONE.
                                if (cache.pinned) {
                                    if (!(canCache && activity.cachedFileExists(cache.fileName))) {
                                        activity.cacheService.setItemFlag(key, false);
                                        queueWasChanged = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.cachedFileExists(cache.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    queueWasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cache.state;
                                if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // Stop tracks that are no longer playing
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    queueWasChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other state the track is
                            // left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(key, newState);
                                queueWasChanged = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: only check the cached files
                    int size = activity.playlist.size();
                    queueWasChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cache = activity.cacheService.getItem(key);
                                if (cache.pinned) {
                                    if (canCache && activity.cachedFileExists(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                }
                                else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canCache && activity.cachedFileExists(cache.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                queueWasChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return queueWasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean queueWasChanged) {
            // Refresh the track list when any cache state changed
            if (!isCancelled() && queueWasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Once bound, the cache service switches to the current cache file and then merges in and
        // removes the previous one, so older entries carry over.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(AUDIO_CACHE_FILE_NAME);
            cacheService.mergeAndDelete(PREVIOUS_AUDIO_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoRequest = null;
        }
    };
}
