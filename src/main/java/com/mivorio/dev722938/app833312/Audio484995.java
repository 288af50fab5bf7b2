/*
 * Shows one fixed set of audio tracks as a scrolling list with a transport bar, and drives
 * playback through a bound AudioService by starting it with play, pause, stop, previous and next
 * actions and listening to its local broadcasts. The track list is either built straight from four
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by a playlist manager
 * service that hands the result back through static accessors and a broadcast. The playlist field
 * is the state most paths share: the service may be given it, or this screen may adopt the
 * service's own instance when both name the same playlist. Each track row opens a context menu
 * that can set the track as ringtone, notification or alarm sound after a storage and
 * system-settings permission flow, share it, or open a track info dialog filled by a background
 * lookup. A nested task type checks each track's cache entry against files on disk, the network
 * and the current playback state.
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

import com.mivorio.dev722938.app833312.CacheItem.CacheState;
import com.mivorio.dev722938.app833312.Playlist.RepeatMode;
import com.mivorio.dev722938.app833312.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One screen of tracks. It handles its own transport button clicks, row taps and row context menus
 * through the three listener interfaces, and a screen built on it changes its files and resources
 * through the package-private members near the end of the class.
 */
public class Audio484995 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Resolved once in onCreate through AppInfo.getAppNameRes; -1 means it has not been looked up
     * yet. Both share paths pass it to AppInfo.getAppName when they have no track text of their
     * own.
     */
    int appColorId = -1;
    /**
     * Together with pendingTrackIndex, this carries one "set as sound" request across the
     * rationale dialog, the system permission prompt and the write-settings screen. Each step of
     * that flow resets both to -1 when it ends or is cancelled, and onActivityResult resumes only
     * when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors in onCreate; this start value stays only when the theme has no
     * toolbar_theme attribute. accentColor starts the same and is always set again in the same
     * call.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindingInProgress is set before each
     * bindService call so that onStart does not bind twice, and onStop unbinds when either flag is
     * set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private boolean cacheBound;
    /**
     * These four flags gate both the rows added in onCreateTrackMenu and the actions in
     * onContextItemSelected. All start true, and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * The root view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text of the track info dialog. setShoutcastTrackInfo, the
     * tags listener or the no-tags runnable write them, onPrepareDialog reads them, and they are
     * saved and restored across recreation so a reopened dialog shows the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoGenre;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is under way. It is set by the context menu before dialog 3 opens
     * and cleared once a result is shown. onCreate treats its presence in saved state as a lookup
     * that was still running.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask metadataTask;
    /**
     * The URL of the last stream status page whose lookup failed with one of the codes checked in
     * newStreamInfoListener. It is volatile because a listener callback writes it while
     * isNewBadPage reads it, and volatile makes each write visible to other threads.
     */
    volatile String lastBadUrl;
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Lookup
     * callbacks post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * REQUEST_SETTINGS is the activity-result code of the system write-settings screen. The other
     * three serve both as runtime permission request codes and as pendingRequestCode values, and
     * each maps to one RingtoneManager type.
     */
    private static final int REQUEST_SETTINGS = 50;
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private int lastRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra only on a first launch. It is cleared once
     * refreshList or onServiceConnected has acted on it, so a track is auto-played at most once
     * per launch.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while no options menu exists or the list cannot be
     * expanded. startProgressWhenReady remembers an animation request made before the item
     * existed; needRefreshAction decides whether the item is kept in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the manager's loaded or expanded list, or
     * by the service's own instance when both are the same playlist, so code should not hold on to
     * an old reference.
     */
    private Playlist playlist;
    private AudioCacheController trackLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. Several
     * checks compare it with the no_track string to tell "nothing chosen" from a real title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef. If that returns null,
            // audioService stays null and every block below that needs it is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes the bar first, so it shows the service's position and title before any
            // playlist exchange below.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on this list should show a steady time, so any blink started by
                // an earlier update without a service is stopped here.
                if ((isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance, so that the current index and state drawn in the rows
                    // are the ones the service changes. When the service has a different non-empty
                    // list, nothing is exchanged, because another screen's list is playing.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;

                        // Each setPlaylist in this class is followed by trackIndex = 0 and, in
                        // most places, setAutoStart(false).
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        final TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen hands over its own.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play from the launch intent runs here, with no check of the
                // service's state, unlike refreshList. For example, AutoPlayTrack 3 plays row 3
                // and then resets autoPlayTrack to -1 so it does not run again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // getShuffleMode and getRepeatMode may fall back to the service's modes, which only
            // became reachable now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its last value here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own cacheFile() is passed to
            // mergeAndDelete, so the merge goes into the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete(cacheFile());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible; two runs make one full blink.
     * blinkVisible starts false, so the first run hides the view.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports that it is playing, so the loop
     * ends by itself on pause or stop and updatePlaybackUi starts it again. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A stream
     * appends its URL after a space. With no title the URL alone is used. The result is wrapped in
     * the listening_to string, and is empty when the item has neither.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part joins whatever is present with ", ". With no artist,
                // album "Best" and year "2001" give "Song (Best, 2001)"; with only a year it is
                // "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // No title: the URL alone is used, and the stream check above is not reached, so
                // the URL is not added twice.
                title = item.url;
                if ((title != null) && (title.length() > 0)) {
                    text = item.url;
                }
            }
        }

        text = (text.length() > 0) ? getString(R.string.listening_to, text) : "";

        return text;
    }

    /**
     * Gives the label for a RingtoneManager sound type, for the failure toasts of setTrackAsSound.
     * Any other value, such as -1, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int value) {
        int resId;
        switch (value) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + value);
        }

        return getString(resId);
    }

    /**
     * Keeps the request and track in the pending fields, then takes one of three paths. Without
     * storage permission it either explains first through a dialog or asks the system at once; the
     * answer comes back in onRequestPermissionsResult with the same request code. With permission,
     * it maps the code to a RingtoneManager type (1 ringtone, 3 alarm, 2 notification), calls
     * setTrackAsSound and clears the pending pair.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        int sound;

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the pending code at the time of the
                        // click. Cancel or any other button ends the flow by clearing both pending
                        // fields.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio484995.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    sound = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(trackIndex, sound);
                    break;
                case REQUEST_ALARM_SOUND:
                    sound = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(trackIndex, sound);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    sound = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(trackIndex, sound);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. It keeps the request and track, then asks
     * the user before opening the system write-settings screen. onActivityResult with
     * REQUEST_SETTINGS checks canWriteSettings again and, on success, continues with
     * setSoundWithPermission using the kept pair, so the storage permission step follows.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI tells the settings screen which app's write-settings
                        // switch to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                        startActivityForResult(intent, REQUEST_SETTINGS);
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
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Asks the manager service to read playlistFile(), passing ageLimit as MAX_AGE_MILLISECS.
     * PlaylistManagerReceiver reacts to PLAYLIST_LOADED by adopting managerPlaylist(), and to
     * PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFile());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

        startService(intent);
    }

    /**
     * Builds a playlist with no resource tracks, only key, source, modes and an id, and places it
     * in the manager's static slot before starting the service, so it is there when the EXPAND
     * intent is handled. The intent carries the four array resource ids and asks for a save
     * afterwards. The refresh animation runs until a PLAYLIST_EXPANDED broadcast, or an ERROR with
     * status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, getApplicationContext(), managerClass());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = playlistKey();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is the playlist id, so a screen built on this one gets an id of its own.
        builder.playlistId = getClass().getName();

        Playlist newPlaylist = builder.build();

        setManagerPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", trackArrays()[0]);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", trackArrays()[1]);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackArrays()[2]);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays()[3]);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFile());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The dialog stays cancelable, so Back or a tap outside runs cancelListener, which callers use
     * to clear their pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);

        // Both buttons report to the same listener, which tells them apart by the button id.
        alert.setPositiveButton(android.R.string.ok, okListener);
        alert.setNegativeButton(android.R.string.cancel, okListener);
        alert.setOnCancelListener(cancelListener);

        alert.create().show();
    }

    /**
     * getPreferences gives a private file for this activity alone, separate from getActivityPrefs.
     * A missing "listIndex" scrolls to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, such as an empty list or no row fully on
     * screen, is stored as 0. When a playlist exists it also stores its playback state name and
     * current index. commit writes at once, before the activity can be stopped.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", pos);
                if (playlist != null) {
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    ed.putString("playerState", playbackState.name());

                    int currentTrack = playlist.getCurrentIndex();
                    ed.putInt("currentTrack", currentTrack);
                }
                ed.commit();
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent is started, so the
     * service saves this screen's current list to playlistFile().
     */
    private void savePlaylist() {
        Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", playlistFile());

        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the row current in our playlist, then looks the item up through the adapter. Playback
     * starts only when the adapter has an item at that row and a service is bound: the service
     * gets our playlist and a play intent carrying the row index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes setTrackTitle look it up again and makes
                // updatePlaybackUi read the new title from the service, since it tests
                // trackTitleView == null.
                trackTitleView = null;

                // With no live connection, the play intent itself is used to bind, and
                // onServiceConnected refreshes the bar. Otherwise the bar is refreshed now.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }

        }
    }

    /**
     * The time view is made visible along with the start, so blinking begins from a shown state.
     */
    private void startBlinking() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference; a layout
     * without it makes the whole method do nothing. When the service holds this list, the bar
     * follows the service: enabled, its maximum set to the duration, the position and times filled
     * in, and the title refreshed only when none has been read yet. Otherwise the bar is reset to
     * "no track" with a blinking time.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    seekBar.setEnabled(true);

                    if (audioService.hasTrack()) {
                        final int duration = audioService.getDuration();

                        seekBar.setMax(duration);

                        // The service's title is read only when there is no cached view, no status
                        // yet, or the status still says no_track. That way an error or stream text
                        // already shown is not overwritten on every refresh.
                        if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }

                        final int position = audioService.getPosition();

                        String text;

                        if (position != -1) {
                            seekBar.setProgress(position);
                            text = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(0);
                            text = "0:00";
                        }
                        setCurrentTimeText(text);

                        text = "0:00";
                        final int totalTime = audioService.getDuration();

                        if (totalTime != -1) {
                            text = TimeFormatter.format(totalTime);
                        }

                        setTotalTimeText(text);

                        // Starts the once-a-second progressUpdater loop, which stops by itself
                        // when playback stops.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // A SeekBar keeps one change listener, so attaching it on each refresh
                    // replaces the previous one. Only user drags seek, and only while the service
                    // still holds this list; programmatic progress changes are ignored.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Do nothing.
                        }

                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                            if (audioService == null) {
                                return;
                            }

                            if (fromTouch) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String text = TimeFormatter.format(progress);
                                setCurrentTimeText(text);
                            }
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Do nothing.
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());

                    return;
                }
            }

            // This list is not in the service, or no service is bound: the controls go idle, and
            // the rows are redrawn so no row is marked as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            startBlinking();

            final RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; in every
     * other case the play button shows. Exactly one of the two is visible when both views exist,
     * and each view is looked up once and then kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and isSameAs matches the two. Playback
     * state is not checked, so a paused or stopped service still holding this list also gives
     * true.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSameAs(servicePlaylist);
            }
        }

        return false;
    }

    /**
     * statusText is updated even when the view is missing, so the text survives for
     * onSaveInstanceState and later comparisons.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * The primary tint marks shuffle as on, the accent tint as off. SHUFFLE keeps the current
     * image and only changes its tint; the other modes also reset the image.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat of one track uses its own image; repeat of all uses the plain repeat image with the
     * primary tint, and OFF or any other mode uses the accent tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this screen's list and reshuffles it when turning shuffle on. The service's
     * list gets the same mode, but it is shuffled only when ours is null or sharesTracks reports
     * that the two share no tracks; otherwise the shuffle of our list above stands. SEQUENTIAL
     * reorders neither list. The mode is saved under PLAYLIST_MODE, which getShuffleMode reads
     * first, and the toast appears only for a non-empty message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean isNewList;
                if (playlist == null) {
                    isNewList = true;
                } else {
                    isNewList = !servicePlaylist.sharesTracks(playlist);
                }
                if (isNewList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this screen's list, updates the icon and saves it
     * under REPEAT_MODE, which getRepeatMode reads first. Menu choices pass no message and show no
     * toast; the repeat button passes one.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering and unregistering receivers in
        // onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleRes());

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady
            // later looks up R.id.music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must exist before refreshList or restoreListPosition
        // run below.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appColorId == -1) {
            appColorId = AppInfo.getAppNameRes(this);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a first launch, not after recreation, so a rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        boolean trackInfoWasVisible = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingInfoItem means a track info lookup was still running, which affects
            // the age limit chosen below.
            trackInfoWasVisible = (pendingInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoGenre = savedInstanceState.getString("TrackInfoGenre");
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
        }

        autoPlayFirst = false;

        // When the manager is idle, the list is either loaded by the manager (expandable) or built
        // here at once from the four arrays. When it is already loading or expanding, this screen
        // waits for its broadcast and only restarts the refresh animation if it is expanding.
        if (!managerIsLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The usual age limit is 86400000 ms (24 hours). When the info dialog was showing
                // or a lookup was running, 0 is passed instead.
                long ageLimit = (!showingTrackInfo && !trackInfoWasVisible ? 86400000L : 0L);
                loadPlaylist(ageLimit);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.key = playlistKey();
                builder = builder.fromResources(this, trackArrays()[0], trackArrays()[1], trackArrays()[2], trackArrays()[3]);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After recreation these values came from saved state, so they are computed only
                // on a first launch.
                playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);
                needRefreshAction = playlistExpandable;
            }

            if (managerIsExpanding()) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar_theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Holds the saved shuffle and repeat modes under a fixed file name. It is separate from the
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then restores the saved
     * scroll row. A pending auto-play starts only if the service is stopped, or is paused on
     * a different playlist. That way a track already playing from this list is not restarted.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist, rowLayout()));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a bound service, pending auto-play values are kept, and onServiceConnected acts
        // on them instead.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when the check above did not play, so a playing track or a paused
                // track of this list is left alone and not retried later.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so autoPlayFirst is left untouched.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Reads the saved name, with OFF when none is stored. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant. Null is returned only when the
     * preferences object is null.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        } else {
            mode = null;
        }

        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * The saved preference wins. Without it, the mode comes from this screen's list, then from the
     * service, and OFF is the last fallback.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: saved value, then this screen's list, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops: storage mounted, a
     * playlist, a valid index, not a live stream, and, for ringtones only, a phone-capable device.
     * The work itself is left to SetRingtoneService, which gets the item, the playlist's audio
     * folder and the type. Its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

            return;
        }

        // A local copy, so the checks and the intent below all use the same list even if the field
        // is replaced.
        final Playlist playlist = this.playlist;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!canSetRingtone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu checks so the animation starts once the
     * menu is built; the flag is also kept across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE. A missing telephony service counts
     * as able.
     */
    private boolean canSetRingtone() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Below API 23 apps need no special grant to write system settings, so the check applies only
     * from Marshmallow on.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With real stream info, the dialog title is the item title, two line separators and the
     * current song, for example "Radio" then a blank line then "Tune". The shoutcast section lists
     * status, current and unique listeners, peak, maximum and bitrate, one per line; a
     * streamStatus of 0 reads as offline. The comparison with ShoutcastInfo.empty() is by
     * reference. Other fields are cleared, and the description comes from itemDescription so a
     * screen built on this one can change it.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoGenre = "";
        trackInfoDescription = itemDescription(item);
    }

    /**
     * Clearing metadataTask first makes a later cancel of the progress dialog do nothing, since
     * its listener acts only while a task exists. The dialog work is posted to uiHandler, so it
     * runs on that handler's thread even when this is called from a lookup callback. It closes the
     * progress dialog, fills the fields and opens the info dialog at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadPage(item.url);
                }
            });
        }
    }

    /**
     * Hands a new list to the service while keeping its current track. The receiver assigns the
     * new list to the playlist field before calling this, so playlist and newPlaylist are the same
     * object here. If the service's list is another playlist, the service is left alone. For
     * example, when the service's index 4 no longer matches its current item, that item is
     * searched in the new list, first as an item and then by URL; a hit at 7 becomes the new
     * current index, and a miss leaves the index unchanged.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.flush();

                if (!playingList.isEqualTo((Object) playlist)) {
                    if (!playingList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = playingList.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.tracksMatch(playingList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so rows and saved state
                // show it as playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, or when its list matched the new one; the
            // early return above skips this.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Gets the manager's answers. LOADED and EXPANDED adopt managerPlaylist(); NOT_LOADED starts
     * an expansion; an ERROR carrying status ERROR_EXPANDING ends the refresh animation.
     * PLAYLIST_SAVED is in the filter but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // list or holds the same playlist as the old one.
                boolean isPlayingList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = managerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes from preferences are applied on top of whatever the loaded file
                    // held, so the user's last choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list goes back to the manager and is saved again.
                    savePlaylist();

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if ((isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }
                }
            } else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Nothing usable was loaded, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean isPlaylistBeingPlayed = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = managerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike the LOADED branch, nothing is saved here; the expand request already
                    // asked the manager to save afterwards.
                    if (isPlaylistBeingPlayed) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The animation stops even when no list arrived.
                stopRefreshAnimation();
            } else if ((managerPrefix() + "broadcast.ERROR").equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);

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
     * Every service broadcast is dropped unless the service holds this screen's list, so another
     * screen's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (!isThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons, blink and time for itself, and the rows are redrawn
                // after the switch for every state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While a track prepares, the pause button shows, the time blinks at "0:00"
                    // and the title comes from the service.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The full refresh also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;

                    // A stopped track shows the play button and a blinking "0:00". A real title is
                    // blanked, but an existing no_track text is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Stopping the blink keeps the paused time steady.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, any title other than
                // no_track becomes blank, so after a stop that blanked the title, a new text still
                // gives "".
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
            intent.getAction();
        }
    }

    /**
     * Binds with the START action unless a binding already exists or is under way. It registers
     * three receivers with the in-process LocalBroadcastManager, each only while its field is
     * null, so the registrations in onStart stay paired with the removals in onStop. The closing
     * updatePlaybackUi shows the idle bar until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(managerPrefix() + "broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * pendingInfoItem is saved only while a lookup is running, which is how onCreate tells whether
     * one was. The scroll offset is read from the live view only while the info dialog shows;
     * otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoGenre", trackInfoGenre);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * The visible row is saved on every pause, so it is restored when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Only expandable lists reload on restart: the manager's EXPANDED status leads to a new
     * expansion, and SAVED to a load with a 24-hour age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ageLimit = 86400000L;
                loadPlaylist(ageLimit);
            }
        }
    }

    /**
     * Saves the list unless the manager is busy. It cancels the cache task, unbinds even a binding
     * still in progress, and unregisters all three receivers. The cached seek bar and title view
     * are dropped, so the next updatePlaybackUi looks them up again and reads the title from the
     * service.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!managerIsSavingOrExpanding())) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingInProgress) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before super.onDestroy, so no callback of it finds an item still
        // waiting.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * For the three sound codes, the track is set only when the first result is a grant; an empty
     * result array, which Android gives when the request is interrupted, counts as a refusal. Any
     * other code goes to the superclass. The pending pair is cleared in every case, so one answer
     * ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
            case REQUEST_NOTIFICATION_SOUND:
            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    int sound;

                    switch (requestCode) {
                        case REQUEST_RINGTONE:
                            sound = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_ALARM_SOUND:
                            sound = RingtoneManager.TYPE_ALARM;
                            break;
                        case REQUEST_NOTIFICATION_SOUND:
                            sound = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        default:
                            sound = -1;
                            break;
                    }

                    setTrackAsSound(pendingTrackIndex, sound);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The result code of the write-settings screen is not used; canWriteSettings is checked again
     * instead. On success the kept request goes on to the storage permission step, and otherwise
     * the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes());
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The content ad is loaded again into the same container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is always shown as a toolbar action with its icon, or removed. The refresh
     * item stays only for expandable lists, and an animation asked for before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean success = super.onCreateOptionsMenu(inflater, menu, false);
        return success;
    }

    /**
     * Ticks the submenu choices that match the current modes; any repeat mode other than one track
     * or all tracks ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
            // The service's current track is used whenever the service has one, even from another
            // screen's list; a stream adds its URL. Without one, this screen's current item is
            // formatted by formatNowPlaying. With no text at all, the app name is shared.
            case R.id.share:
                String text = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isStream()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = formatNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appColorId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The row position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle choices leave handled false, so the superclass still gets the item after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices act, and count as handled, only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play gives the service this screen's list and the current index, or 0 without a playlist.
     * Previous and next go to the service only while it holds this list; otherwise only the
     * current row of our list moves and the rows are redrawn, with no playback. The repeat button
     * cycles OFF, one track, all tracks, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackSelected(int track) {
        if (track < 0) {
            return;
        }

        playTrackAt(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each context item picks the action, and the item id carries the track row,
     * as onContextItemSelected expects.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * Nothing is added for an invalid row. The info entry needs a real item, and the ringtone
     * entry also needs a phone-capable device.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int track) {
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                AudioItem item = playlist.getItem(track);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_MENU_ID, track, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && canSetRingtone()) {
                    menu.add(RINGTONE_MENU_ID, track, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_MENU_ID, track, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_MENU_ID, track, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_MENU_ID, track, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track row given to menu.add; -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int id = item.getGroupId();
        switch (id) {
            case TRACK_INFO_MENU_ID:
                // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup for
                // pendingInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case RINGTONE_MENU_ID:
                // Without the right to write settings the user goes through the settings screen
                // first; otherwise the storage permission step comes next.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;

            case NOTIFICATION_MENU_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case ALARM_MENU_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case SHARE_MENU_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            String nowPlaying = formatNowPlaying(i);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appColorId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                // For a cacheable, non-live track, a play intent for this row, playlist and
                // manager is wrapped in a PendingIntent and handed to the cache download, with a
                // second PendingIntent that reloads the manager's list. Each PendingIntent gets a
                // fresh RequestCodes.next() code; Android matches PendingIntents by request code
                // and intent without their extras, so equal codes could make both downloads share
                // one intent. Without a bound cache service the download is started through an
                // intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable()) {
                        if (!selectedItem.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                            }
                            Intent loadIntent = managerLoadIntent(playlistFile());
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable()) {
                        if (!selectedItem.source.isLive()) {
                            // Same download without autoplay, through the bound service when there
                            // is one.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(selectedItem.url);
                            }
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            cacheService.cancelDownload(i.url);
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", currentItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(currentItem.url);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only on the track the service is playing from this list; any other
                // row leaves intent null and sends nothing.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            boolean isSameItem = playlist.isCurrentTrack(position);
                            if (isSameItem) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);

                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;

            case 17:
                // Set to null again so a leftover intent from an earlier case can never be sent.
                intent = null;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            boolean isSameItem = playlist.isCurrentTrack(position);
                            if (isSameItem) {
                                audioService.trackIndex = 0;
                                audioService.setAutoStart(false);

                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                        }
                    }
                }
                if (intent != null) {
                    startService(intent);
                }
                break;

            case 18:
                boolean clearBookmark = false;
                // With a service bound, the service's current track of this list is rewound to 0
                // and its cache size set to 0; any other row only has its cache size reset. The
                // rows are redrawn when either happened.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            clearBookmark = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                            clearBookmark = true;
                        }
                        if (clearBookmark) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports handled, even when its checks left nothing to do.
        return true;
    }

    /**
     * True for a non-null URL other than the last failed one; a null URL gives false.
     */
    private boolean isNewBadPage(String url) {
        boolean result = (url != null && !url.equals(lastBadUrl));
        return result;
    }

    /**
     * One Toast is reused, so a quick second message replaces the text on screen instead of
     * queueing behind the first.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Managed dialogs: showDialog builds each id once through this method until removeDialog drops
     * it, and onPrepareDialog runs each time it is shown. Closing the info dialog clears
     * showingTrackInfo, so its scroll offset is no longer saved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.track_info_dialog_title);
                alert.setView(trackInfoView);

                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = alert.create();

                break;
            case 3:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task runs: it stops the task and removes the
                        // dialog, so the next showDialog(3) builds a fresh one and starts a new
                        // lookup.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = pdlg;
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

        // Dialog 2 is filled from the trackInfo* fields each time it opens; any section whose text
        // is empty is hidden with its heading and line.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows track_has_no_title.
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    tv.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                showInfoSection(R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackInfoGenre);

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                ((TextView) heading).setText(descriptionHeading());
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out;
                            // trackInfoScrollY is 0 for fresh info or the saved offset after
                            // recreation.
                            scrollView.post(new Runnable() {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a lookup each time it is shown. Live streams ask for status info
            // unless their URL is the last failed one, in which case the dialog opens at once with
            // empty info. Other items are read for tags, from assets or from a file path.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLive()) {
                    if (isNewBadPage(infoItem.url)) {
                        pendingInfoItem = infoItem;

                        StreamInfoTask task = new StreamInfoTask(newStreamInfoListener(infoItem));
                        metadataTask = task;
                        task.execute(infoItem.url);
                    } else {
                        showTrackInfo(infoItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingInfoItem = infoItem;

                    TrackInfoListener listener = newTrackInfoListener(infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String name = infoItem.url;
                            // A non-empty audio folder becomes a path prefix, so folder "audio"
                            // and URL "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(newNoTagsRunnable(infoItem));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        metadataTask = task;
                        task.execute(infoItem.url);
                    }
                }
            } else {
                // With no item to look up, only the progress dialog is closed.
                if (uiHandler != null) {
                    uiHandler.post(newTrackInfoErrorRunnable());
                }
            }
        }
    }

    /**
     * The playlist manager service of this screen; its actions and broadcasts begin with
     * managerPrefix(). The members down to rowLayout() name this screen's own manager, files and
     * resources, and a screen built on this one overrides each of them.
     */
    Class<?> managerClass() {
        return Audio484995_PlaylistManager.class;
    }

    String managerPrefix() {
        return Audio484995_PlaylistManager.getPrefix();
    }

    Playlist managerPlaylist() {
        return Audio484995_PlaylistManager.getLoadedPlaylist();
    }

    void setManagerPlaylist(Playlist newPlaylist) {
        Audio484995_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    PlaylistStatus managerStatus() {
        return Audio484995_PlaylistManager.getStatus(this);
    }

    boolean managerIsExpanding() {
        return Audio484995_PlaylistManager.isExpanding(this);
    }

    boolean managerIsLoadingOrExpanding() {
        return Audio484995_PlaylistManager.isLoadingOrExpanding(this);
    }

    boolean managerIsSavingOrExpanding() {
        return Audio484995_PlaylistManager.isSavingOrExpanding(this);
    }

    Intent managerLoadIntent(String filename) {
        return Audio484995_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The track arrays: files, titles, descriptions and types, in that order.
     */
    int[] trackArrays() {
        return new int[]{R.array.Audio484995_track_files, R.array.Audio484995_track_titles, R.array.Audio484995_track_descriptions, R.array.Audio484995_track_types};
    }

    /**
     * The one file name used for the manager's load, expand and save requests and for the load
     * intent attached to downloads.
     */
    String playlistFile() {
        return "Audio484995_playlist.json";
    }

    /**
     * Merged into the shared cache file when the cache service connects.
     */
    String cacheFile() {
        return "Audio484995_cache.dat";
    }

    String playlistKey() {
        return "Audio484995/playlist_0";
    }

    int titleRes() {
        return R.string.Audio484995_activity_title;
    }

    int rowLayout() {
        return R.layout.audio_list_row_audio484995;
    }

    /**
     * The heading of the track info dialog's last section, and what it shows of a live stream.
     */
    int descriptionHeading() {
        return R.string.track_info_description;
    }

    /**
     * Used only for stream info; the tag and no-tags paths read item.description directly.
     */
    String itemDescription(AudioItem item) {
        return item.description;
    }

    /**
     * Shows a section of the track info dialog with its text, or hides it when the text is empty.
     */
    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView)trackInfoView.findViewById(textId);
        tv.setText(text);
        tv.setVisibility(visibility);
    }

    /**
     * The listener of infoItem's stream status lookup. It remembers a failed status page that
     * asking again won't mend, so that page is not asked again.
     */
    ShoutcastInfoListener newStreamInfoListener(final AudioItem infoItem) {
        return new ShoutcastInfoListener() {
            @Override
            public void shoutcastInfoUpdated(ShoutcastInfo info) {
                // showTrackInfo clears the task, closes the progress dialog and opens the info
                // dialog.
                showTrackInfo(infoItem, info);
            }

            @Override
            public void shoutcastInfoFailed(String url, int code) {
                if ((code == -1) || (code == -3)) {
                    lastBadUrl = url;
                }
            }
        };
    }

    /**
     * The listener of infoItem's tags lookup.
     */
    TrackInfoListener newTrackInfoListener(final AudioItem infoItem) {
        return new TrackInfoListener() {
            @Override
            public void trackInfoUpdated(final String[] info) {
                // Cleared before the post, so a cancel of the progress dialog in the meantime does
                // nothing.
                metadataTask = null;
                pendingInfoItem = null;

                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            // Expected order is title, artist, album, year, genre. Fewer
                            // than five entries, or an empty title, falls back to the
                            // item's own title.
                            if ((info != null) && (info.length >= 5)) {
                                trackInfoTitle = ((info[0] != null) && (info[0].length() > 0)) ? info[0] : infoItem.title;
                                trackInfoArtist = info[1];
                                trackInfoAlbum = info[2];
                                trackInfoYear = info[3];
                                trackInfoGenre = info[4];
                            } else {
                                trackInfoTitle = infoItem.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoGenre = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = infoItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    });
                }
            }
        };
    }

    /**
     * Shows infoItem without tags, when its file cannot be opened.
     */
    Runnable newNoTagsRunnable(final AudioItem infoItem) {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                trackInfoTitle = infoItem.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoGenre = "";
                trackInfoShoutcast = "";
                trackInfoDescription = infoItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);
            }
        };
    }

    /**
     * Ends a track info lookup that has no item.
     */
    Runnable newTrackInfoErrorRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
            }
        };
    }

    /**
     * The lookup task is over: there is nothing left for the progress dialog to cancel.
     */
    void dismissInfoProgress() {
        metadataTask = null;
    }

    /**
     * The info dialog opens new track info at its top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * No item is waiting for its track info any more.
     */
    void clearInfoRequest() {
        pendingInfoItem = null;
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The theme color always goes on to
     * applyThemeColors, which resolves it from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    /**
     * Works out primaryColor, from the toolbar theme when themeColor is -1, and keeps the old
     * value when the theme has no toolbar_theme. accentColor comes from that theme with
     * primaryColor passed along, or equals primaryColor when there is none. Transport buttons and
     * texts take the primary color, while shuffle and repeat take the accent until their update
     * methods tint them by mode.
     */
    private void applyThemeColors(int themeColor) {
        int themeResId;

        if (themeColor == -1) {
            themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeResId));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        accentColor = primaryColor;

        themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeResId), primaryColor);
        }

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Checks each track's cache entry against files on disk, wifi, the network and the service's
     * playback, and returns whether any entry changed; onPostExecute then redraws the rows. The
     * cancel flag is checked before each track, so a cancel from onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio484995 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            String url;
            boolean changed = false;
            boolean cached;

            final Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service, there is nothing to check, and false is
            // returned.
            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return Boolean.valueOf(changed);
            }

            boolean usingWifi = ConnectivityChecker.isWifi();
            boolean isOnline = ConnectivityChecker.isOnline();
            AudioService service = activity.audioService;
            if (service != null) {
                boolean isTodaysList = playlist.isSameAs(service.getPlaylist());
                // The service's current item counts only when the service holds this list;
                // otherwise AudioItem.empty() is compared instead.
                AudioItem selectedItem = isTodaysList ? service.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int index = 0; (index < count) && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        url = audioItem.url;

                        boolean isPlaying = audioItem.isSameTrack(selectedItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            // A pinned entry stays flagged only on wifi with its file present;
                            // otherwise its flag is cleared. On mobile data, for example, every
                            // pinned entry is unflagged, since cached needs wifi.
                            if (item.pinned) {
                                cached = usingWifi && activity.isCachedFile(item.fileName);
                                if (!cached) {
                                    activity.cacheService.setItemFlag(url, false);

                                    changed = true;
                                }
                            } else if (item.state == CacheState.DOWNLOADED) {
                                cached = usingWifi && activity.isCachedFile(item.fileName);
                                if (cached) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheState state = item.state;
                            // Queued entries start downloading only when online and when the track
                            // is cacheable and not live.
                            if (isOnline && (state == CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                    activity.cacheService.downloadFile(audioItem.url);
                                }
                            } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!isTodaysList || !isPlaying)) {
                                activity.cacheService.setItemStatus(url, CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The current track mirrors the service: streaming, playing or paused. Any
                        // other service state leaves the entry unchanged.
                        if (isTodaysList && isPlaying) {
                            AudioCacheService acs = activity.cacheService;
                            AudioService as = activity.audioService;

                            CacheState state;
                            if (as.isPlaying()) {
                                if (as.isStreaming()) {
                                    state = CacheState.STREAMING;
                                } else {
                                    state = CacheState.PLAYING;
                                }
                            } else {
                                if (!as.isPaused()) {
                                    continue;
                                }
                                state = CacheState.PAUSED;
                            }
                            acs.setItemStatus(url, state);

                            changed = true;
                        }
                    }
                }
            } else {
                // Without a service, only pinned and downloaded entries are checked, and unchanged
                // entries are skipped without setting changed.
                int count = playlist.size();
                for (int index = 0; (index < count) && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        url = audioItem.url;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem item = activity.cacheService.getItem(url);
                            if (item.pinned) {
                                cached = usingWifi && activity.isCachedFile(item.fileName);
                                if (cached) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (item.state != CacheState.DOWNLOADED) {
                                    continue;
                                }

                                cached = usingWifi && activity.isCachedFile(item.fileName);
                                if (cached) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = false;

            // Rows are redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled()) {
                Boolean b = (Boolean)result;
                if (b != null) {
                    changed = b.booleanValue();
                }
                if (changed) {
                    if (activity.trackList != null) {
                        final RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
