package com.mivorio.dev722938.app833312;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * The tracks of one audio screen with a cursor on the current track, its shuffle and repeat modes
 * and the playback state last seen. A playlist is identified by playlistId (the owning screen's
 * class name) and key (the screen's list, e.g. "Audio484995/playlist_0").
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track. COMPLETED: the current track ended. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** AUTOMATIC: built by the app from a screen's resource arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Track type of an expandable entry: its file is the URL of an M3U playlist whose entries
	 * become the tracks when the list is expanded.
	 */
	static final String TYPE_PLAYLIST = "playlist";

	private static final String TAG = "Playlist";

	/** Content hashes for isEqualTo, computed once per list until flush(). */
	private static final Map<Playlist, Integer> contentHashes = new WeakHashMap<>();

	public final String playlistId;
	public final String key;
	public String audioFolder;
	public String iconUrl;
	public String sourceUrl;
	public String thumbnail;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order while shuffleMode is SHUFFLE: a permutation of the item indexes. */
	private final int[] order;
	private int current = -1;

	Playlist(String playlistId, String key, List<AudioItem> items) {
		this.playlistId = playlistId;
		this.key = key;
		this.items = Collections.unmodifiableList(items);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** -1 when no track has been chosen yet. */
	public int getCurrentIndex() {
		return current;
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			current = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(current);
	}

	public boolean isCurrentTrack(int index) {
		return current != -1 && index == current;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUrl(String url) {
		for (int i = 0; url != null && i < items.size(); i++) {
			if (url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Same owner and key: the same list, whatever version of its tracks each one holds. */
	public boolean isSameAs(Playlist other) {
		return other != null && equal(playlistId, other.playlistId) && equal(key, other.key);
	}

	/** The same list with the same tracks. */
	public boolean isEqualTo(Object other) {
		return other instanceof Playlist && isSameAs((Playlist) other) && size() == ((Playlist) other).size()
				&& contentHash() == ((Playlist) other).contentHash();
	}

	/** True when both hold the very same tracks, as after one was built from the other's list. */
	public boolean sharesTracks(Playlist other) {
		return other != null && other.items == items;
	}

	/** Forgets the content hashes isEqualTo has worked out. */
	public static void flush() {
		synchronized (contentHashes) {
			contentHashes.clear();
		}
	}

	private int contentHash() {
		synchronized (contentHashes) {
			Integer hash = contentHashes.get(this);
			if (hash == null) {
				int h = 1;
				for (AudioItem item : items) {
					h = 31 * h + (item.url + '\n' + item.title + '\n' + item.source).hashCode();
				}
				hash = h;
				contentHashes.put(this, hash);
			}
			return hash;
		}
	}

	/** Draws a new random play order, used while shuffleMode is SHUFFLE. */
	public void shuffle() {
		final Random random = new Random();
		for (int i = order.length - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
	}

	/**
	 * Moves to the next track in play order and says whether there is one to play. A finished
	 * track is repeated under ONE_TRACK; past the end the list starts again for a manual step or
	 * under ALL_TRACKS, and otherwise ends (false, the cursor stays).
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current != -1) {
			return true;
		}
		int next = neighbour(1);
		if (next == -1) {
			if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = shuffleMode == ShuffleMode.SHUFFLE ? order[0] : 0;
		}
		current = next;
		return true;
	}

	/** Moves to the previous track in play order; before the first one it wraps to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		final int previous = neighbour(-1);
		current = previous != -1 ? previous : (shuffleMode == ShuffleMode.SHUFFLE ? order[order.length - 1] : items.size() - 1);
	}

	private int neighbour(int step) {
		final boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
		int position = current;
		if (shuffled && current != -1) {
			for (position = 0; order[position] != current; position++) {
			}
		}
		final int next = (position == -1) ? (step > 0 ? 0 : items.size() - 1) : position + step;
		if (next < 0 || next >= items.size()) {
			return -1;
		}
		return shuffled ? order[next] : next;
	}

	/** True when one of the entries with a file is of an expandable type. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		final Resources res = context.getResources();
		final String[] types = res.getStringArray(typesResId);
		final String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Builds a playlist from the four parallel resource arrays of a screen (files, titles,
	 * descriptions, track types). Entries of type "playlist" are expanded: their M3U file is read
	 * (http, https or file URL) and each of its entries becomes a track. cancel() may be called
	 * from another thread while the tracks are added.
	 */
	public static class PlaylistBuilder {
		private enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

		public String key;
		public String playlistId;
		public String audioFolder;
		public String iconUrl;
		public String sourceUrl;
		public String thumbnailUrl;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile BuilderState state = BuilderState.PENDING;

		/** A list owned by the given screen: playlistId defaults to its class name. */
		public PlaylistBuilder(Context context) {
			this(context.getClass().getName(), null);
		}

		public PlaylistBuilder(String playlistId, String key) {
			this.playlistId = playlistId;
			this.key = key;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			final Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == BuilderState.PENDING) {
				state = BuilderState.RUNNING;
			}
			for (int i = 0; i < files.length && state != BuilderState.CANCELLED; i++) {
				final String type = entry(trackTypes, i);
				if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
					expand(files[i], entry(descriptions, i));
				} else {
					items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), AudioItem.Source.fromType(type, files[i])));
				}
			}
			return this;
		}

		private static String entry(String[] array, int i) {
			return (array != null && i < array.length) ? array[i] : "";
		}

		/** Adds the entries of an extended M3U file; "#EXTINF:seconds,title" lines give the titles. */
		private void expand(String playlistUrl, String description) {
			try {
				final URL base = new URL(playlistUrl);
				final BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
				try {
					String title = null;
					String line = reader.readLine();
					if (line == null || !line.trim().startsWith("#EXTM3U")) {
						throw new IOException("Not an extended M3U file");
					}
					while ((line = reader.readLine()) != null && state != BuilderState.CANCELLED) {
						line = line.trim();
						if (line.startsWith("#EXTINF:")) {
							title = line.substring(line.indexOf(',') + 1).trim();
						} else if (line.length() > 0 && !line.startsWith("#")) {
							final String url = new URL(base, line).toString();
							final String name = (title != null && title.length() > 0) ? title : url.substring(url.lastIndexOf('/') + 1);
							items.add(new AudioItem(name, url, description, AudioItem.Source.fromType(null, url)));
							title = null;
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// An unreachable list adds no tracks; the other entries still make the playlist.
				Log.w(TAG, "Cannot expand " + playlistUrl + ": " + e);
			}
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}

		public boolean isPending() {
			return state == BuilderState.PENDING;
		}

		public boolean isRunning() {
			return state == BuilderState.RUNNING;
		}

		public boolean isFinished() {
			return state == BuilderState.FINISHED;
		}

		public Playlist build() {
			if (state != BuilderState.CANCELLED) {
				state = BuilderState.FINISHED;
			}
			final Playlist playlist = new Playlist(playlistId, key, new ArrayList<>(items));
			playlist.audioFolder = audioFolder;
			playlist.iconUrl = iconUrl;
			playlist.sourceUrl = sourceUrl;
			playlist.thumbnail = thumbnailUrl;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's private storage: a first line with the time
	 * it was saved (ms), then the playlist as JSON. open() reads only that time, so a caller can
	 * judge the age before read() parses the rest. state may be set to CANCELLED from another
	 * thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened file was saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private String filename;

		public PlaylistLoader() {
			this(null);
		}

		/** A loader that saves the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void open(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			this.filename = filename;
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				try {
					timestamp = Long.parseLong(reader.readLine().trim());
				} catch (RuntimeException e) {
					throw new IOException("Not a playlist file: " + filename, e);
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** Reads the opened file; null once cancelled. */
		public Playlist read(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			final StringBuilder text = new StringBuilder();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
			try {
				reader.readLine();
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					text.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			if (isCancelled()) {
				return null;
			}
			try {
				final Playlist result = fromJson(new JSONObject(text.toString()));
				setState(LoaderState.FINISHED);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist file: " + filename, e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			final String json;
			try {
				json = toJson(playlist).toString();
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			timestamp = System.currentTimeMillis();
			try {
				final Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(timestamp + "\n" + json + "\n");
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
			setState(LoaderState.FINISHED);
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
						.put("description", item.description).put("source", item.source.name())
						.putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
			}
			return new JSONObject().putOpt("playlistId", playlist.playlistId).putOpt("key", playlist.key)
					.putOpt("audioFolder", playlist.audioFolder).putOpt("iconUrl", playlist.iconUrl)
					.putOpt("sourceUrl", playlist.sourceUrl).putOpt("thumbnail", playlist.thumbnail)
					.put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.current)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray tracks = json.getJSONArray("tracks");
			final List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(track.optString("title"), track.getString("url"),
						track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			final Playlist playlist = new Playlist(json.optString("playlistId", null), json.optString("key", null), items);
			playlist.audioFolder = json.optString("audioFolder", null);
			playlist.iconUrl = json.optString("iconUrl", null);
			playlist.sourceUrl = json.optString("sourceUrl", null);
			playlist.thumbnail = json.optString("thumbnail", null);
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
