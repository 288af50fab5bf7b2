/*
 * Runs a track-list screen with music controls that drives a bound AudioService by sending it
 * start-service intents and follows its state through local broadcasts. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio485010_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into the shared playlist field and passes to the
 * service. onStart binds the service and registers the receivers, and onStop unbinds and
 * unregisters them, so broadcasts reach this screen only between those calls. isPlaylistActive
 * compares the playlist field with the service's list, and most UI updates depend on that result.
 * Shuffle and repeat modes are kept in shared preferences, and the context menu sets tones,
 * shares, manages the cache and shows track info.
 */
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener and the adapter's row and menu listener, so button taps,
 * row selections and per-row context menus all come back to methods of this class.
 */
public class Audio485010 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    /**
     * Handles audio service broadcasts, but only while this screen's playlist is the one the
     * service holds, so playback of any other list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistActive = isPlaylistActive();
            // A null service or playlist also makes isPlaylistActive false, so nothing in this
            // receiver runs before the service connection has delivered audioService.
            if (!isPlaylistActive) {
                return;
            }
            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playerState;
                String playerStateName = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // Paused shows the play button and starts blinking the current time, which
                    // tells the user that the position is frozen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position and reposts the
                        // one-second progress updater, which stops itself while playback is not
                        // running.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing shows the new track's title and the pause button at once and moves
                    // the bar and time back to zero before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next refresh looks the view up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio485010.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText is a String compared with the no_track text. The title is
                        // blanked only when it shows something other than that text, so the idle
                        // message is kept.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the bar's maximum, which
                    // refreshPlaybackUi sets from getDuration, so the value goes into setProgress
                    // and TimeFormatter unchanged.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. When the service is Stopped, a
                // non-empty text is replaced by an empty title unless the title already shows
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title. A broadcast without the extra
                // leaves the title as it is.
                String statusDesc = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if (statusDesc != null) {
                    setTrackTitle(statusDesc);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. The new playlist itself is not in the intent: it is read
     * from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceWasPlayingPlaylistBeforeUpdate;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the previous playlist. It is true when the service has no list or
                // holds the one this screen showed.
                serviceWasPlayingPlaylistBeforeUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read first, from preferences when available, so the loaded playlist
                // takes the user's current shuffle and repeat settings rather than those stored
                // with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio485010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field is replaced before syncServicePlaylist runs, so inside that method
                    // both the playlist field and its argument refer to the new list.
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager, which receives it
                    // through the static slot that savePlaylist fills.
                    savePlaylist();
                    // Only a service that was idle or on this screen's list gets the new instance.
                    // The service's track index goes back to 0.
                    if (serviceWasPlayingPlaylistBeforeUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();
                    // After the refresh, a paused session of this list starts blinking again,
                    // matching what the Paused broadcast would have done.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays. That
                // expansion ends with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, but with no save here, because expandPlaylist
                // asks the manager to save after expanding, and with no playback refresh.
                serviceWasPlayingPlaylistBeforeUpdate = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio485010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceWasPlayingPlaylistBeforeUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when the manager slot is empty, so the refresh spinner never stays on
                // after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect, and it clears the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Background pass that reconciles cache records with the playlist and the player. The activity
     * field must be assigned before execute, because doInBackground dereferences it without a
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio485010 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // result becomes true when any cache record was changed, and onPostExecute then
            // redraws the list.
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // exists is computed only when onWifi is true and is false otherwise, so off Wi-Fi
                // every pinned item loses its flag and every downloaded item is set back to NONE.
                boolean onWifi = ConnectivityChecker.isWifi();
                // autoDownload follows general connectivity, not Wi-Fi, and gates only the start
                // of queued downloads.
                boolean autoDownload = ConnectivityChecker.isOnline();
                AudioItem currentTrack;
                int count;
                if (activity.audioService != null) {
                    // Computed once before the loop, so the whole pass uses a single snapshot of
                    // whether this list is the one playing.
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlaylistActive) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() gives isSameTrack something to compare against that
                        // does not match a real row, so no item counts as the current track.
                        currentTrack = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record keeps its flag only while its file is confirmed
                                // on disk.
                                if (cacheItem.pinned) {
                                    boolean exists = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (! exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when online, when
                                // AudioItem.isCacheable is true and when the source is not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && (! audioItem.source.isLive())) {
                                        activity.audioCacheService.downloadFile(audioItem.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! (isPlaylistActive && isCurrentTrack)) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Runs whether or not the item has a cache record, so the current
                            // track's status always follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlaylistActive && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file-existence checks run. Play
                    // states and queued downloads are left untouched.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (! exists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = onWifi && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast and the unboxing below hold.
            Boolean success = (Boolean) result;

            // A cancelled task does not touch the views, which onStop may already have released.
            if (! isCancelled()) {
                if (success) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Binding to AudioService lands here. Deferred playlist handover and auto-play happen here
     * because they need the service instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // The service comes from the binder's serviceRef. Its get() result is null-checked
            // below before use.
            audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceRef.get();
            serviceBound = true;

            // Refreshed before the playlist handover, so the controls first show the state of
            // whatever the service is already doing.
            refreshPlaybackUi();
            if (audioService != null) {
                if (Audio485010.this.isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty list with the same identity, the
                    // screen adopts the service's instance, so both sides share one current index
                    // and shuffle order.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service list is replaced by this screen's list, with
                        // auto-start off so that binding alone never starts playback.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A track index from the AutoPlayTrack extra wins over pendingAutoStart. Both
                    // are cleared after one use, so a later reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoStart = false;
                    } else if (pendingAutoStart) {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }
            }
            // Indicators are refreshed after any handover, because getShuffleMode and
            // getRepeatMode may fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            // Only the flag is cleared. audioService still refers to the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // The cache service is reached through the same ServiceBinder pattern as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceRef.get();
            cacheServiceBound = true;
            // The service's backing file is selected first, and mergeAndDelete is then called with
            // this screen's own file name.
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio485010_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramComponentName) {
            cacheServiceBound = false;
            // Any pending cache controller is dropped with the connection, so it cannot run
            // against a service that is gone.
            pendingCacheTask = null;
        }
    };

    /**
     * Always returns "audio_event", because lower-casing "Audio" gives "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Name passed to selectFile when the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    private static boolean verboseLogging = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The Handler is created with the activity on the main thread and is bound to that thread's
     * looper, so runnables posted from task callbacks touch views on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Blink phase: the blink runnable applies it and then flips it, so calls alternate between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * applyThemeColors replaces both colors from onCreate onward, and onToolbarSwatchReady
     * replaces them again.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once both playlist and service are ready, taken from the launching intent. -1
     * means none. refreshList or onServiceConnected uses it, whichever can act first.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is asked for before the menu item exists. onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved so the
     * dialog's contents survive recreation.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Scroll offset of the description inside the info dialog, restored by a posted scrollTo after
     * the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo writes them,
     * onPrepareDialog reads them, and they are kept across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while dialog 3 is meant to be up, and it is
     * saved so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL whose info fetch failed with code -1 or -3. isNewHtml compares against
     * it so that URL is not fetched again. It is volatile so a write made on one thread is seen on
     * others.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Requests that track 0 start once list and service are both ready. onCreate clears it, and
     * refreshList and onServiceConnected consume it.
     */
    private boolean pendingAutoStart;

    /**
     * True when the track arrays need the playlist manager's load or expand step instead of being
     * built directly.
     */
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * App-name string resource used in share text when an item yields no description. It is
     * resolved in onCreate when still -1.
     */
    int defaultTitleRes = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting on permission
     * dialogs or results. -1 means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. When the service already holds an equal list, the two may be the
     * same instance.
     */
    private Playlist playlist;
    private AudioCacheController pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet. onStart checks it to
     * avoid binding twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBindPending = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheServiceBound;

    // Text shown in the track title until a track begins playing
    private String statusText;

    // Toggles the current time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time from the service once a second for as long as the service reports
     * playing, and stops reposting once it does not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position. The bar still gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTimeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeString);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the UI thread. Each run schedules
                        // at most one successor.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Finds the view lazily and caches it, so calls made before the controls are inflated do
     * nothing.
     */
    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so onSaveInstanceState keeps the text and other
        // code can compare against it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it
     * under REPEAT_MODE with a synchronous commit. Only a non-empty message shows a toast, so menu
     * callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK shows the repeat-one icon in the
     * primary color, and ALL_TRACKS shows the repeat icon. The final color filter is the primary
     * color with SRC_IN, applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int repeatModeColor;
            switch (mode) {
                case OFF:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatModeColor = primaryColor;
                    break;
                default:
                    repeatModeView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    // Returns early because the color filter is already applied here, so the
                    // shared filter call after the switch is skipped.
                    return;
            }
            repeatModeView.setColorFilter(repeatModeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The local list is reordered at once when shuffle is turned on. Turning it off only
        // changes the mode field and leaves the current order as it is.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's list gets the same mode. It is reshuffled only when it shares no tracks
        // with the local list, so a list that shares tracks with the one just shuffled is not
        // shuffled again.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean changePlaylistOrder = true;
                if (playlist != null) {
                    if (servicePlaylist.sharesTracks(playlist)) {
                        changePlaylistOrder = false;
                    }
                }
                if (changePlaylistOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persisted under PLAYLIST_MODE, which loadShuffleMode reads back, so the preference wins
        // over any mode stored in a playlist.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the accent color. SHUFFLE keeps the
     * current drawable and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int shuffleColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = accentColor;
                    break;
                case SHUFFLE:
                    shuffleColor = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False when either side is missing. Otherwise the result is Playlist.isSameAs against the
     * service's list, so identity, not object equality, decides which list is active.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * True for any non-null URL other than the last one that failed. Example: after a failure on
     * URL A, isNewHtml(A) is false and isNewHtml(B) is true.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (! html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Needs a bound cache service and a non-empty file name. The service maps the name to a full
     * path, which is then checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Builds the share text for an item, wrapped in the listening_to string. Example: title
     * "Song", album "LP", artist "Band" and year "1999" give "Song (LP, Band, 1999)"; with only a
     * year, "Song (1999)". A shareable link adds a space and the URI. With no title the URI alone
     * is used, and with neither, the result is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String description;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean addAlbum = false;
                if (album != null) {
                    if (album.length() > 0) {
                        addAlbum = true;
                    }
                }
                boolean addArtist = false;
                if (artist != null) {
                    if (artist.length() > 0) {
                        addArtist = true;
                    }
                }
                boolean addYear = false;
                if (year != null) {
                    if (year.length() > 0) {
                        addYear = true;
                    }
                }
                if (addAlbum || addArtist || addYear) {
                    description = title + " (";
                    if (addAlbum) {
                        description = description + album;
                        if (addArtist) {
                            description = description + ", " + artist;
                        }
                        if (addYear) {
                            description = description + ", " + year;
                        }
                    } else if (addArtist) {
                        description = description + artist;
                        if (addYear) {
                            description = description + ", " + year;
                        }
                    } else if (addYear){
                        description = description + year;
                    }
                    title = description + ")";
                }

                if (audioItem.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    result = title + audioItem.url;
                } else {
                    result = title;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.url;
                }
            }
        }
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * The item is read from the adapter rather than from the playlist, so a position the adapter
     * cannot resolve plays nothing, although the playlist index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The whole list is handed over with auto-start off. The play intent's TRACK_INDEX
                // extra then decides what plays.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio485010.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so the next setTrackTitle looks the title view up again.
                trackTitleView = null;
                // If the connection is not up yet, binding with the same play intent makes
                // onServiceConnected refresh the UI later. Otherwise the refresh happens now.
                if (! serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }

        }
    }

    /**
     * Starts a full rebuild in the playlist manager. An empty playlist carrying this screen's key,
     * modes and id is put in the manager's static slot first, and the resource-array ids travel in
     * the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio485010/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio485010_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485010_track_files);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485010_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485010_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485010_track_types);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485010_playlist.json");
        // The manager saves the expanded list to the JSON file itself, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner at once, or marks it pending when the menu is not built yet. The
        // receiver stops it on EXPANDED or ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * ageDesired is the largest file age in milliseconds that the manager may accept. onCreate
     * passes 0 while track info is pending and 1000×60×60×24 = 86,400,000 (one day) otherwise.
     */
    private void loadPlaylist(long ageDesired) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.LOAD", null, this, Audio485010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485010_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", ageDesired);
        startService(intent);
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. The scroll position instead goes
     * to getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back to SEQUENTIAL when nothing is stored. A stored name that is not a ShuffleMode
     * constant makes valueOf throw. null is returned only when no preferences object is available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleSaved = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleSaved);
        } else {
            shuffle = null;
        }
        return shuffle;
    }

    /**
     * Same pattern as loadShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatSaved = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatSaved);
        } else {
            repeat = null;
        }
        return repeat;
    }

    /**
     * The stored preference comes first. The playlist, then the service, then SEQUENTIAL are used
     * only when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffle = audioService.getShuffleMode();
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffle;
    }

    /**
     * Same priority as getShuffleMode: the preference first, then the playlist, then the service,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeat = audioService.getRepeatMode();
                } else {
                    repeat = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeat;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times: as context, as track click listener and
        // as menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485010));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // playlist load/service sync
        if (playlist != null) {
            if (audioService != null) {
                // A deferred auto-play starts only when the service is stopped, or paused on
                // another list. Example: with the service playing another list, nothing starts and
                // the request is still discarded.
                if (autoPlayTrack >= 0) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoStart = false;
                } else if (pendingAutoStart) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! isPlaylistActive)) {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service list is neither equal to the playlist field nor the same as newPlaylist,
        // the method returns without handing anything over. Otherwise it looks for the service's
        // current track in the new list. It keeps the service's index when its item matches the
        // current item, then searches by item, then by URL. Example: the current track sits at
        // index 5 in the new list, so newPlaylist gets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.flush();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.tracksMatch(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, so saveScrollPosition records
                // it later.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after the index transfer and when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    }

    /**
     * Only the three RingtoneManager types are valid. setAsSound passes nothing else, and any
     * other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * One Toast is reused, so repeated toggles replace the visible text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Otherwise
     * progressStartPending makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            startAnimation = false;
            MenuItemCompat.expandActionView(refreshMenuItem);

        }
        if (startAnimation) {
            progressStartPending = true;
        } else {
            progressStartPending = false;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Before API 23 (M) the app can always write system settings. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Keeps the sound type and row in the pending fields, then asks the user before opening the
     * system write-settings screen with request code 0x32 (50). onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsAndSet(final int sound, final int position) {
        pendingPermissionType = sound;
        pendingPermissionItem = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                                Audio485010.this.startActivityForResult(intent, 0x32);
                                // The result arrives in onActivityResult
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step after write-settings access: storage permission. The request code equals the
     * sound type (1, 2 or 3), and onRequestPermissionsResult maps it back to a ringtone type.
     */
    private void setSoundWithPermission(int sound, int position) {
        pendingPermissionType = sound;
        pendingPermissionItem = position;
        int permission = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when Android says it should be. Its OK button
            // reuses pendingPermissionType, which equals sound here, as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio485010.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485010.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        // The result arrives in onRequestPermissionsResult
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio485010.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, sound);
            }
        } else {
            // Permission is already granted, so the tone is set at once. 1 is ringtone, 2
            // notification, 3 alarm, and any other value does nothing.
            switch (sound) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, a non-live source, and a
     * phone for ringtones. Each failure shows its own long toast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and registration with the item, the
                        // playlist's audio folder and the ringtone type. Its result comes back as
                        // a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads listIndex from the activity's own preferences. 0 is used when nothing has been saved
     * yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, meaning no row is fully visible, is stored as 0. The
     * playlist's playback state and current index go into the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The manager reads the list from its static slot, so the slot must be filled before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.action.SAVE", null, this, Audio485010_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485010_playlist.json");
        Audio485010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks up the seek bar again on each call because onStop clears it. It shows live position
     * and duration when this list is active and sets every control to idle otherwise.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions from the service and
                    // from broadcasts map straight onto the bar.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title is shown or the idle text is
                    // showing, so an error or status message is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTimeString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);
                    // seekPosition is reused to hold the duration for the total-time label. -1
                    // shows as 0:00.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        currentTimeString = TimeFormatter.format(seekPosition);
                    } else {
                        currentTimeString = "0:00";
                    }
                    setTotalTimeText(currentTimeString);
                    // Starts the once-a-second updater only while playing. The Playing broadcast
                    // calls this method again to restart it after a pause.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Drags from the user seek only when this
                // list is still active, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(final SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been found. Otherwise it forces the view visible, so
     * stopping in the hidden phase does not leave the time invisible.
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
     * usePlayButton is true only when isPlaying is true and this list is active, and then the
     * pause button is shown and the play button hidden. Example: the service playing another list
     * leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean usePlayButton = false;
        if (isPlaying) {
            if (isPlaylistActive()) {
                usePlayButton = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means the primary color comes from the toolbar theme. If no toolbar theme resolves,
     * primaryColor keeps its earlier value. The accent color comes from the toolbar theme with the
     * primary color as fallback, or equals the primary color when there is no theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleModeView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeView != null) {
            shuffleModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            repeatModeView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries use the group id for the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the item id for the row, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the check
            // in setAsSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean isParentReachable(){
        // The static checker, shared by all instances, decides whether the parent screen can be
        // reached.
        return parentChecker.isReachable(Audio485010.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 0x32 comes from requestWriteSettingsAndSet. When access was granted it
     * continues to the storage-permission step with the saved type and row, and otherwise it drops
     * the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ImageButton click listeners
    @Override
    public void onClick(View v) {
        // Dispatches the control-bar buttons by view id.
        int viewId;
        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list to the service and plays the playlist's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio485010.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio485010.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio485010.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // With this list active, previous and next go through the service. Otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio485010.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio485010.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio485010.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio485010.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which is
                // normally the stored preference.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackMenu. -1 means no row, and such
        // items go to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info keeps the item and shows progress dialog 3. onPrepareDialog then starts the fetch
        // for pendingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        // Each tone entry first needs write-settings access. Without it, the system settings
        // screen is opened, and onActivityResult continues to the storage-permission step.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An item that yields no description falls back to the listening_to
                            // string with the app name.
                            String message = describeNowPlaying(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Two separate RequestCodes.next values keep the play and load
                        // PendingIntents distinct, since PendingIntents that share a request code
                        // and an equal intent would be merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio485010_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads this screen's
                        // playlist file, so the service can rebuild the list before playing the
                        // downloaded track.
                        Intent loadIntent = Audio485010_PlaylistManager.createLoadIntent(this, "Audio485010_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service gets the download call directly. Otherwise the
                        // same request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                        // play PendingIntent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without auto-play, with the same cacheable and non-live checks as entry
            // 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. There is no intent-based fallback as there
            // is for download and delete.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            // Pause and stop act only when this list is active and the row is its current track,
            // so a menu on another row does nothing.
            case 16:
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
                // Restart the track from its beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through a DELETE intent when the cache service is not bound and through
            // a direct call when it is.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Only entries 11, 14 and 15 set logEvent.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Setup order matters: the controls are inflated before buttons get listeners, and
     * recyclerView exists before refreshList runs in the non-expandable branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the receivers with it and onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485010_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated layout keeps its own root id.
            // onToolbarSwatchReady looks it up as R.id.music_controls.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setOnClickListener(this);
        }
        ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView. Later code calls recyclerView.getAdapter
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getAppNameRes(this);
        }
        // Restores the info dialog fields, the title text, and the spinner and refresh flags. A
        // saved pending item means info was still being fetched, which later forces a fresh load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not queue the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;
        // When the manager is not already busy, expandable arrays trigger a file load and others
        // are built synchronously. When it is busy, its broadcast supplies the result.
        if (! Audio485010_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485010_track_types,
                    R.array.Audio485010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ageDesired;
                // A pending info dialog asks for age 0, so the file is re-read instead of reused.
                // Otherwise a file up to one day old is accepted.
                if (showingTrackInfo || showingInfo) {
                    ageDesired = 0;
                } else {
                    ageDesired = 1000L * 60L * 60L * 24L;
                }
                loadPlaylist(ageDesired);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.key = "Audio485010/playlist_1";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio485010_track_files, R.array.Audio485010_track_titles,
                        R.array.Audio485010_track_descriptions, R.array.Audio485010_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                // A built-in playlist skips the manager, so refreshList can show it and handle any
                // deferred auto-play right away.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here. A recreated activity keeps the
                // values restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio485010_track_types, R.array.Audio485010_track_files);
            }
            if (Audio485010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Either closing path clears showingTrackInfo, so the dialog is not shown again
                // after recreation.
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling progress cancels the fetch, forgets the item and removes dialog 3, so
                // the next request builds a new one. It does nothing when no task is recorded.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The refresh item exists only for expandable lists. A spinner requested before the menu
     * existed starts once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * Cancels any info fetch so its callback cannot show a dialog on a destroyed activity. The
     * service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Entries that set handled to false, including both shuffle entries, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the rebuild so refreshList can restore it when
            // the new list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.share:
                message = "";
                // With a loaded track, the share text is the service's title wrapped in
                // listening_to, plus the URL for streams. Without one, the local current item is
                // described. The app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTrackTitle();
                    if (nowPlayingText != null) {
                        if (nowPlayingText.length() > 0) {
                            if (! nowPlayingText.equals(getString(R.string.no_track))) {
                                message = getString(R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.isStream()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentAudioItem.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String appLabel = AppInfo.getAppName(this, defaultTitleRes);
                    message = getString(R.string.listening_to, appLabel);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio485010.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position on every pause, so refreshList restores it after a reload or a
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields and dialog 3 starts the fetch. Both run each
     * time showDialog is called.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        View line;
        TextView bodyView;
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitle = trackInfoTitle;
                        } else {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(trackTitle);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Every optional section follows this pattern: a non-empty value shows
                    // heading, divider and text, and an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoArtist);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoAlbum);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoYear);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoShoutcast);
                            bodyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    bodyView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (bodyView != null) {
                            bodyView.setText(trackInfoDescription);
                            bodyView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text has been laid out,
                                // otherwise the content height would not yet allow that offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (bodyView != null) {
                            bodyView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams query stream info unless their URL failed before. In that case the
                // dialog opens with empty stream info instead.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.url)) {
                        pendingTrackInfoItem = audioItem;
                        ShoutcastInfoListener callback = new ShoutcastInfoListener() {
                            @Override
                            public void shoutcastInfoUpdated(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info, null);
                            }

                            @Override
                            public void shoutcastInfoFailed(String url, int code) {
                                // Only codes -1 and -3 record the URL as failed, so other failures
                                // are tried again next time.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty(), null);
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void trackInfoUpdated(String[] tags) {
                            showTrackInfo(audioItem, null, tags);
                        }
                    };
                    // Assets are opened through AssetManager under the playlist's audio folder.
                    // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3", and an empty
                    // folder uses the URL alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = audioItem.url;
                            String folder = (playlist != null) ? playlist.audioFolder : null;
                            String assetFilename;
                            if (folder != null && !"".equals(folder)) {
                                assetFilename = folder + "/" + uri;
                            } else {
                                assetFilename = uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                        } catch (IOException aioex) {
                            aioex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null, null);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no item pending, as after a recreation that saved none, the progress dialog
                // is just removed.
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
     * All dialog work is posted to the handler, so it runs on the main thread whichever thread
     * calls this. For a stream, the title is the item title, two line separators, then the song
     * title. Artist, album and year come from the tags of an asset or file (title, artist, album,
     * year) and are blank otherwise; the description comes from the item.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info, final String[] tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String trackInfoSpecialInfo;
                    // Compared by identity, so only the shared empty instance counts as no stream
                    // info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = audioItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        int online = R.string.metadata_status_offline;
                        // A non-zero streamStatus counts as online, and the listener and bitrate
                        // lines follow the status line.
                        if (info.streamStatus != 0) {
                            online = R.string.metadata_status_online;
                        }
                        trackInfoSpecialInfo = getString(online) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackInfoSpecialInfo = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfoSpecialInfo;
                    // Fewer than four tags leave artist, album and year empty. tags[0] is not
                    // shown because the title comes from the item.
                    boolean hasTags = tags != null && tags.length >= 4;
                    trackInfoArtist = hasTags ? tags[1] : "";
                    trackInfoAlbum = hasTags ? tags[2] : "";
                    trackInfoYear = hasTags ? tags[3] : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Check marks are set from the effective modes each time the menu is shown, so they match
     * changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null) {
                int repeatId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = repeatSubmenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission. Pending fields are
     * cleared on every path, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Responds to work the manager finished while the screen was stopped: EXPANDED starts a new
     * expansion, and SAVED reloads with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio485010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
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
        // Marks that a configuration change is keeping the instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
     }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item whose fetch is running is kept, so onCreate can force a fresh load and
        // onPrepareDialog can restart the fetch.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. When no offset is saved,
        // onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving it, stops the cache pass and unbinds
     * the service. Receivers are unregistered, so broadcasts are ignored until onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio485010_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind is pending, since bindService has already been called.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Cached views are cleared so the next refresh looks them up again. The spinner stops, and
        // onCreateOptionsMenu starts it again only if a new request is pending.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. The text color becomes the
     * primary color, and -1 makes applyThemeColors resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0. serviceBindPending prevents a second bind
        // while the first is still connecting.
        if (! serviceBound) {
            if (! serviceBindPending) {
                serviceBindPending = true;
                Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, Audio485010.this, AudioService.class);
                intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when onStop has cleared it, so it is never
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects on a first start, audioService is null, so this shows the
        // idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

}
