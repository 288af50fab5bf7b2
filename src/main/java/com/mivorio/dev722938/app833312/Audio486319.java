/*
 * Audio player screen that lists a playlist's tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, skip, seek, shuffle and repeat intents. The playlist is
 * either built from resource arrays or loaded, expanded and saved by Audio486319_PlaylistManager,
 * which hands it back through static accessors and a local broadcast. onStart binds the service
 * and registers receivers, and onStop saves, unbinds and unregisters, so service-driven UI updates
 * happen only between the two. Track menus set ringtones through SetRingtoneService after
 * permission checks, share, manage AudioCacheService downloads and open a track-info dialog.
 * Shuffle and repeat modes persist in SharedPreferences and are mirrored into both playlists.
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

import java.io.File;
import java.io.IOException;

public class Audio486319
extends MivorioActivity
implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.NavigationChecker parentChecker
    = new MivorioActivity.NavigationChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cache-reconciling task; onStop cancels it with interruption and drops the reference, and its
     * onPostExecute checks isCancelled before touching the list.
     */
    private Audio486319.CacheSyncTask cacheTask;
    /**
     * Reset to null when the cache service disconnects.
     */
    private AudioCacheController cacheLoadTask;

    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * Mirrors the cache connection: true from onServiceConnected until onServiceDisconnected.
     */
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * True only after audioConnection.onServiceConnected has run; a bind that is still pending
     * leaves it false, which is why serviceBindRequested is kept alongside it.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, from onStart or playTrack, so onStart does not bind a
     * second time while a connection is pending and onStop still unbinds a binding that has not
     * connected yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * These five switches start true; the first four decide which entries onCreateTrackMenu adds
     * and which context actions onContextItemSelected runs, and shareActionEnabled decides whether
     * the toolbar share action is kept or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the current-time blink: each blinker tick shows the label when this is true, hides
     * it when false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track-info callbacks
     * run on the UI thread, where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track to start once both playlist and service are available, read from the AutoPlayTrack
     * extra on a fresh launch; -1 means none. onServiceConnected or refreshPlaylistView resets it
     * to -1 after acting on it, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Starts at -1; onCreate stores AppInfo.getAppNameRes(this) here, and both share paths pass it
     * to AppInfo.getAppName to build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Ringtone request carried across the explanation dialogs, the system settings screen and the
     * permission callback: type 1, 2 or 3 for ringtone, notification or alarm, plus the playlist
     * row in pendingTrackIndex. -1 means nothing is pending, and every cancel, denial and
     * completion path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
     * instance state and compared with R.string.no_track to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Tints used until applyThemeColors replaces them: primary for play, pause, prev, next, the
     * time and title text, and for shuffle or repeat while active; secondary for those two
     * indicators while off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Swatch color from the toolbar, applied to the controls bar in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Whether the resource track lists can be expanded by the playlist manager; when true the
     * playlist is loaded, saved and refreshed through Audio486319_PlaylistManager instead of being
     * built once from resources. Survives rotation via instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh plays track 0; onCreate starts it
     * false and each consumer clears it after acting.
     */
    private boolean playlistRefreshPending;

    /**
     * Refresh toolbar item, held only while needRefreshAction keeps it in the menu; null before
     * the options menu is built, which startRefreshAnimation checks.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the menu existed, so onCreateOptionsMenu can
     * start it; saved across rotation.
     */
    private boolean startProgressWhenReady;

    /**
     * Single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Content view of the track-info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown by dialog 2, written by showTrackInfo and saved in instance state so the dialog
     * reappears with the same content and scroll offset after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a fetch is in flight. Saved in instance
     * state so onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    // Shared between the UI thread and the track info tasks
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and onCreate reads it to
     * choose a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names for up-navigation come from the activity_000_classes
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label for analytics; getAnalyticsEventName lowercases the same word.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486319_activity_title);
    }

    /**
     * Tints the player controls. A color of -1 means use the toolbar theme's primary color,
     * anything else becomes primary directly; secondaryColor then becomes the theme's accent
     * derived from primary. Primary goes to play, pause, prev, next and the time and title text,
     * secondary to the shuffle and repeat indicators. onCreate calls it with -1 and
     * onToolbarSwatchReady calls it again with the swatch text color, so the controls are
     * re-tinted when the swatch arrives.
     */
    private void applyThemeColors(int color) {
        // If no color is given, use the toolbar's primary color
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A zero id means the toolbar_theme attribute did not resolve, so primaryColor keeps
            // its previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        // Secondary falls back to primary; only a resolvable toolbar theme replaces it with that
        // theme's accent computed from primary.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeFor(this, themeId), primaryColor);
        }

        // Each view is looked up and skipped when absent, so layouts lacking some controls do not
        // throw here.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when their mode is on.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Second stage of setting a sound, reached once WRITE_SETTINGS is granted. It stores type and
     * row as pending, then checks WRITE_EXTERNAL_STORAGE: if missing, it either explains first or
     * requests at once, using the type (1, 2 or 3) as request code so onRequestPermissionsResult
     * knows which sound to set. If already granted it maps 1 to ringtone, 2 to notification and 3
     * to alarm, calls setRingtone and clears the pending state.
     */
    private void setRingtoneWithPermission(int ringtoneType, int fileIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = fileIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user denied the permission before without
            // choosing not to be asked again, so an explanation is shown before asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The ringtone type doubles as the request code, so the result
                                // callback knows which sound to set; pendingTrackIndex supplies
                                // the row.
                                ActivityCompat.requestPermissions(Audio486319.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Declining clears the pending request so a later permission
                                // result or settings return cannot act on it.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clicked, cancelled);
                return;
            }
            // Pending values stay set here; onRequestPermissionsResult reads the row from them and
            // clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission has already been granted
        switch (ringtoneType) {
            // Example: type 2 with row 4 sets row 4 as the notification sound; any type other than
            // 1 to 3 only clears the pending state.
            case 1: {
                setRingtone(fileIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(fileIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // Cleared after handling so a later return from the settings screen does not repeat the
        // request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the message with OK and Cancel, which share one click listener that tells them apart
     * by its which argument; dismissing with back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clicked,
                                      DialogInterface.OnCancelListener cancelled) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clicked)
                .setNegativeButton(android.R.string.cancel, clicked)
                .setOnCancelListener(cancelled);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Handles the storage request started in setRingtoneWithPermission: codes 1, 2 and 3 set the
     * ringtone, notification or alarm sound for pendingTrackIndex when granted, and other codes go
     * to super. The pending values are cleared afterwards in every case, so a denial simply drops
     * the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset after every result, including codes forwarded to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First stage for devices needing WRITE_SETTINGS: remembers type and row, explains why, and on
     * OK opens the system write-settings screen with request code 50. onActivityResult resumes
     * from there; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int fileIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = fileIndex;
        DialogInterface.OnClickListener clicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own
                        // write-settings toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app833312"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clicked, onCancel);
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so this is true; from API 23 on the
     * system is asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean flag = true;
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.System.canWrite(this);
        }
        return flag;
    }

    /**
     * Resumes a ringtone request after the write-settings screen (request code 50). The result
     * code is ignored and the permission is rechecked directly; if granted and both pending values
     * are set, the flow continues to the storage-permission stage, otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row is valid
     * and holds an item, the item is not a live stream, and that a ringtone is not being set
     * without telephony. Each failed check shows a long toast and returns. When all pass, the
     * item, the playlist's audio folder and the type go to SetRingtoneService as extras.
     */
    private void setRingtone(int fileIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(fileIndex)) {
                    item = playlist.getItem(fileIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound; the message names the chosen type via
                    // getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only the ringtone type is refused; notification and
                    // alarm sounds are still allowed.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR
                    // broadcasts while the activity is started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and setRingtone is only ever called with the three constants
     * covered here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Assumes telephony when no TelephonyManager is available; otherwise PHONE_TYPE_NONE, as on
     * devices without a voice radio, gives false. Used both to hide the ringtone menu entry and to
     * refuse setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            flag = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return flag;
    }

    /**
     * setRingtone refuses unless the state is exactly MEDIA_MOUNTED, which excludes read-only
     * mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Audio486319_playlist.json. The playlist travels through the static setCurrentPlaylist rather
     * than as an intent extra, so it is set before startService hands the request over.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.action.SAVE",
                null, this, Audio486319_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486319_playlist.json");
        Audio486319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read Audio486319_playlist.json with a maximum age in milliseconds.
     * PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the playlist and
     * PLAYLIST_NOT_LOADED falls through to expandPlaylist. onCreate passes 86400000 (24 hours) or
     * 0, and onRestart always 24 hours.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent loadIntent = new Intent("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.action.LOAD",
                null, this, Audio486319_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486319_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from scratch: an empty playlist with this screen's key, current modes
     * and the class name as id is placed in the manager, then the four resource array ids tell it
     * what to expand. SAVE_AFTER_EXPANDING makes it write the file as well, and the
     * PLAYLIST_EXPANDED broadcast installs the result and stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio486319_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio486319/playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name becomes the playlist id, the same id the fixed playlist built in onCreate
        // gets.
        builder.playlistId = getClass().getName();
        Audio486319_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486319_track_files);
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486319_track_titles);
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486319_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486319_track_types);
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.FILENAME", "Audio486319_playlist.json");
        expandIntent.putExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress shows at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index in
     * the activity-private preferences. Called from onPause and before a manual refresh, so the
     * list can return to the same place after the adapter is rebuilt.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as row 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or row 0 if none was saved; playerState and
     * currentTrack are stored there but not read here.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Reads REPEAT_MODE from getPrefs with OFF's name as default, so the result is null only when
     * getSharedPreferences returns null. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(strMode);
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(strMode);
        }
        return mode;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private getPreferences file used for scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app833312.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first; the playlist's mode, then the service's, then OFF are used
     * only when getSavedRepeatMode returns null. Because the preference read has a default, the
     * saved or default value normally wins, and setRepeatMode keeps playlist and service in step
     * with it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same fallback order for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Expands the refresh item's action view; if the options menu has not been built yet, only
     * startProgressWhenReady stays set and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh action if it exists and always clears startProgressWhenReady, so a
     * later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect it captures the service, redraws the controls and then reconciles playlists: a
     * non-empty service list that is the same playlist replaces ours so the rows follow the
     * service's copy, while a null or empty service list is replaced by ours. A launch-requested
     * track or a pending refresh then starts playback, and the shuffle and repeat indicators are
     * redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioBinder = (ServiceBinder) service;
            // serviceRef.get() is not assumed non-null; every later step checks audioService
            // first.
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if ((audioService != null) && isCurrentPlaylist()) {
                // A paused service on this playlist stops the blinker, as the Paused broadcast
                // does.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlistCopy = audioService.getPlaylist();
                    // A service list that is non-empty but a different playlist is left untouched
                    // here.
                    if ((playlistCopy != null) && (playlistCopy.size() != 0)) {
                        if (playlist.isSameAs(playlistCopy)) {
                            // Same playlist as the service's, so use the service's copy
                            playlist = playlistCopy;
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            // The adapter rebinds so rows reflect the service copy's cursor rather
                            // than the local one.
                            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlistCopy);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A launch-requested track wins over a pending refresh; the flag that fires is
                    // cleared together with playlistRefreshPending, so neither repeats on a later
                    // reconnect.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playlistRefreshPending = false;
                    } else if (playlistRefreshPending) {
                        playTrack(0);
                        playlistRefreshPending = false;
                    }
                }
            }
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Captures the cache service and calls selectFile("audio_cache.dat") before
     * mergeAndDelete("Audio486319_cache.dat") on it. After a disconnect cacheService keeps its
     * reference; only cacheBound and cacheLoadTask are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio486319_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * False when either the service or the local playlist is missing; otherwise asks whether the
     * service's playlist is the same as this one. Most control and broadcast handling is gated on
     * this.
     */
    private boolean isCurrentPlaylist() {
        boolean b = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist svcList = audioService.getPlaylist();
            b = playlist.isSameAs(svcList);
        }
        return b;
    }

    /**
     * The pause button shows only when playback is running and the service is on this playlist; in
     * every other case the play button shows. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentPlaylist = (isPlaying && isCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeView; then starts blinking and
     * makes the label visible.
     */
    private void startTimeBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips the current-time label between VISIBLE and INVISIBLE using blinkVisible;
     * BlinkController decides when run is invoked.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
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
     * Polls the service for the playback position, updates the seek bar and elapsed-time label,
     * and keeps itself going once a second while the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // ProgressBar clamps -1 to 0, so a missing position shows an empty bar and
                        // 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposts on the seek bar every 1000 ms while playing; the first run that
                        // finds playback stopped or paused ends the loop.
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar and rebuilds the control state. When the service holds this playlist,
     * it enables the bar, sets its range to the track duration, fills the title, position and
     * duration labels, starts the progress loop if playing, installs the seek listener and sets
     * the buttons. Otherwise everything resets to placeholders, blinking starts and the list
     * redraws.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no view yet, no status text or just
                    // the placeholder, so now-playing text set by broadcasts is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    String strPos = "0:00";
                    int pos = audioService.getPosition();
                    // -1 means no position yet; bar and label fall back to 0 and 0:00, and the
                    // same holds for the duration below.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        strPos = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(strPos);

                    String strDuration = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        strDuration = TimeFormatter.format(duration);
                    }
                    setTotalTime(strDuration);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop.
                        seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reinstalled on each call; only user drags seek, so setProgress
                // calls from the progress loop and from broadcasts arrive with fromUser false and
                // do not echo back to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            // If the service has moved to another list, the label still follows
                            // the thumb but nothing seeks.
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String strPos = TimeFormatter.format(progress);
                            setCurrentTime(strPos);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lazily caches the elapsed-time label; onStop clears the title view and seek bar but not this
     * one.
     */
    private void setCurrentTime(String val) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(val);
        }
    }

    private void setTotalTime(String val) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(val);
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still keeps it.
     */
    private void setTrackTitle(String val) {
        statusText = val;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(val);
        }
    }

    /**
     * Moves the playlist cursor to the row, looks the item up through the adapter, hands this
     * playlist to the service and sends its play action with the row as TRACK_INDEX. If the
     * service is not bound yet it binds with the same intent, otherwise it redraws the controls.
     * Nothing is sent while audioService is null, though the cursor still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The adapter's row index is used as the playlist index, so the adapter must be bound
            // to this same playlist.
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                // The service gets this playlist every time, so tapping a row switches it away
                // from any other list it was playing.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoStart(false);
                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null,
                        Audio486319.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", index);
                // Starting the service, not just binding, keeps it running after onStop unbinds.
                startService(playIntent);
                // Forces setTrackTitle and refreshControls to look the title view up again.
                trackTitleView = null;

                // Marking the request before binding stops onStart from binding a second time
                // while the connection is pending.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop send actions to the service;
     * prev and next go through the service only when it is on this playlist and otherwise move the
     * local cursor; shuffle toggles between two modes; repeat cycles three. Clicks on a null view
     * or an unknown id do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over on every play, so play always plays this
                    // screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    String action = audioService.getPlayAction();
                    Intent playIntent = new Intent(action, null, Audio486319.this, audioService.getClass());
                    // Play resumes at the playlist's cursor, or row 0 without a playlist; the
                    // player type extra is always 0 here.
                    int itemIndex = 0;
                    if (playlist != null) {
                        itemIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(action, null, Audio486319.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, Audio486319.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // The list redraws after a local move so the highlighted row follows the cursor;
                // with no playlist at all a toast reports it.
                if (isCurrentPlaylist()) {
                    String action = audioService.getPrevAction();
                    Intent skipPrevIntent = new Intent(action, null, Audio486319.this, audioService.getClass());
                    startService(skipPrevIntent);
                } else if (playlist != null) {
                    // Audio service is not playing this playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio486319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    String action = audioService.getNextAction();
                    Intent skipNextIntent = new Intent(action, null, Audio486319.this, audioService.getClass());
                    startService(skipNextIntent);
                } else if (playlist != null) {
                    // Audio service is not playing this playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio486319.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles SEQUENTIAL and SHUFFLE, persisting the new mode and showing a toast
                // through setShuffleMode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, msg);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example two taps starting
                // from OFF end on ALL_TRACKS with the repeating-all message.
                Playlist.RepeatMode mode = getRepeatMode();
                String msg;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the screen: inflates the music controls, wires every control to onClick, creates the
     * list, restores saved state, picks the playlist source, routes volume keys to music, loads
     * the content ad, records rotation and tints the controls. The playlist either comes from a
     * manager load or expansion, later delivered by broadcast, or is built from resources and
     * shown at once.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486319_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id its own layout gives it instead of taking a
            // replacement id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                // Audio controls could not be inflated, hide them
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes clicks to this activity's onClick, which dispatches on the view id;
        // controls missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so updates do not
        // trigger a relayout of the whole view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only when still -1, so a value already set is kept.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameRes(this);
        }

        boolean needTaskRestart = false;

        // Restoring after rotation: dialog, refresh and title state come back from the bundle. A
        // saved trackInfoItem marks an interrupted info fetch, which also makes the playlist load
        // below use a zero max age.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needTaskRestart = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title straight back on the title view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the auto-play
        // track again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistRefreshPending = false;
        // If the manager is already loading, its broadcast will deliver the playlist; otherwise
        // this activity chooses between loading an expandable playlist and building the fixed one.
        if (!Audio486319_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio486319_track_types,
                    R.array.Audio486319_track_files);
            if (playlistExpandable) {
                // Load the saved playlist, expanding it again if it is too old
                needRefreshAction = true;
                boolean mustExpand = !needTaskRestart && !showingTrackInfo;
                // A normal start accepts a saved file up to 86400000 ms (24 hours) old; when an
                // info fetch or info dialog is being restored, 0 is passed instead.
                long maxAge = (mustExpand ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // Not expandable, just use fixed playlist
                Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio486319/playlist_17";
                // The fixed playlist comes from four parallel resource arrays (files, titles,
                // descriptions, types), takes the saved modes and is shown immediately.
                Playlist.PlaylistBuilder resBuilder = builder.fromResources(this, R.array.Audio486319_track_files,
                        R.array.Audio486319_track_titles,
                        R.array.Audio486319_track_descriptions,
                        R.array.Audio486319_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.playlistId = getClass().getName();
                playlist = resBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load, expandability is still computed so the
            // refresh action appears; after rotation the restored values are kept.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio486319_track_types,
                        R.array.Audio486319_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486319_PlaylistManager.isExpanding(this)) {
                // Show refresh progress
                startRefreshAnimation();
            }
        }

        // Use hardware volume keys to control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);

        Display dpy = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dpy != null) {
            lastRotation = dpy.getRotation();
        }

        // Runs last, after the controls exist, with -1 so the toolbar theme's primary color is
        // used until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Only expandable playlists react on return: the manager's last status decides whether to
     * expand again (EXPANDED) or reload the saved file with a 24-hour limit (SAVED), and other
     * statuses do nothing. AdManager.resume also runs only in this case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio486319_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves everything onCreate restores, under the same keys, so LastBad7Html must be spelled
     * identically in both places. The info dialog's scroll offset is read live only while it is
     * showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless a binding exists or is pending, registers the three local
     * receivers and redraws the controls. onStop undoes each step, so every start gets fresh
     * registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The bind uses a START action intent with player type 0 and BIND_AUTO_CREATE, so the
            // service is created if it is not running.
            Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; the null checks pair with onStop, which
        // unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app833312.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev722938.app833312.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Redraws from whatever service reference is held; a fresh bind redraws again in
        // onServiceConnected.
        refreshControls();
    }

    /**
     * Persists scroll position and playback info on every pause, not only on exit, and ends the
     * retained-instance window.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base teardown;
     * unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service, unregisters all three receivers, drops cached views and stops the
     * refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio486319_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, because the bind was already made;
        // clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropped so the next onStart and refreshControls look these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Retries the content ad after the base class's delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    /**
     * This builds "title (album, artist, year)" from the non-empty parts. For example, title
     * "Song", artist "Band" and year "1999" give "Song (Band, 1999)". Streams get a space and
     * their URI appended, and without a title only the URI is used. The result is passed through
     * R.string.listening_to, and is empty when neither is present.
     */
    private String formatListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Parentheses appear only if album, artist or year is present, and the parts are
                // joined with commas in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        // Year alone gives, for example, "Song (1999)".
                        if (hasYear) {
                            name += year;
                        }
                    }
                    name += ")";
                }

                // Streams append their URL after a space even when a title part was built.
                if (item.isStream()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }

                listeningText = name;
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningText = item.url;
                }
            }
        }

        // Empty text stays empty rather than becoming the bare listening_to template, so callers
        // can substitute the app-name fallback.
        listeningText = (listeningText.length() > 0) ? getString(R.string.listening_to, listeningText) : "";

        return listeningText;
    }

    /**
     * Builds the per-track context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row, so onContextItemSelected
     * recovers both from the chosen item. The info entry appears only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneMenuEnabled) && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Supplies the screen's layout to the base class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 means none, leaving the controls background unchanged; the text color
     * is always applied, and -1 there makes applyThemeColors fall back to the theme's primary
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Creates the adapter on first use with this activity as every listener, or swaps the playlist
     * into the existing one, then restores the scroll position. With a connected service it may
     * start a requested track or a pending refresh; without one, autoPlayTrack stays set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        // The view may not exist yet if the activity was left during onCreate
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this,
                this, this,
                playlist, R.layout.audio_list_row_audio486319));
        } else {
            TrackListAdapter existingAdapter = (TrackListAdapter) recyclerView.getAdapter();
            if (existingAdapter != null) {
                existingAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only when the service is stopped, or paused on another
                    // playlist, so a paused or playing session of this same list is left alone.
                    // autoPlayTrack is cleared either way.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped())
                    || ((audioService.isPaused()) && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playlistRefreshPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped())
                    || ((audioService.isPaused()) && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: returns without touching playlistRefreshPending.
                    return;
                }
                playlistRefreshPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When svcList.isEqualTo((Object) playlist) holds, the index search is skipped and only the player
        // state is carried over. When it doesn't hold and svcList does not match newPlaylist, the
        // method returns without handing anything to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            // Without a service list, newPlaylist is handed over unchanged.
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.flush();
                if (!svcList.isEqualTo((Object) playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's own cursor, trusted only if it is set and the
                    // item there matches what the service is actually playing.
                    int index = svcList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.tracksMatch(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Otherwise looks for the playing item in the new list, first by item,
                            // then by URL; a track that moved from row 2 to row 5 after expansion
                            // gives index 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, when the track is not found, leaves newPlaylist's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied in every case where the service holds a
                // list, including when it equals the activity's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file exists at the service's cache path. The short-circuit keeps getCachePath from receiving
     * a null or empty name.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The item id is the playlist row and the group id picks the action: 6 and 1 to 4 come from
     * onCreateTrackMenu, while 11 to 19 download, play, pause, stop, reload or delete cached
     * tracks. Handled groups return true and unknown groups go to the base class, as does an item
     * id of -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int pos = item.getItemId();
        if (pos != -1) {

            int group = item.getGroupId();

            // showDialog(3) creates the progress dialog and onPrepareDialog starts the fetch from
            // trackInfoItem, so the field must be set before the call.
            if (group == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        // Show a progress dialog until the track info is ready
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch (group) {
                case 1: {
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Two permission stages: without WRITE_SETTINGS the user is sent to the
                        // settings screen first, and the storage check follows in
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String name = formatListeningText(audioItem);
                                // When the item yields no text, the share falls back to the
                                // listening_to text with the app name.
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, name);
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
                }
                // Builds a PendingIntent that plays this row from this playlist once the download
                // finishes, including the playlist id, the manager's action prefix, the title and
                // a PendingIntent for reloading the saved playlist. A bound cache service
                // downloads directly; otherwise the cache service is started with DOWNLOAD,
                // AUTOPLAY and that PendingIntent.
                case 11: {
                    // Download the track into the cache, then play it
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        // Live streams and items that are not cacheable are skipped without
                        // feedback.
                        if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so one made for another track is not matched
                            // and overwritten by this one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev722938.app833312.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio486319_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app833312.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio486319_PlaylistManager.createLoadIntent(this,
                                    "Audio486319_playlist.json");
                            playIntent.putExtra("com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPending != null) {
                                if (cacheService != null) {
                                    cacheService.download(track.url, false, true, playPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without autoplay, directly through a bound cache service or by
                // starting it with the DOWNLOAD action.
                case 12: {
                    // Download the track into the cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(track.url);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    // Cancel the track's download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Play the track
                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                case 16: {
                    // Pause the track
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentTrack(pos)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        String action = audioService.getPauseAction();
                        Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    // Stop the track
                    if ((audioService != null)
                            && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentTrack(pos)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);
                        String action = audioService.getStopAction();
                        Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // For the current track of this playlist, seeks back to 0 and resets the cached
                // size; for any other row only the cached size is reset, and only with a bound
                // cache service. The list redraws only if one of these happened.
                case 18: {
                    // Reload the track
                    if ((audioService != null) && (playlist != null)) {
                        boolean repaint = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentTrack(pos)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(pos), 0);
                            }
                            repaint = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(pos), 0);
                            repaint = true;
                        }
                        if (repaint) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the cached copy, directly or by starting the cache service with the
                // DELETE action.
                case 19: {
                    // Remove the track from the cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app833312.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", track.url);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(track.url);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Every handled group returns true, even when its own conditions skipped the
                    // action.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog built around trackInfoView, and 3 is
     * an indeterminate progress dialog shown while info is fetched. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag keeps a later rotation from reopening the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog dlg = builder.create();
                dialog = dlg;
                break;
            }
            case 3: {
                // Until track info is populated, show progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds
                // and prepares it anew; without a running task nothing is reset.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown, including the automatic re-show after rotation.
     * For dialog 2 it fills the sections from the trackInfo fields; for dialog 3 it starts the
     * right fetch for trackInfoItem, or dismisses at once with a toast when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    View v;
                    TextView textview;

                    textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        String text = trackInfoTitle;
                        // A missing or empty title shows the no-title placeholder instead.
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textview.setText(text);
                    }

                    // Each optional section (artist, album, year, stream, description) shows its
                    // heading, rule and text only when its value is non-empty, and hides all three
                    // otherwise.
                    v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the scroll view
                                // knows its content height, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Collect track info while the progress dialog is showing
                if (trackInfoItem != null) {
                    final AudioItem track = trackInfoItem;
                    // Live streams fetch stream status only if their URL has not failed before; a
                    // URL recorded in lastBadHtml shows the dialog straight away with empty stream
                    // info.
                    if (track.source.isLive()) {
                        if (isNewHtml(track.url)) {
                            trackInfoItem = track;
                            // Get stream info (shoutcast, icecast, etc)
                            ShoutcastInfoListener receiver = new ShoutcastInfoListener() {
                                @Override
                                public void shoutcastInfoUpdated(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void shoutcastInfoFailed(String url, int code) {
                                    // Only codes -1 and -3 record the URL as failed, so the next
                                    // request for it skips the network fetch.
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(receiver);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.url);
                        } else {
                            showTrackInfo(track, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = track;
                        TrackInfoListener receiver = new TrackInfoListener() {
                            @Override
                            public void trackInfoUpdated(String[] info) {
                                // The returned info array is not read; the dialog shows the
                                // track's own title and description.
                                showTrackInfo(track, ShoutcastInfo.empty());
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            trackInfoTask = assetTask;
                            try {
                                String path = track.url;
                                String dir = (playlist != null) ? playlist.audioFolder : null;
                                // Assets live under the playlist's audio folder when one is set:
                                // folder "audio" and file "a.mp3" open "audio/a.mp3".
                                if ((dir != null) && (!"".equals(dir))) {
                                    path = dir + "/" + path;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (final IOException ioe) {
                                // On failure the fetch state is cleared, and dismissal plus an
                                // error toast are posted to the handler.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog(3);
                                            String fmt = getString(R.string.audio_file_track_info_error);
                                            String errorMsg = String.format(fmt, ioe.getLocalizedMessage());
                                            showToast(errorMsg);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(receiver);
                            trackInfoTask = fileTask;
                            fileTask.execute(track.url);
                        }
                    }
                } else {
                    // Posted so dismissDialog runs after the showDialog(3) call that triggered
                    // this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(3);
                                String errorMsg = getString(R.string.track_has_no_info);
                                showToast(errorMsg);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise shows the text on the single reused Toast.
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
     * Called by the info callbacks. It clears the fetch state at once, then on the handler's
     * thread removes the progress dialog, fills the info fields and shows dialog 2. Stream info
     * adds the current song under the track title and builds status, listener and bitrate lines;
     * all other cases show the track title only.
     */
    private void showTrackInfo(final AudioItem track,
                               final ShoutcastInfo scInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // Compared by reference with ShoutcastInfo.empty(), the same call the
                    // non-stream paths pass in.
                    if ((scInfo != null) && (scInfo != ShoutcastInfo.empty())) {
                        String lineFeed = System.getProperty("line.separator");
                        if (scInfo.getSongTitle().length() > 0) {
                            // Example: track title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune".
                            trackInfoTitle = track.title + lineFeed + lineFeed + scInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero streamStatus reads as online, zero as offline.
                        int status = (scInfo.streamStatus != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        StringBuilder builder = new StringBuilder();
                        builder.append(getString(status));
                        builder.append(lineFeed);
                        builder.append(getString(R.string.metadata_current_listeners,
                                                 scInfo.currentListeners,
                                                 scInfo.uniqueListeners));
                        builder.append(lineFeed);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                                 scInfo.peakListeners));
                        builder.append(lineFeed);
                        builder.append(getString(R.string.metadata_max_listeners,
                                                 scInfo.maxListeners));
                        builder.append(lineFeed);
                        builder.append(getString(R.string.metadata_bitrate,
                                                 scInfo.bitrate));
                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked, so those sections stay hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll resets to the top for each new track's info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the last URL that failed; a null URL gives
     * false, so that stream shows empty info without fetching.
     */
    private boolean isNewHtml(String uri) {
        boolean modified = false;
        if (uri != null) {
            modified = !uri.equals(lastBadHtml);
        }
        return modified;
    }

    /**
     * Empty override without a super call, so the base class's handling does not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries matching the current modes: shuffle off or on, and repeat off,
     * single or all, with off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item always in the action bar with its icon when enabled, otherwise removes
     * it. The refresh item stays only when needRefreshAction is set, and an animation requested
     * before the menu existed starts now. Finishes through the base class's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set here, before startRefreshAnimation, so that call can expand it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the mode on the local playlist, reshuffling it when turning shuffle on, and on the
     * service's playlist. It then redraws the indicator, persists the mode under PLAYLIST_MODE and
     * shows the toast text if any; the menu paths pass null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistCopy = null;

        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = false;
                if (playlist != null) {
                    // A service copy that shares tracks with the local playlist is not shuffled a
                    // second time.
                    sameItems = playlistCopy.sharesTracks(playlist);
                }
                if (!sameItems) {
                    playlistCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current icon in
     * the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = primaryColor;
                    break;
                }
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, persists it
     * under REPEAT_MODE and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondary, ONE_TRACK the repeat-one icon in primary and
     * ALL_TRACKS the plain icon in primary. The final SRC_IN filter replaces the theme-color
     * filter set in the ALL_TRACKS branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int colorFilter;
            switch (repeatMode) {
                case OFF: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                }
                default: {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            image.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A true flag marks the item as handled; false also passes it to the base class. Refresh saves
     * the scroll position before expanding, repeat entries need a playlist, and share builds text
     * from the service's track, else the playlist's current item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;
            }
            case R.id.share: {
                String shareText = "";

                // With a service track, the title is used unless it is the placeholder, and a
                // stream's URL is appended after a space.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTrackTitle();
                    if ((title != null)
                            && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                flag = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The shuffle entries return false, so the base class also sees them.
                flag = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                flag = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null,
                            Audio486319.this, audioService.getClass());
                    startService(stopIntent);
                }
                flag = true;
                break;
            }
            default:
                flag = false;
                break;
        }

        return flag || super.onOptionsItemSelected(item);
    }

    /**
     * Applies audio service broadcasts to the controls, but only while the service is on this
     * playlist. STATE_CHANGED updates title, buttons, blinking and seek bar per state and redraws
     * the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Also false before the service connects, since isCurrentPlaylist needs audioService.
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app833312.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            String text = audioService.getTrackTitle();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop drops the cached seek bar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlinker();
                        // A real title is cleared on stop, while the placeholder is kept.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        startTimeBlinker();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev722938.app833312.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String elapsedTime = TimeFormatter.format(progress);
                    setCurrentTime(elapsedTime);
                }
            } else if ("com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String strTitle = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; real text is blanked while the service is
                // stopped and a real title is already shown.
                if ((strTitle != null) && (strTitle.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        strTitle = "";
                    }
                } else {
                    strTitle = getString(R.string.no_track);
                }
                setTrackTitle(strTitle);
            } else if (!"com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app833312.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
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
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * apply the saved modes, sync it into the service and redraw; NOT_LOADED starts an expansion;
     * an ERROR with ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; true when the service
                // has no list. It can only become true with a non-null audioService, which lets
                // the later service call run without its own null check.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList != null) {
                        samePlaylist = svcList.isSameAs(playlist);
                    } else {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio486319_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Saved right after loading, so the file keeps the modes just applied.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshControls();
                    if ((audioService != null) && (isCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding playlist
                expandPlaylist();
            } else if ("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save and the control refresh; the
                // animation stops whether or not a playlist arrived.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList != null) {
                        samePlaylist = svcList.isSameAs(playlist);
                    } else {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio486319_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stop animating refresh
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev722938.app833312.Audio486319.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev722938.app833312.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items up to date with the player and the files
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it unconditionally.
         */
        Audio486319 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Returns true if any items changed
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Connectivity is read once per run, so every row is judged against the same wifi
                // and online values.
                boolean wifi = ConnectivityChecker.isWifi();
                boolean online = ConnectivityChecker.isOnline();
                if (activity.audioService != null) {
                    // Check if service is currently playing playlist
                    boolean svcHasList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another list, so no item
                    // matches as current.
                    AudioItem audioItem = svcHasList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // Compares each row with the service's current item, which never
                            // matches when the service plays another list.
                            boolean currentItem = item.isSameTrack(audioItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item keeps its pin only on wifi with its file present,
                                // otherwise it is unpinned. An unpinned DOWNLOADED item with its
                                // file is pinned on wifi, otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when online and cacheable
                                // and not live; a PLAYING or STREAMING mark on an item the service
                                // is not playing becomes STOPPED.
                                if (online && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && ((!svcHasList) || !currentItem)) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (svcHasList && currentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused, as when stopped or
                                        // preparing: the current item's state is left unchanged.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service not running, make sure cache status is right
                    int n = activity.playlist.size();
                    // Without a service only the pin and download reconciliation runs; playback
                    // states are left as they are.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // doInBackground always returns an autoboxed boolean, so the cast never yields null.
            Boolean changedResult = (Boolean) result;
            if (!isCancelled() && changedResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no cleanup, and AsyncTask skips onPostExecute once the task has been
         * cancelled.
         */
        @Override
        protected final void onCancelled() {
        }
    }

}
