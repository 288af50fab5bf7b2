/*
 * Runs a music-player screen that lists a playlist, drives the bound AudioService and the
 * AudioCacheService through intents and direct calls, and mirrors their state in a seek bar, time
 * labels, play/pause buttons and shuffle/repeat indicators. The playlist is either built at once
 * from resource arrays or, when those arrays make it expandable, loaded or expanded by
 * Audio485015_PlaylistManager; that result comes back as a local broadcast and is picked up from
 * the manager's static current playlist. onStart binds the audio service and registers three local
 * receivers, and onStop saves, cancels, unbinds and unregisters them. Repeat and shuffle modes are
 * persisted in shared preferences, and the service's playlist is kept in step with this one.
 * Context-menu actions cover ringtone setup through a two-step permission flow, sharing, caching
 * and a track-info dialog whose content survives recreation via the saved instance state.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport and indicator buttons and as both adapter
 * callbacks, which is why refreshList passes this activity three times when it creates the
 * TrackListAdapter.
 */
public class Audio485015 extends MivorioActivity
    implements View.OnClickListener,
               TrackListAdapter.TrackClickListener,
               TrackListAdapter.TrackMenuListener {

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so only broadcasts sent inside this app's process through LocalBroadcastManager reach
     * them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated once by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog; it
     * stays null until that dialog has been created for the first time.
     */
    private View trackInfoView = null;
    /**
     * True from the moment the track-info dialog is requested until its OK button or cancel clears
     * it; onSaveInstanceState stores it so onCreate knows to reopen the dialog and to load the
     * playlist with no age limit.
     */
    boolean showingTrackInfo = false;

    /**
     * These fields carry the track-info dialog's content from showTrackInfo or the tag-reading
     * listener to onPrepareDialog, and round-trip through the saved instance state; an empty or
     * null value hides that row of the dialog.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog; reset to 0 each time new info is shown.
     */
    int trackInfoScrollY = 0;
    static private boolean sFirstLaunch = true;

    private boolean retainingInstance = false;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found; several
     * paths compare it with the no_track string before deciding whether to overwrite or blank the
     * title.
     */
    private String statusText;
    /**
     * The activity's playlist; null until built in onCreate or delivered by
     * PlaylistManagerReceiver, and it may be replaced by the service's own instance in
     * onServiceConnected, so comparisons use isSameAs rather than identity.
     */
    private Playlist playlist = null;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1; onCreate fills it from AppInfo.getAppNameRes, and the share paths only pass it
     * to AppInfo.getAppName, so it holds whatever that call returns.
     */
    int initialColor = -1;
    /**
     * Records a request to show the refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu expands the refresh action when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; each consumer clears
     * it. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Request code (1 to 3) and track index remembered while a permission dialog or the system
     * write-settings screen is open; -1 in both means nothing is pending. The "type" field holds
     * the track index, not a sound type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of onServiceConnected or refreshList runs with both a playlist and a
     * service first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheController currentDownload;

    /**
     * Preferences win: loadRepeatMode returns null only when no preferences object is returned,
     * and only then do the playlist, the service and finally OFF serve as fallbacks. Because the
     * stored value defaults to OFF, a first run reports OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Reads the enum name stored under REPEAT_MODE by setRepeatMode; an absent key yields OFF, and
     * a stored string that names no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPreferences2();
        return (prefs != null)
                              ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                              : null;
    }
    /**
     * Reads the enum name stored under PLAYLIST_MODE by setShuffleMode; an absent key yields
     * SEQUENTIAL, and valueOf throws on a name that matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPreferences2();
        return (prefs != null)
                              ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                              : null;
    }
    /**
     * Second step of the set-as-sound flow, reached once system-settings writing is allowed. The
     * request and index are stored first so the asynchronous branches can finish later: with
     * WRITE_EXTERNAL_STORAGE already granted, the sound is set at once and the pending state
     * cleared; otherwise the system prompt answers in onRequestPermissionsResult. Example: code 2
     * with index 5 and the permission granted calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
           == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 match REQUEST_RINGTONE_PERMISSION, REQUEST_NOTIFICATION_PERMISSION
            // and REQUEST_ALARM_PERMISSION and select the RingtoneManager type; any other code
            // sets nothing but still clears the pending state.
            switch(requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        } else {
            // When Android asks for an explanation first, the confirm dialog is shown; only OK
            // goes on to the system prompt, while Cancel or dismissing the dialog clears the
            // pending request so a later grant cannot act on a stale index.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                              int which) {
                                          switch(which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Uses the stored pending code rather than the
                                                  // method argument, since the listener runs after
                                                  // this method has returned; both hold the same value
                                                  // unless another request overwrote the field
                                                  // meanwhile.
                                                  ActivityCompat.requestPermissions(
                                                          Audio485015.this,
                                                          new String[] {
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                          },
                                                          pendingPermissionRequest);
                                                  break;
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionType = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingPermissionRequest = -1;
                                          pendingPermissionType = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
            }
        }
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist; a copy older than maxAge
     * milliseconds is not used. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio485015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME",
                        "Audio485015_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(intent);
    }
    /**
     * Named preferences file used only for the repeat and shuffle modes; the list position and
     * player state go to getPreferences instead, which Android keys by this activity's class name.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences(
                "com.mivorio.dev722938.app833312.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Looked up again on every updatePlayerControls call and set to null in onStop, which also
     * ends the progressUpdater loop at its next run.
     */
    private SeekBar seekBar;
    /**
     * Both colors are overwritten by applyThemeColors from onCreate and from onToolbarSwatchReady;
     * the indicators use activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindPending is
     * set when bindService is called. onStart skips binding when either is set, and onStop unbinds
     * when either is set, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the visible
     * toast rather than stacking a second one.
     */
    private Toast toast = null;
    /**
     * These flags gate the context-menu entries in onCreateTrackMenu and the matching actions in
     * onContextItemSelected; all start true and nothing in this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean cacheBound;
    private boolean titleVisibleToggle = false;
    private int toolbarColor;
    /**
     * The refresh item found in onCreateOptionsMenu when needRefreshAction is set, otherwise null;
     * showRefreshButton and hideRefreshButton expand and collapse its action view to show
     * progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from metadata callbacks run on the main thread where dialogs may be shown
     * and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the shared string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485015_activity_title);
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED; a read-only mount or
     * removed card counts as not mounted, and setAsSound then reports that no sound can be set.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Maps the three RingtoneManager types to the display names used in error toasts; any other
     * type throws IllegalArgumentException, and setAsSound only ever passes the three handled
     * ones.
     */
    private String getSoundTypeName(int soundType) {
        int messageId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(messageId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * A titleColor of -1 means no swatch color: the controls bar keeps its background. The accent
     * is passed on unchanged, and applyThemeColors treats -1 as a request to read the color from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int colorAccent) {
        if(titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Despite its name, each run toggles the visibility of the current-time label, giving a
     * blinking clock while playback is paused; the toggle only advances when the label exists.
     * stopTitleBlink stops it and forces the label visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(
                        (titleVisibleToggle ? View.VISIBLE : View.INVISIBLE));
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Remote items append a
     * space and the URL. Without a title the URL alone is used. The result is formatted through
     * listening_to, and is empty when the inner text is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                nowPlaying = item.title;
                // Album without artist gives "Song (Alb)" and year alone gives "Song (1999)"; the
                // parentheses are added only when at least one of the three fields is non-empty.
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if(hasArtist) {
                        nowPlaying += artist;
                        if(hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if(hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if(hasAlbum) {
                        nowPlaying += album;
                        if(hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if(hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Stream items always get their URL appended after a space, so a stream titled
                // "Radio" with no tags yields "Radio" followed by its URL.
                if(item.isStream()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                if(item.url != null && item.url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // Empty output is a signal to callers: the share paths replace it with listening_to
        // formatted around the app name.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Runs when the bind from onStart or playTrack completes. It refreshes the controls, starts
     * the blinking clock if this playlist is paused, seeds an empty service with the activity's
     * playlist or adopts the service's instance when both describe the same list, then starts any
     * requested track and refreshes the indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of the binder's reference and may be null; the steps below
            // test audioService before use, and updatePlayerControls falls back to the disabled
            // state when it is null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            if(audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if(state == AudioService.PlaybackState.Paused) {
                    if(titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Initialize the service's playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service's playlist is not set, initialize it from
                // the activity's playlist.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // If both refer to the same playlist, adopt the service's copy
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If a track was requested for auto-play, start it now
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if(refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
            // Done after the service is known, because getShuffleMode and getRepeatMode fall back
            // to the service when neither preferences nor a playlist provide a mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference, so callers still
            // see a non-null service after an unexpected disconnect.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * On connect, the cache service is pointed at the shared "audio_cache.dat" store and this
     * screen's own "Audio485015_cache.dat" store is merged into it; a disconnect also drops
     * currentDownload.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio485015_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            currentDownload = null;
        }
    };
    private AudioService audioService;
    /**
     * Polls the service once and reposts itself every 1000 ms only while playing, so the loop ends
     * by itself after a pause or stop and is restarted by updatePlayerControls. A position of -1
     * means no position and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * SEQUENTIAL resets the normal shuffle icon and uses inactiveColor; SHUFFLE keeps the current
     * drawable and uses activeColor; any other mode resets the icon in inactiveColor and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(view != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the activity's playlist and separately to the service's playlist,
     * persists it under PLAYLIST_MODE and shows the optional message. Shuffling happens only when
     * switching to SHUFFLE; returning to SEQUENTIAL just changes the flag on each list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled on its own only when sharesTracks reports it does not
            // share tracks with the activity's playlist, or when there is no activity playlist.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
               && ((playlist != null) ? !servicePlaylist.sharesTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPreferences2();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences synchronously on this thread, so the new mode is
                // on disk before the toast appears.
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain repeat icon in activeColor once the filter after the
     * switch is applied; any other mode falls back to the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this,
                    R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Pushes the mode to the service first, then the activity's playlist, the indicator and the
     * REPEAT_MODE preference. The options-menu callers pass a null message, so only the
     * indicator-button path shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPreferences2();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    /**
     * The same listener serves OK and Cancel and must tell them apart by the which argument; back
     * or outside-touch dismissal goes only to cancelListener. Both callers clear the pending
     * permission state on anything except BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                              .setPositiveButton(android.R.string.ok,
                                                 listener)
                                              .setNegativeButton(android.R.string.cancel,
                                                 listener)
                                              .setOnCancelListener(cancelListener)
                                              .create()
                                              .show();
    }
    /**
     * Pause is shown only when the service reports playing and it holds this playlist; in every
     * other case Play is shown. Example: the service playing another screen's playlist still
     * leaves Play visible here. Buttons are looked up lazily because onStop does not clear them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean confirmed = playing && isPlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(confirmed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(confirmed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * First step of the set-as-sound flow on devices where canWriteSettings is false. OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult checks
     * the setting again and resumes with the stored code and index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog,
                                      int which) {
                                  switch(which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          writeSettings.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                                          startActivityForResult(writeSettings,
                                                  REQUEST_WRITE_SETTINGS_PERMISSION);
                                          break;
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingPermissionType = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionRequest = -1;
                                  pendingPermissionType = -1;
                              }
                          });
    }
    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if((msg != null) && (msg.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(Audio485015.this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * A themeColor of -1 takes activeColor from the toolbar theme's primary color, keeping the
     * previous value when the theme attribute resolves to 0. inactiveColor starts equal to
     * activeColor and becomes the theme's accent, with activeColor passed as that call's fallback.
     * Transport controls and labels get activeColor; both indicators start in inactiveColor until
     * updateShuffleIndicator or updateRepeatIndicator recolors them.
     */
    private void applyThemeColors(int themeColor) {
        // Get the Toolbar Theme and initialize correct primary/secondary
        // colors
        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), activeColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView v2 = (TextView)findViewById(R.id.track_title);
        if(v2 != null) {
            v2.setTextColor(activeColor);
        }
        v2 = (TextView)findViewById(R.id.time_current);
        if(v2 != null) {
            v2.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if(view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v2 = (TextView)findViewById(R.id.time_total);
        if(v2 != null) {
            v2.setTextColor(activeColor);
        }
    }
    /**
     * Checks run in order: mounted storage, a playlist, a valid index and an item; then live
     * sources are refused for every type, and ringtones are refused on devices without phone
     * service. Only when all pass does SetRingtoneService receive the item, the playlist's audio
     * folder and the type; its outcome arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        if(isExternalStorageMounted()) {
            Playlist list = this.playlist;
            if(list != null) {
                AudioItem item = null;
                if(list.isValidIndex(trackIndex)) {
                    item = list.getItem(trackIndex);
                }
                if(item != null) {
                    if(item.source.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                               getSoundTypeName(
                                                       type));
                        Toast.makeText(Audio485015.this,
                                       msg,
                                       Toast.LENGTH_LONG).show();
                        return;
                    } else if((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio485015.this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(Audio485015.this,
                                                   SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM",
                                        item);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio485015.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio485015.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                                   getSoundTypeName(type));
            Toast.makeText(Audio485015.this,
                           msg,
                           Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Looks the view up lazily and ignores the call when the layout has no total-time label.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Selects the track in the activity's playlist, then reads the item through the adapter, so
     * nothing plays while the adapter or the service is missing even though the index has already
     * moved. The playlist is handed to the service before the play intent carrying TRACK_INDEX is
     * sent.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = ((adapter != null)
                                           ? (AudioItem)adapter.getItem(trackIndex)
                                           : null);
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audio485015.this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next updatePlayerControls treat the title as
            // unset and rewrite it from the service.
            trackTitleView = null;       // Force the title to be refreshed
            // When not yet bound, the play intent doubles as the bind intent and the method
            // returns; onServiceConnected then calls updatePlayerControls once the connection
            // exists.
            if(!serviceBound) {
                bindPending = true;
                bindService(intent,
                            audioServiceConnection,
                            BIND_AUTO_CREATE);
                return;
            }
            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup so the text survives even when the view is
     * missing and can be restored after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. A fresh playlist with the
     * same key and id as the non-expandable path, and with the current modes, is stored through
     * setCurrentPlaylist before the EXPAND intent is sent; the intent carries only resource ids,
     * the JSON file name and the save flag. The refresh progress stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio485015_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio485015/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio485015_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio485015_track_files);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio485015_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio485015_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio485015_track_types);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME",
                        "Audio485015_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Installs the adapter on first use or hands it the current playlist, restores the scroll
     * position, then consumes autoPlayTrack or refreshPending. Playback starts only when the
     * service is stopped, or paused on a different playlist; a session of this playlist that is
     * paused or playing is left alone. Example: autoPlayTrack 3 with the service paused on another
     * list plays track 3; with the service playing, nothing starts but autoPlayTrack still becomes
     * -1.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
        if(recyclerViewAdapter == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio485015));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null) {
            if(audioService != null) {
                // If a track was requested for auto-play, start it now
                if(autoPlayTrack >= 0) {
                    boolean confirmed = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || (audioService.isPaused() && !confirmed)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if(refreshPending) {
                        boolean confirmed = playlist.isSameAs(audioService.getPlaylist());
                        if(audioService.isStopped() || (audioService.isPaused() && !confirmed)) {
                            playTrack(0);
                        }
                    } else {
                        // Nothing was requested, so refreshPending is already false and there is
                        // nothing to reset.
                        return;
                    }
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition; without a stored value the
     * list starts at row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's playback state name and current
     * index; nothing is saved while layoutManager is null.
     */
    private void saveListPosition() {
        int index;
        if(layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as with an empty list or a row taller than
            // the screen, and is stored as 0.
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(null != editor) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means the service holds this same playlist, whatever its actual state; every
     * service-driven UI update in this class is gated on it.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Runtime write-settings approval exists from Android M onward; older versions always report
     * true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved to a full path by the
     * cache service and the file is tested for existence on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return (audioCacheService != null)
               && (filePath != null)
               && (filePath.length() > 0)
               && (new File(audioCacheService.getCachePath(filePath))).exists();
    }

    /**
     * Ignores every broadcast while the service holds a different playlist, so another screen's
     * playback never changes these controls. STATE_CHANGED carries the state name and is matched
     * by valueOf; after any state change the rows are redrawn so their per-track state updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context arg0, Intent intent) {
            String s = intent.getAction();
            if(!isPlayingPlaylist()) {
                return;
            }
            if("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blinking clock instead of changing the title, so the last
                    // position stays readable.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Preparing shows the pause button at once and resets the clock, so the
                    // controls look active while the track loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On Stopped the title is blanked unless it already reads no_track, which
                        // is kept as is.
                        if(statusText != null) {
                            if(!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(s)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // An empty now-playing text becomes no_track; a non-empty text that arrives
                    // while the service is stopped is blanked, unless the title already reads
                    // no_track, in which case the text is shown.
                    if("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                        String nowPlaying = intent.getStringExtra(
                                "com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                        if((nowPlaying == null) || (nowPlaying.length() == 0)) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if(audioService != null) {
                                AudioService.PlaybackState state = audioService.getState();
                                if(state == AudioService.PlaybackState.Stopped) {
                                    if(statusText != null) {
                                        if(!statusText.equals(getString(R.string.no_track))) {
                                            nowPlaying = "";
                                        }
                                    }
                                }
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        if("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(s)) {
                        } else {
                            // Error messages reuse the title line; a broadcast without a message
                            // changes nothing.
                            if("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(s)) {
                                String msg = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                                if(msg != null) {
                                    setTrackTitle(msg);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none, which removes the ringtone menu entry and blocks the ringtone action.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Forces the clock visible after stopping, since the blinker may have left it invisible;
     * without a clock view the blinker is left running.
     */
    private void stopTitleBlink() {
        if(titleBlinker != null) {
            if(currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative rows are ignored; RecyclerView reports -1 (NO_POSITION) for a row no longer bound
     * to data.
     */
    @Override
    public void onTrackSelected(int row) {
        if(row >= 0) {
            playTrack(row);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app833312.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and with what the service is
     * playing; it returns whether any entry changed so onPostExecute can redraw the list. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * immediately.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio485015 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if((playlist != null) && (activity.audioCacheService != null)) {
                // Pinning requires Wi-Fi and queued downloads require being online; both are
                // sampled once per run.
                final boolean canPinFiles = ConnectivityChecker.isWifi();
                final boolean canDownload = ConnectivityChecker.isOnline();
                if(activity.audioService != null) {
                    // When the service plays another list, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean matchCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (matchCurrent
                                                              ? activity.audioService.getCurrentItem()
                                                              : AudioItem.empty());
                    int itemCount = activity.playlist.size();
                    for(int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            boolean matchCurrentItem = item.isSameTrack(currentAudioItem);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry is unpinned when its file is missing or the
                                // device is not on Wi-Fi. Example: on mobile data canPinFiles is
                                // false, so every pinned entry is unpinned even if its file
                                // exists.
                                if(cacheItem.pinned) {
                                    boolean fileExists = canPinFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if(!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when on Wi-Fi with
                                    // its file present, and otherwise reset to NONE.
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheable = canPinFiles && activity.isCachedFileAvailable(cacheItem.fileName);
                                        if(cacheable) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded only when online and the item is
                                // cacheable and not a live source; otherwise a leftover PLAYING or
                                // STREAMING mark on any item that is not the service's current
                                // track becomes STOPPED.
                                if(canDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else {
                                    if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if(!matchCurrent || !matchCurrentItem) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state its entry is
                            // left untouched by continue.
                            if(matchCurrent && matchCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(activity.audioService.isPaused()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;
                                    }
                                }
                                cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no play state to mirror, so only the pin and
                    // downloaded-file checks run; continue skips entries that need no change.
                    int itemCount = activity.playlist.size();
                    for(int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.url;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.pinned) {
                                    if(canPinFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(canPinFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if(activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task, as after onStop, does not touch the list.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if(!isCancelled()) {
                if(changed.booleanValue()) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null is never new; any other URL is new unless it equals lastUrl. Example: after a failure
     * recorded lastUrl for a live URL, asking again for that URL skips the metadata request and
     * shows title and description only.
     */
    private boolean isNewUrl(String url) {
        boolean result = (url == null) ? false : !url.equals(lastUrl);
        return result;
    }

    /**
     * Clears the running fetch state, then builds and shows the dialog on the handler, since the
     * stream-info listener may call this off the main thread. ShoutcastInfo.empty() means title
     * only; real info yields the title, two line breaks and the stream's song title, plus status,
     * listener, peak, maximum and bitrate lines. Artist, album and year are always blank on this
     * path.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new java.lang.Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it again next time.
                    removeDialog(DIALOG_GETTING_FILE_INFO);

                    String shoutcastInfo;
                    String eol = System.getProperty("line.separator");
                    String trackTitle = "";
                    if(info != null) {
                        // Compared by reference with ShoutcastInfo.empty(), the value passed when
                        // no metadata request was made.
                        if(info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcastInfo = "";
                        } else {
                            String streamName = info.getSongTitle();
                            if(streamName.length() > 0) {
                                trackTitle = item.title + eol + eol + streamName;
                            } else {
                                trackTitle = item.title;
                            }
                            trackInfoTitle = trackTitle;
                            // Any non-zero streamStatus reads as online.
                            shoutcastInfo = getString((info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                            + eol;
                            shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                             + eol;
                            shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                             + eol;
                            shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners)
                                             + eol;
                            shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                        }
                    } else {
                        trackTitle = item.title;
                        trackInfoTitle = trackTitle;
                        shoutcastInfo = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; they are separate from the
     * permission request codes below.
     */
    private static final int DIALOG_GETTING_FILE_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The item whose info is being fetched; onContextItemSelected sets it before showDialog, and
     * it is saved as a parcelable so onCreate can restart the fetch after recreation. Setting it
     * to null marks the fetch as finished or cancelled.
     */
    private AudioItem pendingItem = null;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel and in onDestroy.
     */
    private TrackInfoTask metadataTask = null;
    /**
     * Last live URL whose metadata request failed with code -1 or -3; written by
     * shoutcastInfoFailed, read by isNewUrl, and saved across recreation under the LastBad7Html
     * key.
     */
    volatile private String lastUrl = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before sending SAVE, so
     * the manager writes the activity's list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio485015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME",
                        "Audio485015_playlist.json");
        Audio485015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service onto a freshly loaded or expanded playlist without losing its place. If
     * the service's list differs and does not describe the same playlist, the service is left
     * alone. Otherwise the playing track is located in the new list by its saved index, or by item
     * and then by URL. Example: the service is on URL U at index 4 and U sits at index 6 after
     * expansion, so the new list's current index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.flush();
                // At both call sites the playlist field has already been set to newPlaylist, so
                // this asks whether the service's list equals the new one; an equal list skips the
                // track search and only copies state and hands over.
                if(!audioServicePlaylist.isEqualTo((Object) playlist)) {
                    if(!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    if((currentTrack == -1) || !AudioItem.tracksMatch(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied so the adapter shows the right row state
                // before the new list is handed to the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Handles the manager's replies. Loaded or expanded playlists replace the activity's list,
     * take the persisted repeat and shuffle modes, are synced to the service and redrawn; a loaded
     * list is also saved back. NOT_LOADED starts an expansion, and only an ERROR_EXPANDING status
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // list; a service with no playlist also counts, and either way the new list is
                // handed to the service below.
                boolean isPlayingPlaylist = (audioService != null)
                                            && ((audioService.getPlaylist() == null)
                                                || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the replacement, so the loaded list's own
                // modes are overwritten by the persisted ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio485015_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if(isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerControls();
                    if((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if(state == AudioService.PlaybackState.Paused) {
                            if(titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else {
                if("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isPlayingPlaylist = (audioService != null)
                                                && ((audioService.getPlaylist() == null)
                                                    || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio485015_PlaylistManager.getCurrentPlaylist();
                    if(loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if(isPlayingPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                        }
                    }
                    hideRefreshButton();
                } else {
                    if("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String status = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                            if(status != null) {
                                // valueOf throws when the status string names no PlaylistStatus
                                // constant; statuses other than ERROR_EXPANDING need no action
                                // here.
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                switch(playlistStatus) {
                                    case ERROR_EXPANDING:
                                        hideRefreshButton();
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it after
     * the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go through the service when it holds this playlist; otherwise only
     * the activity's current index moves and the rows are redrawn, so the next Play starts there.
     * The shuffle button toggles between two modes, and the repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            final int id = view.getId();
            String msg = "";
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio485015.this,
                                               audioService.getClass());
                    Playlist currPlaylist = playlist;
                    // getCurrentIndex is passed through unchanged, including -1 when the playlist
                    // has no current track.
                    int currTrack = (currPlaylist != null)
                                                           ? currPlaylist.getCurrentIndex()
                                                           : 0;
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", currTrack);
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE",
                                    0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if(id == R.id.pause) {
                    if(audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action,
                                                   null,
                                                   Audio485015.this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if(id == R.id.stop) {
                        if(audioService != null) {
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action,
                                                       null,
                                                       Audio485015.this,
                                                       audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if(id == R.id.prev) {
                            if(isPlayingPlaylist()) {
                                String action = audioService.getPrevAction();
                                Intent intent = new Intent(action,
                                                           null,
                                                           Audio485015.this,
                                                           audioService.getClass());
                                startService(intent);
                            } else {
                                if(playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(Audio485015.this,
                                                   R.string.error_no_playlist,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if(id == R.id.next) {
                                if(isPlayingPlaylist()) {
                                    String action = audioService.getNextAction();
                                    Intent intent = new Intent(action,
                                                               null,
                                                               Audio485015.this,
                                                               audioService.getClass());
                                    startService(intent);
                                } else {
                                    if(playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(Audio485015.this,
                                                       R.string.error_no_playlist,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if(id == R.id.indicator_shuffle) {
                                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        msg = getString(R.string.audio_shuffle_is_on);
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                                    } else {
                                        msg = getString(R.string.audio_shuffle_is_off);
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                                    }
                                } else {
                                    if(id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        switch(repeatMode) {
                                            case OFF:
                                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                                msg = getString(R.string.repeating_current_song);
                                                setRepeatMode(repeatMode, msg);
                                                break;
                                            case ONE_TRACK:
                                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                                msg = getString(R.string.repeating_all_songs);
                                                setRepeatMode(repeatMode, msg);
                                                break;
                                            case ALL_TRACKS:
                                                repeatMode = Playlist.RepeatMode.OFF;
                                                msg = getString(R.string.repeat_is_off);
                                                setRepeatMode(repeatMode, msg);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Codes 1 to 3 equal the context-menu group ids and the cases in requestRingtonePermission; 50
     * marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The menu item id carries the track index and the group id carries the action, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with phone service),
     * 2 notification, 3 alarm and 4 share. A null item gets the generic header and no info entry,
     * and an invalid index gets no entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if(item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneAllowed && hasPhoneService()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationAllowed) {
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmAllowed) {
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareAllowed) {
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * The row index comes from getItemId and the action from getGroupId; an id of -1 goes straight
     * to the superclass. Groups 1 to 3 first make sure system settings may be written, then
     * request storage permission, with index and code carried through the pending fields. Cases 11
     * to 19 cover downloading, cache entries and per-row playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if(index != -1) {
            Intent intent = null;
            String action;
            AudioItem audioItem;
            switch(item.getGroupId()) {
                case 6: // track info
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_FILE_INFO);
                        }
                    }
                    break;
                case 1: // ringtone
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(
                                    REQUEST_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(
                                    REQUEST_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(
                                    REQUEST_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                case 4: // share
                    if(shareAllowed) {
                        String nowPlaying = "";
                        if(playlist != null) {
                            audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                // Empty share text, as for an item with neither title nor URL,
                                // falls back to listening_to formatted around the app name.
                                if(nowPlaying.length() == 0) {
                                    String appTitle = AppInfo.getAppName(this, initialColor);
                                    nowPlaying = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio485015.this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio485015.this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // download and play when ready
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if((audioItem != null) && (audioItem.isCacheable()) && !audioItem.source.isLive()) {
                            // Each PendingIntent here gets its own code from RequestCodes.next,
                            // since Android treats two PendingIntents with equal intents and the
                            // same request code as one and would reuse the first.
                            int rc = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE",
                                            0);
                            if(currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio485015_PlaylistManager.getActionPrefix());
                            if((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads the
                            // playlist from the JSON file, plus the playlist id and manager
                            // prefix, so it can act on this playlist when the download finishes.
                            Intent loadIntent = Audio485015_PlaylistManager.buildLoadIntent(this,
                                                                                            "Audio485015_playlist.json");
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                                     RequestCodes.next(),
                                                                     loadIntent,
                                                                     0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, rc, intent, 0);
                            if(pendingIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // play PendingIntent to the service.
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19: // delete cached file
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // An unbound cache service gets a DELETE intent instead of a direct
                            // call, so the cached file is still removed.
                            if(audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.url);
                            }
                        }
                    }
                    break;
                case 12: // download
                    if(playlist != null) {
                        audioItem = playlist.getItem(index);
                        if((audioItem != null) && (audioItem.isCacheable()) && !audioItem.source.isLive()) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.url);
                            }
                        }
                    }
                    break;
                case 14:
                case 15: // play track
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause track
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; other rows are ignored.
                    if((audioService != null) && (playlist != null)) {
                        if(playlist.isSameAs(audioService.getPlaylist())) {
                            if(playlist.isCurrentTrack(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                action = audioService.getPauseAction();
                                intent = new Intent(action, null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // stop track
                    if((audioService != null) && (playlist != null)) {
                        if(playlist.isSameAs(audioService.getPlaylist())) {
                            if(playlist.isCurrentTrack(index)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                action = audioService.getStopAction();
                                intent = new Intent(action, null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // reset cached size
                    if((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        // For the current track playback is rewound to 0 before the stored size is
                        // reset, and the list is redrawn even when the cache service is unbound;
                        // other tracks are changed only when the cache service is bound.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(index), 0);
                            }
                            changed = true;
                        } else {
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(index), 0);
                                changed = true;
                            }
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called each time a managed dialog is shown, including its automatic re-show after
     * recreation. For the info dialog it fills the saved fields, hiding the heading, rule and text
     * of each empty one. For the progress dialog it starts the fetch for pendingItem: stream
     * metadata for live sources, tag reading from an asset descriptor for assets, and from the URL
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if(showingTrackInfo) {
                if(trackInfoView != null) {
                    TextView titleText;
                    String trackTitle = "";
                    titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // scrolling before layout would not move a view that has not been
                            // measured yet.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new java.lang.Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if(id == DIALOG_GETTING_FILE_INFO) {
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.source.isLive()) {
                        // A live URL that last failed with code -1 or -3 is not requested again;
                        // the dialog then shows title and description only.
                        if(isNewUrl(item.url)) {
                            pendingItem = item;
                            ShoutcastInfoListener listener = new ShoutcastInfoListener() {

                                @Override
                                public void shoutcastInfoUpdated(final ShoutcastInfo info) {
                                    // A null pendingItem means the fetch was cancelled or finished
                                    // meanwhile, so only the progress dialog is closed.
                                    if(pendingItem == null) {
                                        removeDialog(DIALOG_GETTING_FILE_INFO);
                                    } else {
                                        showTrackInfo(item, info);
                                    }
                                }

                                @Override
                                public void shoutcastInfoFailed(String url, int code) {
                                    // Only codes -1 and -3 are remembered as failed URLs; other
                                    // failure codes allow a later retry.
                                    if((code == -1) || (code == -3)) {
                                        lastUrl = url;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void trackInfoUpdated(final String[] info) {
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new java.lang.Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_FILE_INFO);
                                            // Tags that could not be read (null) only close the progress dialog.
                                            if(info == null) {
                                                return;
                                            }
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info[2];
                                            trackInfoArtist = info[1];
                                            trackInfoYear = info[3];
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String assetUrl = item.url;
                                String folder = (playlist != null) ? playlist.audioFolder : null;
                                // Example: folder "audio" and asset "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the asset name as is.
                                String path = ((folder != null) && !"".equals(folder))
                                                                                      ? folder + "/" + assetUrl
                                                                                      : assetUrl;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch(IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new java.lang.Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no item to fetch, removal is posted so it runs after the current show
                    // has returned.
                    if(handler != null) {
                        handler.post(new java.lang.Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_FILE_INFO);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Ticks the radio items that match the current modes. Any repeat mode other than ONE_TRACK or
     * ALL_TRACKS ticks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            MenuItem soMenuItem = null;
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    soMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    soMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if(soMenuItem != null) {
                    soMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            MenuItem soMenuItem = null;
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int mi = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        mi = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mi = R.id.repeat_mode_all;
                        break;
                }
                soMenuItem = subMenu.findItem(mi);
                if(soMenuItem != null) {
                    soMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon or removed entirely. The refresh item is
     * kept only when needRefreshAction is set, and if progress was requested before the menu
     * existed it is expanded now; otherwise refreshMenuItem becomes null so the show and hide
     * calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position before expanding so the rebuilt list scrolls back to it.
     * The shuffle items leave handled false, so the superclass also sees them; the repeat items
     * act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio485015.this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                                 null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                                null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Sharing prefers the service's current title, skipping the no_track text, and
                // appends the URL for streams; without a loaded track it falls back to the
                // playlist's current item, and finally to the app name.
                if((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if(currentAudioItem != null) {
                        if(currentAudioItem.isStream()) {
                            if(nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentAudioItem.url;
                        }
                    }
                } else {
                    if(playlist != null) {
                        if(playlist.getCurrentIndex() != -1) {
                            AudioItem current = playlist.getCurrentItem();
                            nowPlaying = buildNowPlayingText(current);
                        }
                    }
                }
                if(nowPlaying.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, initialColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if(audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, Audio485015.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1 to 3 set the sound for the remembered track index only when the first result is
     * granted; an empty result array, as for an interrupted request, sets nothing. The pending
     * state is cleared in every case, including other codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if((grantResults.length > 0)
                   && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if((grantResults.length > 0)
                   && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if((grantResults.length > 0)
                   && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * On return from the write-settings screen, a granted setting continues to the
     * storage-permission step with the remembered code and index; a refused one clears them. The
     * superclass always receives the result as well.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if(!canWriteSettings()) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                } else {
                    if((pendingPermissionRequest != -1)
                       && (pendingPermissionType != -1)) {
                        requestRingtonePermission(pendingPermissionRequest,
                                                  pendingPermissionType);
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores the dialog and flag
     * state, and takes the auto-play track only on a fresh start. When the manager is idle, an
     * expandable playlist is loaded asynchronously and any other playlist is built from resources
     * and shown at once; when the manager is busy this screen waits for its broadcast, showing
     * progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485015_activity_title);
        ViewStub pStub = (ViewStub)findViewById(R.id.music_controls);
        if(pStub != null) {
            pStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking the stub's id.
            pStub.setInflatedId(-1);
            View view = pStub.inflate();
            if(view == null) {
                pStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if(view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton)findViewById(R.id.next);
        if(view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if(view != null) {
            view.setOnClickListener(this);
        }
        boolean getFileInfo = false;
        // Setup recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        // Setup layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(initialColor == -1) {
            initialColor = AppInfo.getAppNameRes(this);
        }
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getFileInfo = showingTrackInfo;
            // lastUrl is restored first so a restarted fetch does not re-request a URL that
            // already failed.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                getFileInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if(!Audio485015_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load a saved copy of an expandable playlist; otherwise build
            // the playlist from the resources
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio485015_track_types,
                                                       R.array.Audio485015_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved copy up to 86400000 ms (24 hours) old; restoring
                // a track-info dialog or fetch passes 0 instead.
                loadPlaylist((!showingTrackInfo && !getFileInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio485015/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                      R.array.Audio485015_track_files,
                                      R.array.Audio485015_track_titles,
                                      R.array.Audio485015_track_descriptions,
                                      R.array.Audio485015_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio485015_track_types,
                                                           R.array.Audio485015_track_files);
                // Only a fresh start recomputes these flags; after recreation the values restored
                // from the bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if(Audio485015_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this,
                         (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Called once per id until removeDialog discards the dialog. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog, and OK or cancel clears showingTrackInfo. Cancelling the
     * progress dialog with a task running interrupts it, clears the pending item and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                                                 null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(
                                                              R.string.track_info_dialog_title)
                                                      .setView(trackInfoView)
                                                      .setPositiveButton(
                                                              android.R.string.ok,
                                                              new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog,
                                                                          int which) {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                      .setOnCancelListener(
                                                              new DialogInterface.OnCancelListener() {
                                                                  @Override
                                                                  public void onCancel(DialogInterface dialog) {
                                                                      showingTrackInfo = false;
                                                                  }
                                                              })
                                                      .create();
                break;
            case DIALOG_GETTING_FILE_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if(metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_FILE_INFO);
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
     * Without a menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a menu created later will not show progress.
     */
    private void hideRefreshButton() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Enables the seek bar only when the service holds this playlist. With a track it sets the
     * maximum to the duration, writes the title when none is shown yet or it reads no_track, shows
     * position and duration with -1 as "0:00", and starts the one-second progress loop while
     * playing. It also installs a listener that seeks only for user drags; without the service's
     * playlist everything is reset and the rows redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null)
               && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if((trackTitleView == null)
                       || (statusText == null)
                       || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String timeString;
                    int progress = audioService.getPosition();
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        timeString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    } else {
                        timeString = "0:00";
                        setTotalTimeText(timeString);
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Programmatic progress changes from the updater are ignored; a drag seeks
                        // only while the service still holds this playlist, though the clock
                        // follows the thumb either way.
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTimeText(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(l);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A running metadata task is cancelled so its callback does not touch this activity after it
     * is gone.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists the manager's stored status is read again on return: EXPANDED
     * triggers a new expansion, SAVED reloads with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio485015_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if(status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Saves everything onCreate reads back: the pending fetch item, the last failed URL, the
     * dialog flag and texts, the menu flags and statusText. The scroll offset is captured only
     * while the info dialog is showing; otherwise the stored value stays absent and onCreate uses
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(
                        R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                            startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless already bound or binding, and registers each of the three
     * receivers only when it is not registered yet; onStop unregisters and nulls them, so each
     * start and stop forms a pair. The controls are refreshed at once, which shows the disabled
     * state until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START",
                                           null,
                                           Audio485015.this,
                                           AudioService.class);
                intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE",
                                0);
                bindService(intent,
                            audioServiceConnection,
                            BIND_AUTO_CREATE);
            }
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                                                  intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                                                  intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485015.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                                                  intentFilter);
            }
        }
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable) {
            if(!Audio485015_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending also covers a bind that has not connected yet, so the connection is released
        // even before onServiceConnected has run.
        if(serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; a null seekBar also
        // stops the progress loop.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }
}
