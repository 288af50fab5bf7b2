/*
 * Runs the soundboard's audio playback as a service built on AudioService. It supplies the
 * soundboard's intent action strings, notification id and service type, and manages audio focus
 * through a focus request that is built once and reused. Commands arrive as intents in
 * onStartCommand, which sends each known action to the matching playback method. A receiver
 * registered in onCreate and removed in onDestroy turns an audio-becoming-noisy broadcast into a
 * pause. Playing again while already playing restarts the sound from the start.
 */
package com.mivorio.dev722938.app833312;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final int getNotificationId() {
		return 1;
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev722938.app833312.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev722938.app833312.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev722938.app833312.soundboard.action.STOP";
	}

	@Override
	public final String getNextAction() {
		return "com.mivorio.dev722938.app833312.soundboard.action.SKIP";
	}

	// The notification's Previous button starts the sound over.
	@Override
	public final String getPrevAction() {
		// Returns the same action as getRewindAction, so both buttons reach the same rewind branch
		// in onStartCommand.
		return "com.mivorio.dev722938.app833312.soundboard.action.REWIND";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev722938.app833312.soundboard.action.REWIND";
	}

	@Override
	final int getServiceType() {
		return 2;
	}

	/**
	 * Only the API 26 and later paths below call this, since AudioFocusRequest.Builder does not
	 * exist on older platforms.
	 */
	@Override
	final AudioFocusRequest getFocusRequest() {
		// The request is built once and cached, so the request that gains focus is the same object
		// later passed back when abandoning it.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void releaseAudioFocus() {
		if (Build.VERSION.SDK_INT >= 26) {
			// The state drops to NO_FOCUS only when abandoning succeeds; if it fails, the service
			// still counts itself as focused.
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getFocusRequest())) {
				focusState = FocusState.NO_FOCUS;
			}
		} else {
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus()) {
				focusState = FocusState.NO_FOCUS;
			}
		}
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= 26) {
			// Skips the request when focus is already held. On success the state becomes FOCUSED,
			// which lets releaseAudioFocus abandon it later.
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			// Before API 26, focus is requested for the music stream rather than through a request
			// object.
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	// Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged).
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// Sends the pause through this service's own onStartCommand, so it takes the same
				// PAUSE branch as a notification tap.
				Intent pauseIntent = new Intent("com.mivorio.dev722938.app833312.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev722938.app833312.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Registered on the application context, and onDestroy unregisters on that same
			// context. Any failure is ignored, which leaves the service running without
			// noisy-output pausing.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws. Ignoring that keeps a
			// failed registration in onCreate from crashing the service here.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification update and notifyPrepared, so
		// anything they reach already sees the new state.
		setPlaybackState(PlaybackState.Playing);

		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

		notifyPrepared();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent and any action not listed below are ignored.
		if (intent != null) {
			// Handle the action specified in the intent and process accordingly.
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833312.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev722938.app833312.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// The service is not recreated with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when the sound is already playing.
        if (state == PlaybackState.Playing && adManager != null) {
			// The seek is skipped when the player does not support seeking, and super.play then
			// runs on the current position.
			if (adManager.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
				adManager.seekTo(0);
			}
        }
		super.play(intent);
    }

	/**
	 * This callback and the playback callbacks below are left empty, so the soundboard does
	 * nothing extra on these events.
	 */
	@Override
    protected final void onSourceLoaded(String name, long duration) {

    }

	@Override
	protected final void onWarning(String warning) {

	}

	@Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackReset() {

    }
}
