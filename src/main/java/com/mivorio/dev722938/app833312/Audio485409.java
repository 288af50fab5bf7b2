/*
 * Shows one playlist of audio tracks in a list with play, pause, stop, previous, next, seek,
 * shuffle and repeat controls, and drives playback through AudioService. The service is bound in
 * onStart and unbound in onStop; commands go to it as startService intents built from its own
 * action strings, and its state comes back as local broadcasts that AudioServiceReceiver turns
 * into seek bar, time and title updates. The playlist is either built in onCreate from resource
 * arrays or loaded and expanded by Audio485409_PlaylistManager, which answers with broadcasts and
 * hands the result over through its static loaded-playlist slot. Per-track context menu entries
 * set ringtones and other sounds after a write-settings and storage permission chain, share text,
 * show a track info dialog, or manage cached downloads. Shuffle and repeat choices are stored in
 * shared preferences and take priority over the playlist's own modes.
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

import com.mivorio.dev722938.app833312.AudioService.PlaybackState;
import com.mivorio.dev722938.app833312.Playlist.RepeatMode;
import com.mivorio.dev722938.app833312.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio485409 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean firstLaunchPending = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.NavigationChecker parentLookup = new MivorioActivity.NavigationChecker();

    /**
     * True when the playlist comes from Audio485409_PlaylistManager rather than being built
     * inline; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Asks for track 0 to start when the service connects or the list is refreshed; consumed and
     * cleared by whichever of those runs first.
     */
    private boolean pendingAutoPlay;
    /**
     * Track to start automatically, read from the launch intent's "AutoPlayTrack" extra only on a
     * fresh creation; -1 means none and the value is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared against the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private boolean cacheBound;
    private boolean retainingConfig;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors, called from onCreate and onToolbarSwatchReady, replaces
     * both before the controls are shown with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameRes, and the share
     * fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * serviceBinding is raised before bindService so a second onStart does not bind again while
     * the first bind is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private LocalBroadcastManager broadcastManager;
    /**
     * Each capability flag gates both the matching context menu entry and the action run when that
     * entry is picked.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track kept across the permission
     * dialogs, the system settings screen and the permission result; -1 in either means nothing is
     * pending, and every outcome path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The screen's playlist; when the service already holds a playlist that isSameAs this one, the
     * service's instance replaces it so both sides share one object and its current index.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean titleBlinkOn = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    private SeekBar seekBar;

    /**
     * View inflated for dialog 2; onPrepareDialog fills its fields and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are filled before showDialog(2) and read by onPrepareDialog; they
     * are saved in onSaveInstanceState so an open info dialog can be rebuilt with the same content
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is shown; cleared when the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose info request failed with code -1 or -3; isNewHtml compares
     * against it so the same failing URL is not fetched again. volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheController cacheCallback;

    /**
     * Connection for AudioService; when it connects it refreshes the controls, restarts blinking
     * for a paused track, hands the playlist over and performs any pending auto-play.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.get(); the null checks that follow
            // cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handover so the seek bar, times and title already reflect
            // whatever the service holds.
            updatePlayerUi();

            if (audioService != null) {
                // Restores the blinking time display when the service is paused on this screen's
                // playlist.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            // Handover rules: a service with no playlist or an empty one takes this screen's; a
            // service already holding the same playlist keeps it and this screen adopts that
            // instance, repointing the adapter; a service playing some other playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each place in this class that hands a playlist to the service also resets
                    // trackIndex to 0 right after setPlaylist.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playingPlaylist);
                }
                // An explicit track from the launch intent wins over the generic start-at-0
                // request; both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Refreshes the indicator icons, which may not have been tinted for the current modes
            // before the service connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and marks it bound before calling into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // selectFile is called before mergeAndDelete, with the shared file name first and this
            // screen's file name second.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio485409_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache callback together with the bound flag when the cache service goes
            // away.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility; titleBlinkOn starts false, so the first tick hides
            // the time, the second shows it, and so on at whatever rate BlinkController runs.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms through the seek bar while the service reports isPlaying; the
     * loop ends on the first tick after playback pauses or stops, or after onStop sets seekBar to
     * null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1 as it
                    // stands and the time text is set to "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" with only the parts that are non-empty, for example
     * title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)"; a title with
     * no other parts is used alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Streams also carry their URL after a space, so "Radio" with URL u becomes "Radio
                // u".
                if (item.isStream()) {
                    String url = item.url;
                    if (text.length() > 0)
                        text += " ";
                    text += url;
                }
            } else {
                // Without a title the URL alone is used; a null item, or one with neither title
                // nor URL, leaves the text empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The text is wrapped in the listening_to format unless it is empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step of setting a track as a sound: records the request, then ensures
     * WRITE_EXTERNAL_STORAGE is granted; if it is, the matching RingtoneManager type is applied at
     * once, otherwise a request is made and onRequestPermissionsResult finishes the job. Types
     * other than 1 to 3 do nothing.
     */
    private void setAudioWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first; OK asks for the permission, Cancel, any other button or dismissal
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio485409.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
                return;
            } else {
                // Without a rationale the request goes straight out with the type as request code;
                // the pending fields stay set for the result callback.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        switch (type) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the direct path, so a later permission result does not repeat this action.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends a LOAD request to the playlist manager service for the saved playlist file; the answer
     * arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver. Callers
     * pass 0 or 24 × 3600 × 1000 = 86,400,000 ms (one day) as the maximum age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.LOAD", null, this, Audio485409_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485409_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Final step of the track info flow for live streams and fallbacks: clears the fetch state,
     * then on the main thread closes the progress dialog, fills the dialog fields and opens dialog
     * 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the next showDialog(3) builds a
                    // fresh progress dialog instead of reusing the cached one.
                    removeDialog(3);

                    String shoutcast = "";
                    String newLine = System.getProperty("line.separator");
                    // empty() is compared by identity; only a real result adds stream details. A
                    // non-empty song title goes below the track title after two line separators.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Stream details become five lines: online when streamStatus is non-zero
                        // and offline otherwise, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist; when the service has no
        // playlist the loaded one is handed over directly.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.flush();
                // When the service is on a playlist other than this screen's, it only receives the
                // loaded one if that is the same playlist; otherwise the method returns and the
                // service keeps what it plays.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while its item still matches the
                    // service's current track; otherwise the track is found in the loaded list by
                    // item, then by URL, and -1 when there is no current track.
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = loadedPlaylist.indexOf(audioItem);
                            if (itemIndex == -1)
                                itemIndex = loadedPlaylist.indexOfUrl(audioItem.url);
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index not found in the loaded list leaves its current index as it is.
                    if (loadedPlaylist.isValidIndex(itemIndex))
                        loadedPlaylist.setCurrentIndex(itemIndex);
                }
                // Copies the service's playback state into the loaded playlist so list rows show
                // the right state after the handover.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * False without a cache service or with a null or empty file name; otherwise true only when
     * the file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private static String getEventName() {
        // Lower-cases the fixed prefix, so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other type throws
     * IllegalArgumentException, and every accepted type overwrites the initial value.
     */
    private String getSoundTypeName(int type) {
        int stringId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsThenSet;
        // the result code is not read, canWriteSettings checks the permission again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With the setting now writable, the pending request moves on to the storage
                // permission step; if it is still not writable, the request is dropped.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play hands this screen's playlist to the service and sends the play action with the
        // playlist's current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist the previous action goes to it; otherwise only
            // the local selection moves and the list is redrawn, with no playback started.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Mirrors previous: the service's next action when it plays this playlist, else a
            // manual local advance and redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Menu item ids carry the track index and group ids carry the action; groups 1 to 4 and 6
        // are added by onCreateTrackMenu. An id of -1 is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as a ringtone, notification or alarm sound; if system
            // settings cannot be written yet, the write-settings screen is requested first and the
            // storage step runs once it returns.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            // Share sends plain text built from the chosen item, falling back to the listening_to
            // string with the app name when that text is empty.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String text = buildNowPlayingText(item1);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Track info stores the item and opens progress dialog 3; onPrepareDialog then starts
            // the fetch for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem cmdItem = playlist.getItem(trackIndex);
                    if (cmdItem != null) {
                        trackInfoItem = cmdItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for cacheable, non-live items: a play PendingIntent with the
            // track index, playlist id, manager key prefix and title is handed to the cache
            // service, which fires it after the download.
            case 11:
                if (playlist != null) {
                    AudioItem insertItem = playlist.getItem(trackIndex);

                    if (insertItem != null && insertItem.isCacheable() && !insertItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code: with flags 0, an equal
                        // intent under a reused code would return the existing PendingIntent and
                        // keep its old extras, such as an earlier track index.
                        int reqId = RequestCodes.next();
                        Playlist cachePlaylist = playlist;
                        String title = insertItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null)
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", cachePlaylist.playlistId);
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX", Audio485409_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio485409_PlaylistManager.createLoadIntent(this, "Audio485409_playlist.json");
                        // Also carries a PendingIntent that reloads this screen's playlist file,
                        // so the play request can bring the playlist back.
                        playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(insertItem.url, false, true, playPendingIntent);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", insertItem.url);
                                intent2.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a cacheable, non-live item with no autoplay, through the bound
            // service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem addItem = playlist.getItem(trackIndex);
                    if (addItem != null && addItem.isCacheable() && !addItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(addItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", addItem.url);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one this group does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act only when the chosen row is the service's current track
            // on this same playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentPlaying = playingCurrentPlaylist && playlist.isCurrentTrack(trackIndex);
                    if (currentPlaying) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentPlaying = playingCurrentPlaylist && playlist.isCurrentTrack(trackIndex);
                    if (currentPlaying) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentPlaying = playingCurrentPlaylist && playlist.isCurrentTrack(trackIndex);
                    if (currentPlaying) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        // Rewind seeks the current track to 0; the cached size of the row's URL is
                        // reset to 0 whether or not it is the current track, and the list redraws
                        // when anything changed.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes the cached copy of the item, directly or through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", deleteItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // An invalid index or missing playlist leaves the menu empty; each item's id is the track
        // index so onContextItemSelected can recover it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices whose TelephonyManager reports a phone
            // type.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio485409_activity_title);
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
        // Parent screens come from the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio485409_activity_title);

        // Inflates the music controls into the stub; an inflated id of -1 (View.NO_ID) leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility; the other controls only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameRes(this);

        // instanceStateFound becomes true only when a track info fetch was in progress; the
        // playlist is then loaded with maximum age 0.
        boolean instanceStateFound = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                instanceStateFound = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text shown before recreation; setTrackTitle stores it back into
            // statusText.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent2 = getIntent();
        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent2 != null && savedInstanceState == null) {
            autoPlayTrack = intent2.getIntExtra("AutoPlayTrack", -1);
            intent2.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle: an expandable playlist is loaded from its file (maximum age 0
        // while restoring a track info dialog, else one day); any other playlist is built inline.
        // While the manager is busy, the playlist stays null until its broadcast arrives.
        if (!Audio485409_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio485409_track_types, R.array.Audio485409_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylistIfStale(showingTrackInfo || instanceStateFound ? 0 : 24 * 3600 * 1000);
            } else {
                // Other playlists are built here from the resource arrays. The id is the class
                // name, so this screen's playlist and the service's one match by isSameAs across
                // activity instances.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key and the class-name playlist id match those in expandPlaylist, so
                // playlists built either way compare alike.
                builder.key = "Audio485409/playlist_7";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio485409_track_files, R.array.Audio485409_track_titles, R.array.Audio485409_track_descriptions, R.array.Audio485409_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are applied at build time, so the new playlist starts with the
                // user's shuffle and repeat choices.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start, since a restored state already holds both flags.
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio485409_track_types, R.array.Audio485409_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio485409_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill
                // it; OK and cancel clear showingTrackInfo so it is not shown again after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
                        }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
                // fetch and removes the dialog so the next showDialog(3) builds it again.
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = p;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced to always show in the action bar with its icon when enabled, and removed
        // from the menu otherwise.
        if (showShareAction) {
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

        // refreshMenuItem is kept only while the refresh action is needed; startRefreshAnimation
        // uses it, and a request deferred through startProgressWhenReady starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the item and service references before the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        // Refresh saves the list position, then re-expands the playlist through the manager.
        if (id == R.id.refresh) {
            saveListScroll();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
        } else if (id == R.id.repeat_mode_off) {
            // Repeat menu items act only when a playlist exists; without one they fall through to
            // the superclass.
            if (playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items apply their mode but leave handled false, so the superclass also
            // receives them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            String text = "";
            // Share text prefers the service's track title unless it is the no_track placeholder,
            // appending the stream URL for streams; otherwise the local current item is described;
            // an empty result falls back to the app name.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isStream()) {
                    String url = audioItem.url;
                    if (text.length() > 0)
                        text += " ";
                    text += url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else {
            handled = false;
        }

        // The superclass only sees items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves list position, playback state and current index each time the screen leaves the
        // foreground.
        saveListScroll();

        retainingConfig = false;
    }

    private boolean isNewHtml(String html) {
        // True for a non-null URL that differs from the last one whose stream info failed; null
        // gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills dialog 2 from the trackInfo fields each time it is shown; a missing title
            // shows track_has_no_title, and the artist, album, year, stream and description
            // sections are hidden when their text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    } else {
                        text.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll is restored after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For dialog 3, starts fetching details for trackInfoItem: live streams query stream
            // info, assets and files read the track tags; the callbacks end in showing dialog 2.
            final AudioItem currentItem = trackInfoItem;
            if (currentItem != null) {
                if (currentItem.source.isLive()) {
                    // A stream whose URL failed before skips the request and goes straight to the
                    // dialog with empty stream info.
                    if (isNewHtml(currentItem.url)) {
                        trackInfoItem = currentItem;
                        ShoutcastInfoListener streamCallback = new ShoutcastInfoListener() {
                            @Override
                            public void shoutcastInfoUpdated(ShoutcastInfo info) {
                                showTrackInfo(currentItem, info);
                            }

                            @Override
                            public void shoutcastInfoFailed(String url, int code) {
                                // Only failure codes -1 and -3 remember the URL; other failures
                                // leave lastBadHtml unchanged.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.url});
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = currentItem;
                    TrackInfoListener infoCallback = new TrackInfoListener() {
                        @Override
                        public void trackInfoUpdated(String[] info) {
                            // Title, artist, album and year; none when the track could not be read.
                            String[] tags = (info != null && info.length >= 4) ? info : new String[]{"", "", "", ""};
                            String title = tags[0], artist = tags[1], album = tags[2], year = tags[3];
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            // An empty or missing tag title falls back to the playlist item's
                            // title.
                            trackInfoTitle = title != null && title.length() > 0 ? title : currentItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = currentItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String filePath = currentItem.url;
                            String folderName = (playlist != null) ? playlist.audioFolder : null;
                            // Asset paths are relative to the playlist's audio folder, for example
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3".
                            if (folderName != null && !"".equals(folderName))
                                filePath = folderName + "/" + filePath;
                            AssetFileDescriptor asset = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[]{asset});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(infoCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{currentItem.url});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the progress dialog is removed in a
                // posted runnable, which runs after showDialog has returned.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode, then the one for the
        // current repeat mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = subMenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatItem;
                RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setAudioWithPermission; a granted result applies the
        // pending track with the matching sound type, while a denied one does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists are checked on restart: an EXPANDED status re-expands, a SAVED
        // status loads the file if it is older than one day.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio485409_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 3600 * 1000);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys here mirror those read in onCreate; the dialog scroll offset is read live only
        // while dialog 2 is showing.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the player type preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // the connection callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start and stop pair registers once.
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Sets the controls from whatever service reference is still held, before the new
        // connection reports.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A managed playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio485409_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or when a bind is still pending, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping seekBar also ends the progress loop, since progressRunnable does nothing once
        // the field is null; updatePlayerUi finds the view again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // -1 means no light color; the dark color always goes to applyThemeColors, where -1 again
        // means use the theme.
        if (lightColor != -1) {
            toolbarColor = lightColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, plus the playlist's playback
            // state and current index, in this activity's own preferences; commit writes
            // synchronously.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the stored row, 0 by default.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no runtime write-settings permission, so the check always
        // passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        // Without a TelephonyManager the device is treated as having telephony.
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void startRefreshAnimation() {
        // If the refresh item does not exist yet, startProgressWhenReady stays true so
        // onCreateOptionsMenu starts the animation later; once it starts the flag is false.
        boolean started = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }
        startProgressWhenReady = !started;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackSelected(final int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local selection, then, when the adapter has an item there and a service reference
     * exists, hands the playlist over and sends the play action for that index; without a service
     * only the selection changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        TrackListAdapter adapter = (TrackListAdapter) (recyclerView.getAdapter());
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // Without a live binding, the play intent is also used to bind, and the UI refresh
            // waits for the connection callback.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are found lazily on first use and then kept.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view cannot be found, so it is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the field; without
        // it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise the bar is
            // disabled, times read "0:00", the title is no_track, blinking stops and the list
            // redraws.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title has been set
                    // yet or it still reads no_track, so error text and other status text stay.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist; in every other case play shows
        // instead, so exactly one of the two is visible.
        final boolean showPause = playing && isPlayingCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops blinking and leaves the current time visible
    private void showTitleBlink() {
        // Needs both the blinker and the time view; the time is left visible so stopping never
        // leaves it hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void expandPlaylist() {
        // Builds an empty playlist with the same key, id and modes as the inline build, puts it in
        // the manager's static slot, then asks the manager to fill it from the resource arrays and
        // save it; PLAYLIST_EXPANDED reports back.
        Intent loadIntent = new Intent("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio485409_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio485409/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist storePlaylist = builder.build();
        Audio485409_PlaylistManager.setLoadedPlaylist(storePlaylist);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio485409_track_files);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio485409_track_titles);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio485409_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio485409_track_types);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485409_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.action.SAVE", null, this, Audio485409_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio485409_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent is started, as
        // the manager saves what that slot holds.
        Audio485409_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio485409));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Auto-play only starts if the service is stopped, or paused on another playlist:
            // isStopped() || (isPaused() && !playingCurrent). Paused on this playlist or playing
            // anything, it waits.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was not started; pendingAutoPlay is
                // cleared only after its own branch, and the method returns early when neither
                // request is set.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file for shuffle and repeat, separate from the activity preferences
        // that hold the list position.
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default keeps the result non-null whenever preferences exist; an unknown stored
            // name makes valueOf throw IllegalArgumentException.
            String repeatModeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    private RepeatMode getRepeatMode() {
        // The stored mode wins; the playlist's, then the service's, then OFF are used only when no
        // preferences object is available.
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE" with SEQUENTIAL as default; an unknown name makes
            // valueOf throw.
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeStr);
        }

        return shuffleMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = (audioService.getShuffleMode());
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            // OFF and ALL_TRACKS share the plain repeat icon and differ only by tint (secondary
            // versus primary); ONE_TRACK uses the repeat-one icon. The colorPrimary filter set for
            // ALL_TRACKS is replaced by the final setColorFilter.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            // SHUFFLE keeps the current drawable and changes only its tint to primaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Turning shuffle on reshuffles the local playlist at once.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only when it does not share tracks
            // with the local one, so a shared list is not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored so getShuffleMode returns it on every later read and new playlists start
                // with it; menu callers pass a null message and get no toast.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Applied to the service, the local playlist and the icon, then stored under "REPEAT_MODE"
        // for getRepeatMode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyThemeColors(int color) {
        // -1 means take the primary color from the toolbar theme; if that theme attribute does not
        // resolve, the previous primaryColor is kept.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary and becomes the theme's accent when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeId), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts take the primary tint; the
        // shuffle and repeat indicators take the secondary one until their update methods tint
        // them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves both buttons and tells them apart by the which argument.
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Records the request, then asks the user to allow writing system settings; OK opens this
     * package's write-settings screen with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
        if (message == null || message.length() <= 0) {
            return;
        }
        // A single Toast is reused, so quick repeated toggles replace its text instead of queueing
        // several toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and that a ringtone is only set on a telephony device, showing a toast for
     * the first that fails; then sends item, audio folder and type to SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio485409.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
     * Receives playlist manager results: loaded and expanded playlists replace this screen's
     * playlist, a failed load triggers an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's
                // playlist with the old one; a service with no playlist also counts.
                boolean wasPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap and applied to the new playlist, so
                // loading does not reset the user's choices.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist storePlaylist = Audio485409_PlaylistManager.getLoadedPlaylist();
                if (storePlaylist != null) {
                    playlist = storePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved right away; the expanded branch does not, as the
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (titleBlinker != null)
                                    titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist storePlaylist = Audio485409_PlaylistManager.getLoadedPlaylist();
                if (storePlaylist != null) {
                    playlist = storePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app833312.Audio485409.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // A missing STATE extra passes null to valueOf, which throws NullPointerException.
                PlaybackState playbackState = PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets position to
                    // zero before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Audio485409 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needSync = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Cached files count as available only on Wi-Fi; queued downloads start only when
                // online.
                boolean cacheAvailable = ConnectivityChecker.isWifi();
                boolean canDownload = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is the comparison target when the service plays another
                    // playlist.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemToCheck = activity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String fromUri = itemToCheck.url;
                            boolean isPlaying = itemToCheck.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned item is unpinned when its file is missing or Wi-Fi is
                                // off; an unpinned downloaded item is pinned when its file is
                                // available and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        needSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    needSync = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads of cacheable, non-live items start when online;
                                // a PLAYING or STREAMING state left on any row other than the
                                // current track becomes STOPPED.
                                if (canDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (itemToCheck.isCacheable() && !itemToCheck.source.isLive()) {
                                        activity.audioCacheService.downloadFile(itemToCheck.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !isPlaying)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    needSync = true;
                                }
                            }
                            // The current track's row is set to STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused.
                            if (playingCurrent && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needSync = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    needSync = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded states are reconciled; no
                    // downloads start and no play states change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemToCheck = activity.playlist.getItem(i);
                        if (itemToCheck != null) {
                            String fromUri = itemToCheck.url;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needSync = true;
                            }
                        }
                    }
                }
            }
            return needSync;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needSync = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && needSync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
