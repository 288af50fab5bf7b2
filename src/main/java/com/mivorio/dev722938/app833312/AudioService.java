package com.mivorio.dev722938.app833312;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833312.Playlist.AdvanceReason;
import com.mivorio.dev722938.app833312.Playlist.RepeatMode;
import com.mivorio.dev722938.app833312.Playlist.ShuffleMode;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the items of a playlist with MediaPlayer, started with its action intents and bound by
 * the screens (ServiceBinder). Every state change, seek, track change, now-playing text and error
 * goes out as a local broadcast; while playing it runs in the foreground with a notification
 * whose buttons send the same action intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Retrieving: waiting for a playlist manager to hand over the playlist a PLAY asked for. */
	public enum PlaybackState { Retrieving, Stopped, Preparing, Playing, Paused }

	enum FocusState { NO_FOCUS, CAN_DUCK, FOCUSED }

	public static final String ACTION_START = "com.mivorio.dev722938.app833312.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev722938.app833312.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev722938.app833312.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev722938.app833312.audio.action.STOP";
	public static final String ACTION_NEXT = "com.mivorio.dev722938.app833312.audio.action.NEXT";
	public static final String ACTION_PREVIOUS = "com.mivorio.dev722938.app833312.audio.action.PREVIOUS";
	public static final String ACTION_REWIND = "com.mivorio.dev722938.app833312.audio.action.REWIND";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev722938.app833312.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev722938.app833312.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev722938.app833312.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev722938.app833312.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app833312.broadcast.ERROR";

	public static final String EXTRA_STATE = "com.mivorio.dev722938.app833312.extra.STATE";
	public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev722938.app833312.extra.PLAYER_TYPE";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev722938.app833312.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev722938.app833312.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE";
	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev722938.app833312.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app833312.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev722938.app833312.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_TITLE = "com.mivorio.dev722938.app833312.extra.TITLE";

	private static final String CHANNEL_ID = "playback";

	/** The running service, reached by the playlist managers' static calls. */
	private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

	PlaybackState state = PlaybackState.Stopped;
	FocusState focusState = FocusState.NO_FOCUS;
	AudioFocusListener focusListener;
	/** The player; null while stopped. */
	PlayerCommand adManager;
	/**
	 * The track a playlist handed over by its manager starts at, while auto start is on. A screen
	 * that hands over its own playlist sets it to 0 and turns auto start off.
	 */
	public int trackIndex;
	private boolean autoStart;
	private String awaitedPlaylistId;
	private boolean resumeOnFocusGain;
	private Playlist playlist;
	private AudioItem currentItem;
	private AudioFocusRequest focusRequest;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusListener = new AudioFocusListener((AudioManager) getSystemService(AUDIO_SERVICE));
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
		}
		running = new WeakReference<>(this);
	}

	@Override
	public void onDestroy() {
		if (running.get() == this) {
			running = new WeakReference<>(null);
		}
		releasePlayer();
		releaseAudioFocus();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			skip();
		} else if (getPrevAction().equals(action)) {
			previous();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}

	int getNotificationId() {
		return 2;
	}

	/** Sent as the PLAYER_TYPE extra of the state broadcasts. */
	int getServiceType() {
		return 0;
	}

	// ---- what the screens ask and set

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	/** Turning auto start off also ends a wait for a playlist (Retrieving). */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
		if (!autoStart && state == PlaybackState.Retrieving) {
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null && state != PlaybackState.Stopped && state != PlaybackState.Retrieving;
	}

	public String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.url;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return hasTrack() && currentItem.isStream();
	}

	/** In ms; -1 while no track is prepared. */
	public int getPosition() {
		return (adManager != null && adManager.isCommandSupported(PlayerCommand.Command.SEEK_TO)) ? adManager.player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no track is prepared or the track has no known length. */
	public int getDuration() {
		return (adManager != null && adManager.isCommandSupported(PlayerCommand.Command.SEEK_TO)) ? adManager.player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (adManager != null && adManager.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
			adManager.seekTo(position);
			broadcastPosition(position);
		}
	}

	// ---- the playlist managers' calls (worker thread)

	/** A saved playlist was read: a PLAY waiting for it (auto start) starts at trackIndex. */
	static void onPlaylistLoaded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running.get();
				if (service != null && service.isAwaiting(playlist)) {
					service.autoStart = false;
					service.setPlaylist(playlist);
					playlist.setCurrentIndex(service.trackIndex);
					service.playCurrent();
				}
			}
		});
	}

	/**
	 * The playlist was expanded anew: the track index a waiting PLAY named belongs to the old
	 * tracks, so that PLAY is dropped.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = running.get();
				if (service != null && service.isAwaiting(playlist)) {
					service.setAutoStart(false);
				}
			}
		});
	}

	private boolean isAwaiting(Playlist list) {
		return autoStart && list != null && awaitedPlaylistId != null && awaitedPlaylistId.equals(list.playlistId);
	}

	// ---- commands

	/**
	 * TRACK_INDEX picks the track (the current one without it). A PLAYLIST_ID other than the held
	 * playlist's sends PLAYLIST_LOAD_INTENT to its manager and waits (Retrieving) until the
	 * manager hands the playlist over. The track already loaded resumes when paused and goes on
	 * when playing.
	 */
	void play(Intent intent) {
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				awaitedPlaylistId = playlistId;
				trackIndex = Math.max(index, 0);
				autoStart = true;
				setPlaybackState(PlaybackState.Retrieving);
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					setAutoStart(false);
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		final boolean sameTrack = AudioItem.tracksMatch(playlist.getCurrentItem(), currentItem);
		if (sameTrack && state == PlaybackState.Paused) {
			resume();
		} else if (!sameTrack || (state != PlaybackState.Playing && state != PlaybackState.Preparing)) {
			playCurrent();
		}
	}

	/** Plays the sound at the intent's data URL (TITLE extra as its title) as a list of its own. */
	void loadUrl(Intent intent) {
		final Uri uri = intent.getData();
		if (uri == null) {
			return;
		}
		final String url = uri.toString();
		final String title = intent.getStringExtra(EXTRA_TITLE);
		setPlaylist(new Playlist.PlaylistBuilder(getClass().getName(), url)
				.addTracks(new String[]{url}, new String[]{title != null ? title : url}, new String[]{""}, new String[]{""})
				.build());
		playlist.setCurrentIndex(0);
		playCurrent();
	}

	/** releaseFocus is false when a focus loss pauses, so that focus coming back resumes. */
	void pause(boolean releaseFocus) {
		if (state != PlaybackState.Playing) {
			return;
		}
		adManager.pause();
		setPlaybackState(PlaybackState.Paused);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		if (releaseFocus) {
			releaseAudioFocus();
		}
		onPlaybackPaused();
	}

	void pauseIfPlaying() {
		if (state == PlaybackState.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (state == PlaybackState.Paused) {
			play(intent);
		}
	}

	private void resume() {
		requestAudioFocus();
		adManager.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	}

	/** Next track (the first again after the last). */
	void skip() {
		if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
			playCurrent();
		}
	}

	void previous() {
		if (playlist != null && playlist.size() > 0) {
			playlist.previous();
			playCurrent();
		}
	}

	/** Back to the start of the current track. */
	void rewind() {
		if (adManager != null && adManager.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
			adManager.seekTo(0);
			onPlaybackReset();
		}
	}

	void stop() {
		setPlaybackState(PlaybackState.Stopped);
		releasePlayer();
		releaseAudioFocus();
		stopForeground(true);
		onPlaybackStopped();
		stopSelf();
	}

	/** Loads the playlist's current item; playing starts in onPrepared. */
	void playCurrent() {
		currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
		if (currentItem == null) {
			stop();
			return;
		}
		requestAudioFocus();
		if (adManager == null) {
			adManager = new PlayerCommand(this);
		}
		setPlaybackState(PlaybackState.Preparing);
		final Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		broadcastManager.sendBroadcast(intent);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_loading) + ")");
		try {
			adManager.open(this, currentItem, playlist.audioFolder);
		} catch (IOException | RuntimeException e) {
			onWarning(getString(R.string.audio_error_playing, getTrackTitle()));
			stop();
		}
	}

	private void releasePlayer() {
		if (adManager != null) {
			adManager.player.release();
			adManager = null;
		}
	}

	// ---- MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		notifyPrepared();
	}

	/** Starts the prepared track and tells the subclass hook. */
	void notifyPrepared() {
		if (adManager != null) {
			adManager.start();
			onSourceLoaded(getTrackTitle(), getDuration());
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlaybackCompleted();
		// Nothing went on to another track: the end of the list.
		if (state == PlaybackState.Playing) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		onWarning(getString(R.string.audio_error_playing, getTrackTitle()));
		stop();
		return true;
	}

	// ---- hooks for subclasses

	/** Base: the track's title becomes the now-playing text. */
	protected void onSourceLoaded(String name, long duration) {
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, name);
		broadcastManager.sendBroadcast(intent);
	}

	/** Base: sent as an ERROR broadcast. */
	protected void onWarning(String warning) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, warning);
		broadcastManager.sendBroadcast(intent);
	}

	/** Base: goes on through the playlist by its repeat and shuffle modes. */
	protected void onPlaybackCompleted() {
		if (playlist != null && playlist.advance(AdvanceReason.COMPLETED)) {
			playCurrent();
		}
	}

	protected void onPlaybackPaused() {
		broadcastPosition(getPosition());
	}

	protected void onPlaybackStopped() {
		broadcastPosition(0);
	}

	protected void onPlaybackReset() {
		broadcastPosition(0);
	}

	// ---- state, broadcasts, notification

	void setPlaybackState(PlaybackState state) {
		this.state = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(intent);
	}

	/** Shows text with previous, play or pause, next and stop buttons; foreground while playing. */
	void updateNotification(String text) {
		final boolean active = state == PlaybackState.Playing || state == PlaybackState.Preparing;
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(active)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), actionIntent(getPrevAction()))
				.addAction(active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(active ? R.string.audio_pause : R.string.audio_play),
						actionIntent(active ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), actionIntent(getNextAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_menu_stop), actionIntent(getStopAction()));
		final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, pendingIntentFlags()));
		}
		if (active) {
			startForeground(getNotificationId(), builder.build());
		} else {
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), builder.build());
		}
	}

	private PendingIntent actionIntent(String action) {
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), pendingIntentFlags());
	}

	private static int pendingIntentFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	// ---- audio focus

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest getFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	void requestAudioFocus() {
		if (focusState != FocusState.FOCUSED && focusListener != null
				&& (Build.VERSION.SDK_INT >= 26 ? focusListener.requestFocus(getFocusRequest()) : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.FOCUSED;
		}
	}

	void releaseAudioFocus() {
		if (focusState == FocusState.FOCUSED && focusListener != null
				&& (Build.VERSION.SDK_INT >= 26 ? focusListener.abandonFocus(getFocusRequest()) : focusListener.abandonFocus())) {
			focusState = FocusState.NO_FOCUS;
		}
	}

	/**
	 * Requests and abandons audio focus and hears its changes: a loss pauses (a transient one,
	 * ducking included, resumes when focus comes back).
	 */
	class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager;

		AudioFocusListener(AudioManager audioManager) {
			this.audioManager = audioManager;
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					focusState = FocusState.FOCUSED;
					if (resumeOnFocusGain && state == PlaybackState.Paused) {
						resume();
					}
					resumeOnFocusGain = false;
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					focusState = FocusState.NO_FOCUS;
					resumeOnFocusGain = false;
					pause(false);
					break;
				default:
					focusState = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) ? FocusState.CAN_DUCK : FocusState.NO_FOCUS;
					resumeOnFocusGain = state == PlaybackState.Playing;
					pause(false);
					break;
			}
		}
	}

	/**
	 * The MediaPlayer, and which commands it takes in its current state: start, pause and seek
	 * only once the source is prepared.
	 */
	static class PlayerCommand {
		enum Command { START, PAUSE, SEEK_TO, STOP }

		final MediaPlayer player = new MediaPlayer();
		private boolean prepared;

		PlayerCommand(final AudioService service) {
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					prepared = true;
					service.onPrepared(mp);
				}
			});
			player.setOnCompletionListener(service);
			player.setOnErrorListener(service);
			if (Build.VERSION.SDK_INT >= 21) {
				player.setAudioAttributes(service.getAudioAttributes());
			}
		}

		/** An asset is opened inside the playlist's audio folder, when it has one. */
		void open(Context context, AudioItem item, String audioFolder) throws IOException {
			prepared = false;
			player.reset();
			if (item.isAsset()) {
				final String name = (audioFolder != null && audioFolder.length() > 0) ? audioFolder + "/" + item.url : item.url;
				final AssetFileDescriptor afd = context.getAssets().openFd(name);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		}

		boolean isCommandSupported(Command command) {
			return command == Command.STOP || prepared;
		}

		void start() {
			if (isCommandSupported(Command.START)) {
				player.start();
			}
		}

		void pause() {
			if (isCommandSupported(Command.PAUSE)) {
				player.pause();
			}
		}

		void seekTo(int position) {
			if (isCommandSupported(Command.SEEK_TO)) {
				player.seekTo(position);
			}
		}
	}
}
