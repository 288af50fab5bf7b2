/*
 * Shows a list of audio tracks, plays them through a bound playback service, and offers per-track
 * actions: setting a sound, sharing, caching and a track info dialog. onCreate builds the playlist
 * from resource arrays, or asks a playlist manager service to load or expand a saved JSON copy.
 * That result comes back through PlaylistManagerReceiver into refreshPlaylistView and
 * syncServicePlaylist. onStart binds the service and registers local receivers, and onStop saves,
 * unbinds and unregisters them. The seek bar, times, title and play/pause buttons follow the
 * service on connect, on state broadcasts and through a one-second updater while playing. Shuffle
 * and repeat modes persist in shared preferences.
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

public class Audio485933 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the key "material" to learn whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker sParentChecker = new MivorioActivity.NavigationChecker();

    /**
     * Ids for the managed dialogs: showDialog and removeDialog use them, onCreateDialog builds
     * each dialog once, and onPrepareDialog fills it in before every showing.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry
     * setting a sound once the user returns from that screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Each of these three values is both the pending request type and the runtime permission
     * request code. requestWriteAndSetSound and onRequestPermissionsResult map them to setAsSound
     * types 1, 2 and 4, so the alarm type is 4, not 3.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameRes, and both share fallbacks
     * pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the service's
     * title may overwrite it.
     */
    private String statusText;
    /**
     * Sound request waiting on a permission step: the type (1, 2 or 3) and the track position. -1
     * in either means nothing is pending, and every cancel, refusal or completion resets both to
     * -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Refresh menu item whose action view is expanded while the playlist expands; null until
     * onCreateOptionsMenu runs, or when the item was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction is called before the menu exists, so onCreateOptionsMenu expands
     * the refresh item once it finds it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set true whenever the playlist is found
     * expandable, and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. It is saved across recreation, and when restored it
     * makes the playlist load ask for a maximum age of 0.
     */
    boolean showingTrackInfo;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the track resource arrays describe an expandable playlist; it decides whether onStop
     * saves the list and whether onRestart reloads it through the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoplay track is pending, the next service connection or playlist refresh
     * may start track 0, and it is then cleared.
     */
    private boolean pendingRefresh;
    /**
     * Track position from the launch intent's "AutoPlayTrack" extra, -1 for none; the service
     * connection or refreshPlaylistView consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * serviceBinding is set before bindService so that a second onStart or playTrackAt does not
     * bind again; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    private int controlsBackgroundColor;
    /**
     * This screen's own playlist. It may be a different object from the service's, so the code
     * compares the two with isSameAs rather than by reference.
     */
    private Playlist playlist;
    private AudioCacheController playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused, so a new message replaces the text already shown instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint colors for the player controls; applyThemeColors overwrites both, from the toolbar
     * theme or from the swatch title color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the asset failure path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog, created in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first built.
     */
    private View _trackInfoView;
    /**
     * Contents of the info dialog, filled by setTrackInfo or the file info callback and read by
     * onPrepareDialog, where a null or empty value hides that row; all of them are saved across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onSaveInstanceState keeps it, so a recreated activity
     * still treats the info dialog as in progress.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running info fetch; the progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed with code -1 or -3. While a stream's URL
     * equals it, the info dialog skips the fetch and shows no stream details.
     */
    volatile String lastBadHtml;

    /**
     * Each tick flips the current-time label between visible and invisible, so the time blinks
     * while a track is paused; stopBlinking sets it back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * On connect the UI is refreshed first; then the service and this screen agree on a playlist,
     * and a pending autoplay or refresh request runs.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder hands out the service object directly.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            refreshPlaybackUi();
            moveTrackingOverlay();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist, it is adopted only when isSameAs
            // matches, and a different playlist is left playing untouched. An empty or missing one
            // is replaced by this screen's playlist.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service has the same playlist from a different source; use the service's copy
                        playlist = servicePlaylist;
                        // trackIndex is zeroed here, as it is after every setPlaylist call in this
                        // class.
                        audioService.trackIndex = 0;
                        // isCacheActive always returns false, so autostart is switched off.
                        audioService.setAutoStart(isCacheActive());
                        isCacheActive();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(isCacheActive());
                }
                isCacheActive();

                // A launch autoplay request wins over pendingRefresh; either way both are cleared,
                // so the start happens only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so its binder hands out the service object directly.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at the shared "audio_cache.dat" file and hands it this
            // screen's own "Audio485933_cache.dat" through mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio485933_cache.dat");
            isCacheActive();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoadTask = null;
            isCacheActive();
        }
    };

    /**
     * Moves the seek bar and time label to the service's position, and reposts itself every 1000
     * ms only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; ProgressBar clamps the -1 progress to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Reached only when the seek bar is missing, and nothing is reposted then.
                moveTrackingOverlay();
            }
        }
    };

    /**
     * Returns a fixed true and reads no state.
     */
    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    /**
     * Returns a fixed true and reads no state.
     */
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns a fixed false and touches no views or state.
     */
    private static boolean moveTrackingOverlay() {
        return false;
    }

    /**
     * Returns a fixed false; the service connection passes this value to setAutoStart, which
     * therefore always receives false.
     */
    private static boolean isCacheActive() {
        return false;
    }

    /**
     * Builds the share text. For example, title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)". Album "B" alone gives "Song (B)", and year alone gives "Song
     * (1999)". If the item wants its URL shared, " " and the URL are appended. With no title, the
     * URL alone is used. The result is wrapped in R.string.listening_to, and is empty when the
     * text is.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Inside this branch the title is non-empty. A stream yields the title, one space
                // and the URL, e.g. "Song (A)" then a space and its URL; any other item yields the
                // title alone.
                text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title, a non-empty URL becomes the whole text, and an empty URL leaves
                // the text empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // An empty text returns "" instead of being wrapped, which lets both share handlers fall
        // back to the app name.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager service to load the saved "Audio485933_playlist.json" with the
     * given maximum age in milliseconds. The outcome comes back as one of the broadcasts
     * PlaylistManagerReceiver handles; PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.LOAD",
                null, this, Audio485933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485933_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With stream metadata, the title gets two
     * line separators and the song, so "Radio" and "Tune" become "Radio", a blank line, then
     * "Tune". It also builds five status lines: online or offline, current and unique listeners,
     * peak, maximum and bitrate. Without metadata only the item title and description are used.
     * Artist, album and year are always emptied, so those rows hide.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is matched by reference here, not by content.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            // A streamStatus of zero reads as offline, and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the dialog swap to the
     * handler. There the progress dialog is removed, the fields are filled, scrolling restarts at
     * the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    hasNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in secondaryColor; SHUFFLE only
     * retints the current drawable with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, then redraws the
     * indicator and stores the mode name under "PLAYLIST_MODE". It shows a toast only for
     * non-empty text, so the menu paths that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled on its own only when there is no local
                // playlist or sharesTracks reports that it does not share tracks with it; the
                // local list was already shuffled above.
                if ((playlist == null) || !servicePlaylist.sharesTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, and getShuffleMode reads this value first on its
                // next call.
                editor.commit();
            }
        }
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon in secondaryColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set by the previous call, so the icon ends up
                    // tinted with primaryColor.
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, redraws the indicator, and
     * stores the name under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this screen's
     * playlist; otherwise play is shown. The two are shown in turn, and each view is looked up
     * once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a bound cache service, or with a null or empty file name. Otherwise it is true
     * only when a file exists at the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the one recorded as failing; while nothing is recorded,
     * every non-null URL passes.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending sound request and asks the user to open the system write-settings screen
     * for this package. canWriteSettings is true below API 23, so this path runs only on API 23
     * and up, where that screen exists. OK leads to onActivityResult with code 50; cancel, the
     * negative button or back clear the pending request.
     */
    private void requestSettingsAndSetSound(int type, int id) {
        pendingRequestType = type;
        pendingRequestCode = id;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. With no
     * service playlist, the new one is simply handed over. If the service's playlist isEqualTo
     * this screen's playlist field, only the playback state is copied. If it holds a playlist that
     * is not isSameAs the new one, nothing changes and the service keeps it. Otherwise the current
     * index is carried over first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.flush();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item still matches the playing
                    // item. Otherwise the playing item is looked up in the new list, first as an
                    // item, then by URL. Example: the service reports index 3 but plays what the
                    // new list has at 5, so 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use with empty text, and after
     * that only its text is swapped.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Takes primaryColor from the given title color. For -1 it uses the toolbar theme's primary
     * color instead, and leaves the color unchanged if that theme attribute is missing.
     * secondaryColor becomes the theme's accent for primaryColor, or primaryColor itself. Play,
     * pause, previous, next, the title and both times take primaryColor. Shuffle and repeat take
     * secondaryColor until updateModeIndicators retints them by mode.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, toolbarTheme));
                primaryColor = titleColor;
            }
        } else {
            primaryColor = titleColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, toolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, and the item is not a live stream. For a ringtone (type 1) it also checks that the
     * device has a phone. Each failure shows a long toast and stops. Otherwise SetRingtoneService
     * receives the item, the playlist's audio folder and the type.
     */
    private void setAsSound(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && (type == 1)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves this screen's cursor to the position, then plays only if the adapter has an item there
     * and a service reference exists. The service gets the playlist with autostart off and a play
     * intent carrying the index. When not yet connected, the service is also bound and the
     * connection callback refreshes the UI; otherwise the UI refreshes at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? ((AudioItem) adapter.getItem(position)) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", position);
            startService(intent);

            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            titleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes a sound type, not a request code: 1 gives the ringtone label, 2 the notification sound
     * and 4 the alarm sound. Any other value, including the alarm request code 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resid;
        if (type != 4) {
            switch (type) {
                case 1:
                    resid = R.string.ringtone;
                    break;
                case 2:
                    resid = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        } else {
            resid = R.string.alarm_sound;
        }
        return getString(resid);
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState and
     * refreshPlaybackUi still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers an empty playlist carrying this screen's key, id and current modes with the
     * playlist manager. It then asks the manager to expand the resource arrays for files, titles,
     * descriptions and types and save the result to the JSON file. The refresh progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio485933_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio485933/playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio485933_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio485933_track_files);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio485933_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio485933_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio485933_track_types);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485933_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the list adapter on first use and later swaps its playlist, then scrolls back to the
     * saved row. A launch autoplay track, or track 0 when pendingRefresh is set, starts only if
     * the service is stopped, or paused on another playlist, so running playback is not
     * interrupted. The autoplay position is consumed even when nothing starts, and with neither
     * request the method returns early.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio485933));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Shuffle and repeat settings go to this named preferences file, which is separate from the
     * per-activity file that restoreListPosition and saveListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. getSavedRepeatMode returns a mode whenever a preferences object
     * exists, defaulting to OFF, so the playlist, service and OFF fallbacks apply only when it
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; valueOf throws IllegalArgumentException if the stored string is
     * not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key reads as SEQUENTIAL; valueOf throws IllegalArgumentException if the stored
     * string is not the name of a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the row saved by saveListPosition from the activity's own preferences, defaulting to
     * 0, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, as with an empty list or no fully visible row, is
     * stored as 0. With a playlist it also stores the playback state name and the current track
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Zeroes the seek bar and the time label; the seek bar is looked up only if it is not yet
     * cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether or not it is
     * playing; false with no service or no local playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings check, so this reports true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now. When the menu has not been created yet, it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the refresh action view, if there is one, and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist and has a
     * track, the bar's max becomes the duration and the position and total time are shown, with -1
     * shown as "0:00". The one-second updater starts if the service is playing. When the service
     * does not hold this playlist, the controls reset to the no-track state and blinking stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is written only when no title view is cached, no title is
                    // known, or the title shows the no-track text, so a newer broadcast title is
                    // not overwritten.
                    if (titleView == null || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Installed on every call, replacing the earlier listener. Only user drags seek,
                // and only while the service still holds this playlist, though the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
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

    /**
     * Hands the current playlist to the manager's static slot, then asks the manager to save it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.action.SAVE",
                null, this, Audio485933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485933_playlist.json");
        Audio485933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the resolved modes, with the saved preferences taking priority.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing unless the time label is known. Then it stops the timer and forces the label
     * visible, so the blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id is the track position, which onContextItemSelected reads back. The
     * info entry needs a real item, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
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
        return getString(R.string.Audio485933_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen: if writing is now allowed, a pending sound request retries
     * through requestWriteAndSetSound, which still checks the storage permission. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry setting the sound
                if ((pendingRequestType != -1) && (pendingRequestCode != -1)) {
                    requestWriteAndSetSound(pendingRequestType, pendingRequestCode);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or at 0 without a
     * playlist. Previous and next go to the service only when it holds this playlist; otherwise
     * they move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Item id -1 marks an entry that is not a track action, so it goes to the base class.
     * Otherwise the group picks the action and the id is the track position. Group 6 opens the
     * info dialog; every other listed group is handled here and returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                boolean logEvent = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // When settings are writable, sound requests go straight to the
                            // storage permission step; when they are not, they go through the
                            // write-settings screen first.
                            if (canWriteSettings()) {
                                requestWriteAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, id);
                            } else {
                                requestSettingsAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, id);
                            }
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestWriteAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, id);
                            } else {
                                requestSettingsAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, id);
                            }
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestWriteAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_ALARM, id);
                            } else {
                                requestSettingsAndSetSound(MY_PERMISSIONS_REQUEST_WRITE_ALARM, id);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // intent stays null when there is nothing to share, and msgResId then
                            // holds the error text; msgResId 0 means no error.
                            Intent intent = null;
                            int msgResId = 0;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String nowPlaying = buildNowPlayingText(audioItem);
                                    // buildNowPlayingText returns "" for an item with neither
                                    // title nor URL, so the app name is shared instead.
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    msgResId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                msgResId = R.string.error_no_playlist;
                            }
                            if (intent != null) {
                                startActivity(intent);
                            } else if (msgResId != 0) {
                                Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    // Download then play. A play intent carrying the track index, playlist id,
                    // manager prefix, title and a pending intent for the manager's load of the
                    // JSON file is wrapped in a pending intent. The cache download fires that
                    // pending intent when it finishes. Without a bound cache service, the download
                    // is requested by intent with AUTOPLAY set.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Two separate request codes from RequestCodes keep the
                                // load and play PendingIntents from being merged with each other
                                // or with earlier ones.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio485933_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio485933_PlaylistManager.createLoadIntent(this,
                                        "Audio485933_playlist.json");
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent intentOnFinish = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (intentOnFinish != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, intentOnFinish);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", intentOnFinish);
                                        startService(intent);
                                    }
                                    logEvent = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only, through the bound cache service, or by intent with AUTOPLAY
                    // false when none is bound.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadFile(audioItem.url);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without one nothing happens.
                    case 13:
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Both groups play the track at the position.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        logEvent = true;
                        break;
                    // Pause applies only when the service holds this playlist and the position is
                    // its current track.
                    case 16:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Stop applies only when the service holds this playlist and the position is
                    // its current track.
                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // For the current track of the service's playlist, this rewinds to 0. In
                    // either branch the cached size for the URL is reset to 0 when a cache service
                    // is bound. The list is redrawn only if one of those steps ran.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean handled = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUrl(id), 0);
                                }
                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(id), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached copy through the bound service, or by intent when none is
                    // bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", audioItem.url);
                                    startService(intent);
                                } else {
                                    cacheService.deleteItem(audioItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (logEvent) {
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved dialog and menu state, reads the autoplay
     * extra and picks the playlist source. After that it applies volume keys, the ad, the display
     * rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio485933_activity_title);

        // The stub is filled with the music controls layout; NO_ID leaves the inflated root with
        // the id from its own layout rather than overriding it.
        ViewStub barStub = (ViewStub) findViewById(R.id.music_controls);
        if (barStub != null) {
            barStub.setLayoutResource(R.layout.music_controls);
            barStub.setInflatedId(View.NO_ID);
            View barView = barStub.inflate();
            if (barView == null) {
                barStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since later code uses recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameRes(this);
        }

        // Becomes true when the info dialog was showing or a fetch was under way; it makes the
        // playlist load below ask for a maximum age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // While the manager is already loading or expanding, no new request is sent. A fresh start
        // only recomputes the expandable flag, and an ongoing expansion shows the refresh
        // progress.
        if (!Audio485933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485933_track_types, R.array.Audio485933_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is normally 86400000 ms, one day, and 0 while the info dialog is
                // showing or being restored.
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio485933/playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio485933_track_files,
                        R.array.Audio485933_track_titles,
                        R.array.Audio485933_track_descriptions,
                        R.array.Audio485933_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio485933_track_types, R.array.Audio485933_track_files);
            }
            if (Audio485933_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Allow hardware keys to control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady may change them later.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in _trackInfoView for onPrepareDialog, and OK or cancel
     * clears showingTrackInfo. The progress dialog's cancel stops the running task and removes the
     * dialog, so a later request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INFO:
                _trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with no task running leaves the dialog and gettingTrackInfo
                        // as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is forced onto the bar. The refresh item stays only while needRefreshAction
     * holds, and a deferred progress request is replayed once the item is found. The base class's
     * three-argument onCreateOptionsMenu supplies the return value.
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * Stops any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items need a playlist to count as handled. Shuffle items apply the mode but report
     * unhandled, so the base class also sees them. Stop always reports handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's current title unless it is the no-track text, and appends the
            // URL for streams. For example, title "Song" on a stream gives the listening_to text,
            // a space and the URL. Without a service track it uses this playlist's current item,
            // and an empty result falls back to the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
     * Keeps the visible row for restoreListPosition and ends the configuration-change window
     * opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills the title,
     * falling back to track_has_no_title, and shows the artist, album, year, stream and
     * description rows only when their text is non-empty. For the progress dialog it starts the
     * fetch that matches gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_INFO) {
            if (showingTrackInfo && (_trackInfoView != null)) {
                TextView titleText = (TextView) _trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View heading = _trackInfoView.findViewById(R.id.artist_heading);
                View line = _trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) _trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = _trackInfoView.findViewById(R.id.album_heading);
                line = _trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) _trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = _trackInfoView.findViewById(R.id.year_heading);
                line = _trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) _trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = _trackInfoView.findViewById(R.id.shoutcast_heading);
                line = _trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) _trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = _trackInfoView.findViewById(R.id.description_heading);
                line = _trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) _trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown, and
                        // the restore is posted so it runs after the text is laid out.
                        final ScrollView scrollView = (ScrollView) _trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                // A live stream is queried for stream info unless its URL failed before; in that
                // case the dialog shows at once without stream details.
                if (audioItem.source.isLive()) {
                    if (hasNewBadHtml(audioItem.url)) {
                        gettingTrackInfo = audioItem;
                        ShoutcastInfoListener callbacks = new ShoutcastInfoListener() {
                            @Override
                            public void shoutcastInfoUpdated(ShoutcastInfo result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void shoutcastInfoFailed(String url, int code) {
                                // Only codes -1 and -3 are remembered; other failures leave
                                // lastBadHtml as it is, so the next request tries again.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfo = audioItem;
                TrackInfoListener callbacks = new TrackInfoListener() {
                    @Override
                    public void trackInfoUpdated(String[] fileInfo) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = audioItem.title;
                        if (fileInfo != null) {
                            if (fileInfo[0] != null && fileInfo[0].length() > 0) {
                                trackInfoTitle = fileInfo[0];
                            }
                            trackInfoArtist = fileInfo[1];
                            trackInfoAlbum = fileInfo[2];
                            trackInfoYear = fileInfo[3];
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_INFO);
                    }
                };
                // Asset items are read through an asset file descriptor; any other item goes to
                // FileInfoTask with its URL.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    trackInfoTask = task;
                    try {
                        String filename = audioItem.url;
                        String folder = (playlist != null) ? playlist.audioFolder : null;
                        // With folder "audio" and file "a.mp3" the asset path is "audio/a.mp3"; a
                        // null or empty folder uses the file name alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(callbacks);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.url});
                return;
            }
            // With no item to fetch, the progress dialog is removed on the handler's next turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the sub-item that matches the current shuffle mode and the one that matches the
     * repeat mode; OFF and any other mode select the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemIdToSelect = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemIdToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemIdToSelect = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemIdToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemIdToSelect);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, which maps to sound types 1, 2 and 4. A cancelled
     * request gives empty results, so nothing is set. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, save as ringtone
                    setAsSound(pendingRequestCode, 1);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, save as notification sound
                    setAsSound(pendingRequestCode, 2);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, save as alarm sound
                    setAsSound(pendingRequestCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Runs only for an expandable playlist, and also resumes ads. An EXPANDED status runs the
     * expansion again, and a SAVED status reloads the JSON with a one-day maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio485933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is up. The keys here must match
     * those onCreate reads, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && _trackInfoView != null) {
            View scrollView = _trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless it is already bound or binding, and
     * registers each local receiver once. It then refreshes the UI at once from whatever service
     * reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // playerType is read again from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this,
                    AudioService.class);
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
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters the receivers onStart registered. The cached
     * title and seek bar views are dropped, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio485933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBinding) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls background as it is; the title color goes to
     * applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the request, then asks for storage permission if it is missing, showing a rationale
     * first when the system suggests one. The request type doubles as the permission request code,
     * and onRequestPermissionsResult finishes the job. With the permission already held, it sets
     * the sound at once and clears the request.
     */
    private void requestWriteAndSetSound(int type, int id) {
        pendingRequestType = type;
        pendingRequestCode = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio485933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        return;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Permission has already been granted
        switch (type) {
            case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
                setAsSound(id, 1);
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                setAsSound(id, 2);
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
                setAsSound(id, 4);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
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
     * Receives the playlist manager's replies. A load or an expansion replaces this screen's
     * playlist with the manager's current one, carries over the modes and hands the list to the
     * service. A failed load falls back to expanding, and an ERROR_EXPANDING status hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Called when the playlist manager finishes loading, expanding or saving the playlist
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesSamePlaylist = true;
            if ("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced. A null service forces
                // false, so the later setPlaylist call runs only with a service, and a service
                // without a playlist counts as using the same one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesSamePlaylist = false;
                }
                // The modes are resolved before the swap, so any fallback still reads the old
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio485933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Only the loaded path saves and refreshes playback; the expand request
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceUsesSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    shouldRefreshPlaybackUi();
                    refreshPlaybackUi();
                    moveTrackingOverlay();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheActive();
                }
                return;
            }
            if ("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Try expanding the file
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio485933_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceUsesSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isCacheActive();
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app833312.Audio485933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws on
                // anything else.
                String statusString = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            isCacheActive();
        }
    }

    /**
     * Follows the playback service's broadcasts, but only while the service holds this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that are not about this activity's playlist
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and name a PlaybackState constant, since valueOf
                // is applied to it directly.
                String stateString = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and a zero time before playback begins.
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
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title unless the title already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshPlaybackUi();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time label jump to the broadcast position; without a seek bar
            // nothing is shown.
            if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                moveTrackingOverlay();
                return;
            }
            if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String newText = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A non-empty text is blanked while the
                // service is stopped and the current title is not the no-track text.
                if ((newText != null) && (newText.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
                return;
            }
            // Only an ERROR broadcast gets past this test; it replaces the title with the message
            // when one is given.
            if (!"com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache entries with connectivity and playback on a background
     * thread, reading the activity's fields directly, so activity must be set before execute.
     * Pinned entries stay pinned only with caching allowed and the file present; unpinned
     * downloaded ones become pinned or reset to NONE. With a service, queued entries are
     * downloaded when online and cacheable. Entries marked playing or streaming for other tracks
     * become STOPPED, and the current track follows the service state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio485933 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // allowCaching comes from ConnectivityChecker.isWifi and allowDownload from
                // isOnline; both are read once per run.
                boolean allowCaching = ConnectivityChecker.isWifi();
                boolean allowDownload = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), and isSamePlaylist being false keeps the current-track
                    // step below from running.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(allowCaching && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service, whether or not the cache already had an entry for
                            // it.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded checks run; an entry counts as
                    // changed when its pin is dropped or its downloaded state is resolved.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds; the list redraws only
            // when a run finished uncancelled with a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
