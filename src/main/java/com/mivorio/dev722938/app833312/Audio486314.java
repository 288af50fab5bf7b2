/*
 * Runs a music screen that lists a playlist, drives a bound AudioService and keeps its controls,
 * seek bar and title in step with that service. onCreate either builds the playlist at once from
 * resource arrays or asks Audio486314_PlaylistManager to load or expand it; the manager's answer
 * comes back through PlaylistManagerReceiver, which hands the list to the service and redraws the
 * RecyclerView. onStart binds the service and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so service events reach this screen only between those two calls.
 * The fields playlist, audioService and cacheService are shared by the handlers below, and
 * pendingPermRequest with pendingPermType carry a ringtone request across the storage permission
 * prompt and the system write-settings screen. Track details use two managed dialogs: id 3 shows
 * progress while a background task reads tags or stream data, and id 2 shows the result.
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
 * Acts as click listener for the transport buttons and mode indicators, and as the
 * TrackListAdapter callback for row taps and row context menus; refreshTrackList passes this one
 * instance to the adapter three times, once for each role.
 */
public class Audio486314 extends MivorioActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameRes, and both share
     * actions pass it to AppInfo.getAppName for the fallback text used when no track text can be
     * built.
     */
    int themeIndex = -1;

    private static boolean autoPlayEnabled = true;
    /**
     * Sound kind of a ringtone request that waits on a permission: 1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context-menu group ids. The number doubles as the permission
     * request code, which is how onRequestPermissionsResult maps back to a RingtoneManager type.
     * -1 means nothing is pending.
     */
    private int pendingPermRequest = -1;
    /**
     * Track position of the pending ringtone request, paired with pendingPermRequest; the two are
     * set together and reset to -1 together on each exit path of the permission flows.
     */
    private int pendingPermType = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick presses on the mode indicators replace the text
     * of the toast already showing instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Colour applied to the play, pause, prev and next icons, the title and both time labels; it
     * starts as this value and applyThemeColors replaces it once the theme or a toolbar swatch is
     * known.
     */
    private int primaryColorValue = 0xDFFFFFFF;
    /**
     * Colour for the inactive look of the shuffle and repeat indicators; applyThemeColors derives
     * it from the primary colour through ThemeUtils.getAccentColor.
     */
    private int accentColorValue = 0xDFFFFFFF;
    /**
     * Last toolbar colour passed to onToolbarSwatchReady, also painted as the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field means that receiver is currently
     * registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding when bindService is called.
     * onStart binds only when both are false and onStop unbinds when either is true, which keeps
     * one binding per start-stop cycle.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Obtained in onCreate; all three receivers register with it, so they see only broadcasts sent
     * inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Visibility flip-flop for the current-time label while blinkTask runs during pause.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so Runnables posted to it from track-info
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; code compares it
     * with the no_track string to tell a real title from the placeholder, and onSaveInstanceState
     * stores it.
     */
    private String statusText;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Receives the AudioService once bindService succeeds; ServiceConnection callbacks run on the
     * main thread, so they may touch views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service instance through serviceRef; the code below still
            // tests audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed before the playlist is handed over, so it reflects
            // whatever the service already plays; isPlayingCurrentPlaylist inside decides whether
            // the controls are enabled.
            updateSeekBar();
            isSeekBarDebugEnabled();

            // Reattaching to a paused session of this same playlist restarts the blinking time
            // label that marks pause.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // An empty or missing service playlist receives this screen's list at position 0;
            // isCacheDebugEnabled returns false, so auto start is switched off.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(isCacheDebugEnabled());
                }
                else {
                    // When the service already holds the same list, the activity adopts the
                    // service's object, so both share one current index and playback state, and
                    // the adapter is pointed at that object too.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(isCacheDebugEnabled());
                        isCacheDebugEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                isCacheDebugEnabled();
                // A track requested by the launching intent wins over autoExpandPending; whichever
                // applies is consumed here so a later reconnect does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoExpandPending = false;
                }
                else {
                    if (autoExpandPending) {
                        playTrackAt(0);
                        autoExpandPending = false;
                    }
                }
            }
            // Indicators are drawn after the service is known, because the fallbacks of
            // getRepeatModeOrDefault and getShuffleModeOrDefault can consult the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService; cacheService stays null until this connects, and the
     * context-menu cache actions then fall back to starting AudioCacheService with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The same field is what CacheSyncTask and isCachedFileAvailable test for null before
            // any cache work.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects one cache data file and then calls mergeAndDelete with the screen-specific
            // file name, in that order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio486314_cache.dat");
            isCacheDebugEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // playbackHolder is cleared together with the cache binding.
            playbackHolder = null;
            isCacheDebugEnabled();
        }
    };
    private AudioCacheController playbackHolder;
    /**
     * Each tick shows or hides the current-time label and flips blinkState, which makes it blink;
     * startBlinking starts it on pause, and showCurrentTimeLabel stops it and leaves the label
     * visible.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Seek-bar ticker: it reads the service position, shows it, and reposts itself every 1000 ms
     * only while the service reports playing, so it stops by itself after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // getPosition returns -1 when there is no position; the bar then receives that
                    // raw value and the label shows 0:00, otherwise the label uses formatTime as
                    // updateSeekBar does.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    // Returning here skips the debug check below; when the seek bar is missing
                    // nothing reposts the ticker, so it ends.
                    return;
                }
                isSeekBarDebugEnabled();
            }
        }
    };

    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * either in the service connection or in refreshTrackList, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the resource arrays describe a list that Audio486314_PlaylistManager must expand;
     * the list is then loaded, saved and refreshed through that service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, track 0 is played once playlist and service are both ready; onCreate clears it
     * and each consumer resets it after use.
     */
    private boolean autoExpandPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu calls showRefreshAction again when it is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Refresh item whose action view serves as the busy indicator; null before the menu is built
     * or when refresh was removed from it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Playlist shown in the list; it may be replaced by the service's own object or by the
     * manager's loaded or expanded list.
     */
    private Playlist playlist;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Content of the track info dialog (id 2). These fields outlive the dialog so
     * onSaveInstanceState can store them and onPrepareDialog can redraw the dialog after
     * recreation; trackInfoScrollY keeps the description's scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * URL of the last stream whose info lookup failed with code -1 or -3; hasNewStatus returns
     * false for it, so the next request opens the dialog without another lookup. Declared volatile
     * so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated content of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * Running tag or stream lookup; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details dialog 3 is fetching; onPrepareDialog reads it, and onSaveInstanceState
     * stores it as a parcelable so the lookup starts again after recreation.
     */
    AudioItem pendingTrackItem;

    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    /**
     * Returns false in every case, so each setAutoStart(isCacheDebugEnabled()) call passes false.
     */
    private static boolean isCacheDebugEnabled() {
        return false;
    }

    /**
     * Shared formatter for the time labels and for the position the user drags to.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album empty, year "1999" gives
     * "Song (A, 1999)". A remote item then gets " " and its URI appended. With an empty title only
     * the URI is used, and when neither is present an empty string is returned.
     */
    private String buildListeningText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        } else {
                            if (hasYear)
                                title += year;
                        }
                    }
                    title += ")";
                }
                if (item.isStream()) {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }
                s = title;
            }
            else {
                // An item with no title but a URL uses the URL alone; one with neither yields an
                // empty string, which both callers replace with an app-name message.
                if (item.url != null && item.url.length() > 0)
                    s = item.url;
            }
        }
        // The text is wrapped in the listening_to format string only when non-empty, so an empty
        // result stays empty for the callers' checks.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored, so a tap on a row without a position does nothing.
        if (position < 0)
            return;
        playTrackAt(position);
        getBroadcastEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        // No menu is built for a missing playlist or a position outside the list.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null)  {
            contextMenu.setHeaderTitle(item.title);
            // Entries carry the action in the group id and the track position in the item id;
            // onContextItemSelected switches on the group and reads the position back from
            // getItemId.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry appears only with telephony, the same check setAsRingtone repeats
        // before starting the service.
        if (ringtoneEnabled && hasTelephony())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        // Items with id -1 carry no track position and are left to the superclass.
        if (id == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Each sound kind first needs the system write-settings grant; without it the
                    // dialog sends the user to settings, and onActivityResult resumes the same
                    // request on return.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, id);
                    else
                        showWriteSettingsDialog(1, id);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, id);
                    else
                        showWriteSettingsDialog(2, id);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, id);
                    else
                        showWriteSettingsDialog(3, id);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share chooser opens only when an item was found; otherwise a toast
                    // explains why nothing happened.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String s = buildListeningText(audioItem);
                            // An item with neither title nor URL still shares a message built from
                            // the app name.
                            if (s.length() == 0)
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // id reads pendingTrackItem to start the lookup.
                        pendingTrackItem = ai;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    // Caching applies only to cacheable items that are not live streams; other
                    // items make this choice do nothing.
                    if (ai != null && ai.isCacheable() && !ai.source.isLive()) {
                        // Two distinct request codes keep the play PendingIntent and the nested
                        // load PendingIntent apart, since PendingIntent.getService returns an
                        // existing one for the same code and an equal intent.
                        int code = RequestCodes.next();
                        Playlist p = playlist;
                        String title = ai.title;
                        // Play intent to fire after the download: it names the track position,
                        // player type 0, the playlist id, the manager prefix, and the title when
                        // non-empty.
                        Intent cachePlayIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY", null, this, AudioService.class);
                        cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", id);
                        cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID", p.playlistId);
                        cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX", Audio486314_PlaylistManager.getPrefixName());
                        if (title != null && !title.isEmpty())
                            cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                        // The play intent also carries a PendingIntent that starts the manager
                        // with a load intent for the saved playlist file.
                        Intent loadIntent = Audio486314_PlaylistManager.createLoadIntent(this, "Audio486314_playlist.json");
                        cachePlayIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, code, cachePlayIntent, 0);
                        if (pi != null) {
                            // A bound cache service is called directly; otherwise the same URL,
                            // autoplay flag and play PendingIntent go to AudioCacheService as a
                            // DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.download(ai.url, false, true, pi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", ai.url);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getBroadcastEvent();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    // Plain download with the same eligibility test as above, autoplay false and
                    // no play PendingIntent.
                    if (ai != null && ai.isCacheable() && !ai.source.isLive()) {
                        if (cacheService != null)
                            cacheService.downloadFile(ai.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", ai.url);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it this choice does
                    // nothing.
                    if (cacheService != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null)
                            cacheService.cancelDownload(ai.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the chosen position, like a row tap.
                playTrackAt(id);
                getBroadcastEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null) {
                    // Pause is sent only when the chosen row is the current track of the list the
                    // service is playing, because the pause action acts on whatever the service
                    // plays.
                    boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
                    if (isCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    // Same guard as pause, with the stop action.
                    boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
                    if (isCurrentTrack) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18: {
                if (audioService != null) {
                    boolean isCurrentTrack = false;
                    boolean needUpdate = false;
                    if (playlist != null) {
                        // For the current track the service seeks to 0 and, with a bound cache
                        // service, the entry size is reset to 0; for another track only the cache
                        // size is reset, and only when bound. Either change redraws the list.
                        isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(id);
                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemSize(playlist.getUrl(id), 0);
                            needUpdate = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(id), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(id);
                    if (ai != null) {
                        if (cacheService != null)
                            cacheService.deleteItem(ai.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", ai.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass, whose result is returned instead of true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Lower-cases the literal and appends "_event", giving "audio_event".
     */
    private static String getBroadcastEvent() {
        final String s = "Audio";
        return s.toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, and the callers here pass only the ringtone, notification and
     * alarm types.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony present when a ringtone is wanted; each failure shows its own toast.
     * Only when all pass does SetRingtoneService receive the item, the playlist's audio folder and
     * the type.
     */
    private void setAsRingtone(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);
                if (item != null) {
                    if (item.source.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the view up lazily because onStop and playTrackAt clear cached view fields; a missing
     * view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. Without it, it shows a rationale
     * dialog or asks at once, returning early so the pending pair survives until
     * onRequestPermissionsResult. With it, type 1, 2 or 3 maps to ringtone, notification or alarm,
     * and the pending pair is reset.
     */
    private void setRingtoneWithPermission(int type, int id) {
        pendingPermRequest = type;
        pendingPermType = id;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the positive button asks for the permission, with
                                // pendingPermRequest as request code; the negative button, any
                                // other button and cancel drop the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio486314.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        }
                );
                return;
            } else {
                // The request code equals the type, so a grant for code 2 later sets track
                // pendingPermType as the notification sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map back to ringtone, notification and alarm; an empty grantResults
        // array, as when the request is interrupted, counts as refusal. The pending pair is
        // cleared in every case, including codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Before Android M there is no runtime grant for system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Stores the request before the dialog so onActivityResult can resume it when the user returns
     * from the settings screen opened with request code 50.
     */
    private void showWriteSettingsDialog(final int type, int id) {
        pendingPermRequest = type;
        pendingPermType = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    /**
     * Marks the position as current, then needs both an adapter item there and a connected
     * service: the service gets this playlist with auto start off and a play intent naming the
     * position. The title view is dropped so the next setTrackTitle looks it up again. Without a
     * binding the same intent is bound; otherwise the seek bar refreshes at once.
     */
    private void playTrackAt(int id) {
        if (playlist != null)
            playlist.setCurrentIndex(id);

        // recyclerView is set in onCreate and must exist before this runs.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(id) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", id);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * A colour of -1 means derive the primary colour from the toolbar theme attribute; if that
     * attribute does not resolve, the previous primary colour stays. The accent is then derived
     * from the primary colour through the same theme, or equals it when no theme resolves.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeResId));
                primaryColorValue = toolbarColor;
            }
        }
        else
            primaryColorValue = toolbarColor;
        accentColorValue = primaryColorValue;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColorValue = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeResId), primaryColorValue);
        }

        // Transport icons, title and time texts take the primary colour; the shuffle and repeat
        // indicators take the accent here, and updateShuffleIndicator and updateRepeatIndicator
        // recolour them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColorValue);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColorValue);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColorValue);
    }

    /**
     * True only when the service's playlist is the same list as this screen's; when the service
     * holds a different list, the controls here treat it as not playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentPlaylist = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * The stored name defaults to OFF when absent, and an unrecognised stored name makes valueOf
     * throw IllegalArgumentException. Null comes back only when getPrefs yields null.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    /**
     * Same scheme for shuffle, under key PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    /**
     * False for a null URL or the URL in lastBadHtml, which keeps a stream whose lookup already
     * failed from being queried again.
     */
    private boolean hasNewStatus(String status) {
        return status != null && !status.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the file is then checked on disk at the
     * service's cache path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Pause shows only while the service plays this screen's playlist; in every other case play
     * shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The bar is looked up afresh on each call because onStop clears it. While the service plays
     * this playlist the bar is enabled, its maximum set to the duration and both labels filled,
     * with -1 shown as 0:00. Otherwise the bar is disabled and cleared, the title shows no_track,
     * blinking stops and the list is redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                String timeString = "";
                seekBar.setEnabled(true);
                final boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    int time;
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the label only when none is shown yet or the
                    // placeholder is, so a now-playing text already set by a broadcast is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeString = TimeFormatter.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    time = audioService.getDuration();
                    timeString = time != -1 ? TimeFormatter.format(time) : "0:00";
                    setTotalTimeText(timeString);
                    // While playing, the ticker starts after one second and keeps itself going; a
                    // paused track shows a still bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // A new listener is set on each refresh; it reacts only to user drags and seeks
                // the service only while it plays this playlist, so programmatic setProgress calls
                // never turn into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(formatTime(progress));
                            }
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
                showCurrentTimeLabel();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the bar and the current-time label without touching the title or the buttons.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * Asks the manager to load the saved playlist file, accepting a file no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads
     * to expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.LOAD", null, this, Audio486314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486314_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist, before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.SAVE", null, this, Audio486314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486314_playlist.json");
        Audio486314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a skeleton playlist holding the key, source, current modes and this class's name as
     * id, hands it to the manager, and passes the four resource arrays to expand it from, with
     * saving afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486314_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio486314/playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.playlistId = getClass().getName();
        Playlist playlist = builder.build();
        Audio486314_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486314_track_files);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486314_track_titles);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486314_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486314_track_types);
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486314_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * scrolls to the saved position.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486314));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentSet = playlist.isSameAs(audioService.getPlaylist());
                // A requested track plays only when the service is stopped, or paused on a
                // different list: && binds tighter than ||, so a service paused on this same list
                // is left alone. The request is consumed whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentSet)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // With neither an autoplay request nor pending expansion there is nothing more to
                // do, and the method returns before the flag reset.
                if (autoExpandPending) {
                    boolean isCurrentSet = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentSet)
                        playTrackAt(0);
                }
                else
                    return;
            }
            autoExpandPending = false;
        }
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.flush runs before the comparisons below.
                Playlist.flush();
                // When the service list differs from this screen's list, the new list replaces it
                // only if isSameAs says they are the same list; an unrelated service list is left
                // untouched and the method returns.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    // The service list's current index is kept if it still points at the service's
                    // current item; otherwise that item is searched in the new list, first as an
                    // item and then by URL. With no current item the index becomes -1 and nothing
                    // is selected.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.tracksMatch(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(item.url);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent colour, SHUFFLE keeps the icon and uses the
     * primary colour, and any other value resets to the accent.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColorValue;
                    break;
                case SHUFFLE:
                    color = primaryColorValue;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On SHUFFLE the screen's list is reshuffled; the service's list is shuffled here only when
     * there is no screen list or sharesTracks reports no shared tracks. The mode is saved under
     * PLAYLIST_MODE with commit, which writes synchronously, and a toast shows only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.sharesTracks(playlist))
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary colour.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColorValue;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColorValue;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColorValue;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode first, then the screen's list; the choice is saved under
     * REPEAT_MODE so getRepeatModeOrDefault returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty text is ignored; the single toast is created on first use and only its text changes on
     * later calls.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. This named file holds the repeat and shuffle modes; the list
     * position uses getPreferences, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity", 0);
    }

    /**
     * The saved preference wins; because readSavedRepeatMode already defaults to OFF, the
     * fallbacks to playlist, service and OFF apply only when the preferences file is unavailable.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same order for shuffle: stored preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
            if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible (-1), plus the playlist's
     * playback state name and current index. Nothing is saved without a layout manager.
     */
    private void saveListPosition() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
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
     * Only listIndex is read back here; the scroll is applied when a layout manager exists.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Fills the dialog fields for a stream. Info other than ShoutcastInfo.empty(), compared by
     * reference, adds the song title and a status text of online or offline, listener counts and
     * bitrate. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            final String nl = System.getProperty("line.separator");
            // Item "Radio" with song "Tune" gives Radio, two line separators, then Tune; an empty
            // song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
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
     * Called from the stream-info listener; the work is posted to the handler so the progress
     * dialog is removed and dialog 2 shown on the UI thread. The pending fields are cleared first,
     * so a state save in between does not restart the lookup.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Stops the blink and forces the label visible, so a blink halted mid-cycle does not leave the
     * time hidden.
     */
    private void showCurrentTimeLabel() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: the controls stub is inflated before buttons are looked up, the
        // list and layout manager exist before any refreshTrackList, and saved state is restored
        // before the playlist decision reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486314_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            stub.setInflatedId(-1);

            View stubInflated = stub.inflate();

            // If inflation gave no view the stub is hidden.
            if (stubInflated == null)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view is required; later code uses it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) themeIndex = AppInfo.getAppNameRes(this);

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            // The info dialog counts as pending when it was showing or a lookup item was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            AudioItem savedTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = savedTrack;
            if (savedTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoExpandPending = false;
        // While the manager is idle, an expandable list is loaded from the saved file and a plain
        // one is built at once from the four resource arrays. While it is busy, its result arrives
        // later through PlaylistManagerReceiver; a fresh start only re-derives whether refresh is
        // needed, and an expansion in progress shows the spinner.
        if (!Audio486314_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486314_track_types, R.array.Audio486314_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the info dialog showing or pending the maximum age
                // is 0.
                loadPlaylistService(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio486314/playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio486314_track_files, R.array.Audio486314_track_titles, R.array.Audio486314_track_descriptions, R.array.Audio486314_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486314_track_types, R.array.Audio486314_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486314_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Colours are applied once from the theme; onToolbarSwatchReady applies them again when a
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track details and 3 shows progress during a lookup. Their content
     * is filled in onPrepareDialog, which runs each time a managed dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing clears showingTrackInfo so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup task and removes the dialog, so a later request
                // builds a fresh one; with no task running the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section is shown with its heading and divider only when its text is
        // non-empty; otherwise all three views are set to GONE.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a post so it runs after the text
                        // is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3 the lookup depends on the item: a live stream queries stream info
            // unless its URL failed before, an asset or other file reads tags in a background
            // task. The task result removes this dialog and opens dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewStatus(item.url)) {
                        pendingTrackItem = item;
                        ShoutcastInfoListener streamListener = new ShoutcastInfoListener() {
                            @Override
                            public void shoutcastInfoUpdated(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void shoutcastInfoFailed(String url, int code) {
                                // Codes -1 and -3 record the URL so later requests skip the
                                // lookup; no dialog change happens here.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // A stream that failed before shows only its own title and description.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener tagsListener = new TrackInfoListener() {
                    @Override
                    public void trackInfoUpdated(String[] info) {
                        removeDialog(3);
                        // A track the retriever cannot read (null) shows the item's own title
                        trackInfoTitle = info != null ? info[0] : item.title;
                        trackInfoArtist = info != null ? info[1] : "";
                        trackInfoAlbum = info != null ? info[2] : "";
                        trackInfoYear = info != null ? info[3] : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened as file descriptors; any other item passes its URL to
                // FileInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(tagsListener);
                    trackInfoTask = task;
                    try {
                        String uri = item.url;
                        String folder = (playlist != null) ? playlist.audioFolder : null;
                        // Folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder uses the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(tagsListener);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by showWriteSettingsDialog. After a grant
        // the pending ringtone request runs again through setRingtoneWithPermission, which now
        // checks storage permission; without a grant it is dropped.
        if (requestCode == 50)  {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1)
                    setRingtoneWithPermission(pendingPermRequest, pendingPermType);
            }
            else {
                pendingPermRequest = -1;
                pendingPermType = -1;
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
        int id = view.getId();
        // Play hands this playlist to the service and asks it to play the playlist's current
        // position, or 0 without a list, as player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                startService(intent);
                getBroadcastEvent();
                getActivityTitleForAnalytics();
            }
        }
        else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                else {
                    // Prev and next go to the service only when it plays this list; otherwise they
                    // move the selection in the local list and redraw it.
                    if (id == R.id.prev) {
                        if (isPlayingCurrentPlaylist()) {
                            // isPlayingCurrentPlaylist returns true only with a non-null service,
                            // so audioService is non-null here.
                            Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                        else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                            else {
                                if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                else
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            if (id == R.id.indicator_shuffle) {
                                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a
                                // toast.
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                else
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                            else {
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode mode = getRepeatModeOrDefault();
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // each with its toast.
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
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Layout hook called by the base activity.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon, or removed when sharing
        // is off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean wasHandled = false;
        int id = menuItem.getItemId();

        switch (id) {
            // Share text comes from the service's track when it has one: listening_to with the
            // title unless it is empty or the placeholder, plus the URL for streams. Otherwise the
            // playlist's current item goes through buildListeningText, and an empty result falls
            // back to the app name.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        s = getString(R.string.listening_to, trackTitle);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (s.length() > 0)
                            s += " ";
                        s += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    s = buildListeningText(item);
                }

                if (s.length() == 0)
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                wasHandled = true;
                break;
            }
            // Shuffle items leave wasHandled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                wasHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                wasHandled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items act only when a playlist exists; without one the superclass gets the
            // item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion so restoreListPosition can return to
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getBroadcastEvent();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                wasHandled = true;
                break;
            default:
                break;
        }
        return wasHandled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            final SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                subItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            final SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position for the next restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so its callback does not open a dialog on a finished
        // activity; unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles cache entries with the playlist and the player off the UI thread. The activity
     * field must be set before execute; doInBackground returns whether any entry changed, and
     * onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio486314 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Connectivity is read once, so every item in this pass sees the same Wi-Fi and
                // online state.
                final boolean isWiFi = ConnectivityChecker.isWifi();
                final boolean online = ConnectivityChecker.isOnline();

                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() serves as the
                    // comparison item for isSameTrack.
                    final AudioItem currentAudioItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            final boolean isCurrentTrack = item.isSameTrack(currentAudioItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // A pinned entry has its flag cleared unless on Wi-Fi with its
                                // file on disk; an unpinned DOWNLOADED entry gets the flag under
                                // that same condition and otherwise its status becomes NONE.
                                if (ci.pinned) {
                                    if (!(isWiFi && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (isWiFi && activity.isCachedFileAvailable(ci.fileName))
                                            activity.cacheService.setItemFlag(uri, true);
                                        else
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        needUpdate = true;
                                    }
                                }

                                CacheItem.CacheState state = ci.state;
                                // A QUEUED entry is downloaded when online and eligible; a PLAYING
                                // or STREAMING entry that is not the service's current track
                                // becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.cacheService.downloadFile(item.url);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, by isStreaming, or PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                boolean isPlaying = activity.audioService.isPlaying();
                                if (isPlaying) {
                                    final boolean isLive = activity.audioService.isStreaming();
                                    CacheItem.CacheState playState = isLive ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setItemStatus(uri, playState);
                                    needUpdate = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag is reconciled; entries neither flagged nor
                    // DOWNLOADED are skipped.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            CacheItem ci;

                            if (activity.cacheService.hasItem(uri)) {
                                ci = activity.cacheService.getItem(uri);

                                if (ci.pinned) {
                                    if (!(isWiFi && activity.isCachedFileAvailable(ci.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else {
                                    if (!(ci.state == CacheItem.CacheState.DOWNLOADED))
                                        continue;
                                    if (isWiFi && activity.isCachedFileAvailable(ci.fileName))
                                        activity.cacheService.setItemFlag(uri, true);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes from doInBackground; a cancelled task leaves the list as it is.
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the player's state, position, now-playing, track and error
     * broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Player broadcasts are ignored unless the service plays this screen's list, so events
            // for another list leave these controls alone.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                final AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);
                switch (s) {
                    // Preparing shows the new title, the pause button and a zeroed bar.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and buttons and blanks a real title while keeping the
                    // placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing rereads everything through updateSeekBar, which also restarts the
                    // ticker.
                    case Playing:
                        shouldUpdateSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only when it exists; the label follows the same
                // value.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else
                    isSeekBarDebugEnabled();
            }
            else
            if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder; a non-empty one arriving while
                // the service is stopped and a real title shows becomes empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                // Error messages from the player replace the title.
                String message = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheDebugEnabled();
        }
    }

    /**
     * Handles manager results: LOADED and EXPANDED adopt the manager's list, carry over the stored
     * modes, sync and hand the list to the service, and redraw; NOT_LOADED falls back to
     * expansion; ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean needSync = false;
            if ("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSync is decided before the field is replaced, so it compares the service's
                // list with the previous screen list.
                needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                final Playlist playlist = Audio486314_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio486314.this.playlist = playlist;
                    // The loaded list takes its modes from preferences, not from the file.
                    Audio486314.this.playlist.repeatMode = repeatMode;
                    Audio486314.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio486314.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(Audio486314.this.playlist);
                        audioService.trackIndex = 0;
                    }

                    // With the list in place the seek bar and the pause blink are refreshed, as in
                    // onServiceConnected.
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isSeekBarDebugEnabled();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    isCacheDebugEnabled();
                }
            } else if ("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as LOADED except there is no save here, since expandPlaylist already asked
                // the manager to save after expanding; the spinner is hidden even when no list
                // arrived.
                needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                final Playlist playlist = Audio486314_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio486314.this.playlist = playlist;
                    Audio486314.this.playlist.repeatMode = repeatMode;
                    Audio486314.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio486314.this.playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (needSync) {
                        audioService.setPlaylist(Audio486314.this.playlist);
                        audioService.trackIndex = 0;
                    }
                    isCacheDebugEnabled();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect; the status name must be a PlaylistStatus
                // constant or valueOf throws.
                String statusName = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; the guard keeps a second bind from
        // starting while one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when not already registered, matching the nulling in
        // onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486314.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The seek bar is refreshed at once from whatever service reference is held, before any
        // new binding completes.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio486314_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress is undone too, since bindService was already called for it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's status decides the refresh: EXPANDED starts a fresh
        // expansion, SAVED a load accepting files up to 24 hours old.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio486314_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistService(86400000L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those onCreate reads. The description scroll offset is taken from the
        // live view only while the info dialog shows; otherwise it is not written and onCreate's
        // default of 0 applies.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486314_activity_title);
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
    protected boolean isParentReachable() {
        // The parent is reachable when the shared checker says so for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchColor) {
        // A colour of -1 leaves the controls background unchanged; the swatch colour goes to
        // applyThemeColors, where -1 means derive from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is requested again after the base class handles the delayed load.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }
}
