/*
 * Tests AudioService and SoundboardService through ServiceController, using Robolectric's
 * MediaPlayer shadow. Each test drives the service with start intents through command, which then
 * idles the main looper for 50 ms. Results are read from local broadcasts recorded in broadcasts
 * or from the service itself. The cases cover play, seek, pause, skip and stop of the resource
 * playlist, repeat on completion, a failing stream, and a play request that waits for its playlist
 * to load. They also cover the soundboard's restart on play, pause on noisy output, stop on
 * completion and rewind from the notification.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The stream track's address; registering an exception for this data source makes its playback
     * fail.
     */
    private static final String STREAM = "http://127.0.0.1:8000/live";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order; lastState and last return the latest matching entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Every source reports a 5000 ms duration and a 10 ms preparation delay, so any track can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        for (String a : new String[]{AudioService.BROADCAST_POSITION_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(a);
        }
        // An intent's categories must all be in the filter, so DEFAULT lets broadcasts that carry
        // it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // Builds the four parallel resource arrays of Audio484995 into a playlist under this key.
        builder.key = "Audio484995/playlist_0";
        return builder.fromResources(context, R.array.Audio484995_track_files, R.array.Audio484995_track_titles,
                R.array.Audio484995_track_descriptions, R.array.Audio484995_track_types).build();
    }

    private void command(ServiceController<? extends AudioService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Each command is followed by an idle, so posted state changes reach the receiver before
        // the assertions.
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 50 ms of simulated time; anything posted
        // later stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * Returns null when no state broadcast has arrived.
     */
    private String lastState() {
        String state = null;
        for (Intent i : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) {
                state = i.getStringExtra(AudioService.EXTRA_STATE);
            }
        }
        return state;
    }

    /**
     * Returns null when no broadcast with the action has arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void playlistIsPlayedPausedSkippedAndStopped() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
                new Intent(AudioService.ACTION_START)).create().bind();
        // The service object is taken from the binder's serviceRef for direct calls.
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(null)).serviceRef.get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        service.setAutoStart(false);

        // Index 1 picks the second track, Low hum.
        command(controller, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals("Playing", lastState());
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        assertEquals("Low hum", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The duration is the shadow's 5000 ms.
        assertEquals(5000, service.getDuration());
        service.seekTo(1200);
        idle();
        assertEquals(1200, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));

        command(controller, new Intent(service.getPauseAction()));
        assertEquals("Paused", lastState());
        // The paused state is also stored on the playlist object.
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        command(controller, new Intent(service.getPlayAction()));
        assertEquals("Playing", lastState());

        // Next from index 1 lands on 2, the stream, so isStreaming is true.
        command(controller, new Intent(service.getNextAction()));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        command(controller, new Intent(service.getPrevAction()));
        assertEquals(1, playlist.getCurrentIndex());

        command(controller, new Intent(service.getStopAction()));
        assertEquals("Stopped", lastState());
        // After stop the service reports position -1 and has stopped itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionFollowsRepeatModeAndErrorsAreBroadcast() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        // With ONE_TRACK, completing track 0 starts it again instead of moving on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(controller, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        // adManager.player is the MediaPlayer whose completion listener is fired by hand.
        shadowOf(service.adManager.player).invokeCompletionListener();
        idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the stream source throws IOException, which ends in Stopped and an
        // error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        command(controller, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertEquals("Stopped", lastState());
        assertEquals("Cannot play Live tone", last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The load intent for the JSON playlist is wrapped in an immutable PendingIntent that the
        // service can fire.
        Intent load = Audio484995_PlaylistManager.createLoadIntent(context, "Audio484995_playlist.json");
        command(controller, new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, context.getClass().getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // Retrieving while the playlist loads; the load intent must be the next service the app
        // started.
        assertEquals("Retrieving", lastState());
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The static callback hands over the loaded playlist, after which the pending play of
        // index 1 runs.
        AudioService.onPlaylistLoaded(playlist());
        idle();
        assertEquals("Playing", lastState());
        assertEquals("Low hum", service.getTrackTitle());
    }

    @Test
    public void soundboardRestartsItsSoundAndPausesOnNoisyOutput() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        String prefix = "com.mivorio.dev722938.app833312.soundboard.action.";
        // The URL action carries the asset path as its data.
        command(controller, new Intent(prefix + "URL", Uri.parse("audio/chime.ogg")));
        assertEquals("Playing", lastState());
        // The state broadcast's player type is compared as given.
        assertEquals(2, last(AudioService.BROADCAST_STATE_CHANGED).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The focus request asks for transient gain that allows ducking.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);

        service.seekTo(3000);
        command(controller, new Intent(prefix + "PLAY"));
        // PLAY starts over: after a seek to 3000 ms the position is below 1000.
        assertTrue(service.getPosition() < 1000);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // The system's becoming-noisy broadcast pauses playback.
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // PLAY_IF_PAUSED resumes from Paused.
        command(controller, new Intent(prefix + "PLAY_IF_PAUSED"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // A finished sound stops; playing it again starts it over.
        shadowOf(service.adManager.player).invokeCompletionListener();
        // Read without idling: the state is Stopped as soon as the listener returns.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        command(controller, new Intent(prefix + "PLAY"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void soundboardNotificationPreviousRewinds() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        command(controller, new Intent("com.mivorio.dev722938.app833312.soundboard.action.URL", Uri.parse("audio/chime.ogg")));
        service.seekTo(3000);
        // The first action of the foreground notification is the previous action; its saved intent
        // is sent as a command and must rewind below 1000 ms.
        PendingIntent previous = shadowOf(service).getLastForegroundNotification().actions[0].actionIntent;
        command(controller, shadowOf(previous).getSavedIntent());
        assertTrue(service.getPosition() < 1000);
    }
}
