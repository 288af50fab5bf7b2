/*
 * Keeps cache entries in a LinkedHashMap in insertion order. Any call that adds an entry, or
 * merges in another map, trims back to capacity, evicting from the oldest end. Evicted or replaced
 * files are deleted on a FileDeleteTask, and the outcome reaches deleteCallback later. Every
 * public method that touches entries holds this map's lock. readFrom rebuilds a map through the
 * same put, so capacity applies while loading too.
 */
package com.mivorio.dev722938.app833312;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by id (the track's URL), oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted; deleteCallback hears of it. statusListener hears of every state
 * change. The map is written to and read from a cache map file as JSON.
 */
public class AudioCacheMap {

	/**
	 * Capacity 0 means put adds an entry and trim removes it at once, so writes to EMPTY are lost;
	 * reads get CacheItem.empty().
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface FileDeleteCallback {
		void onFileDeleted(String id, String path, boolean success);
	}

	private final int capacity;
	/**
	 * This uses insertion order, not access order, so neither reads nor a put on an existing key
	 * move an entry; age is fixed by its first insertion.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	// The app's external cache folder, which needs no storage permission
	private String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.mivorio.dev722938.app833312/cache").getAbsolutePath();
	/**
	 * Both listeners are package-visible and may be null; readFrom leaves both unset, so a caller
	 * must attach them after loading.
	 */
	FileDeleteCallback deleteCallback;
	CacheStatusListener statusListener;

	public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean hasItem(String id) {
		return items.containsKey(id);
	}

	public synchronized CacheItem getItem(String id) {
		CacheItem item = items.get(id);
		// A missing id yields CacheItem.empty() without storing it, so getStatus, isCached and
		// getFilePath never see null.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String id) {
		return getItem(id).state;
	}

	public synchronized boolean isCached(String id) {
		// This reports the pinned flag, not whether a file exists on disk.
		return getItem(id).pinned;
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/**
	 * Empty when the entry has no file.
	 */
	public synchronized String getFilePath(String id) {
		String fileName = getItem(id).fileName;
		// For example, fileName "song.mp3" becomes cacheDirectory + "/song.mp3"; an entry with an
		// empty fileName gives "".
		return fileName.length() > 0 ? new File(cacheDirectory, fileName).getAbsolutePath() : "";
	}

	/**
	 * Where DownloadUtils writes the file until it is complete.
	 */
	public synchronized String getTempFilePath(String id) {
		String path = getFilePath(id);
		return path.length() > 0 ? path + DownloadUtils.TEMP_SUFFIX : "";
	}

	/**
	 * A path in the cache directory named after the URL that neither a file nor an entry holds
	 * yet, e.g. "song.mp3", then "1_song.mp3".
	 */
	public synchronized String newFilePath(String id) {
		// With no content disposition or mime type, the name comes from the URL alone.
		String name = URLUtil.guessFileName(id, null, null);
		File file = new File(cacheDirectory, name);
		// Both disk and entries are checked, since an entry may name a file that is still
		// downloading. The prefix is always added to the base name: "song.mp3", then "1_song.mp3",
		// then "2_song.mp3".
		for (int n = 1; file.exists() || holdsFile(file.getName()); n++) {
			file = new File(cacheDirectory, n + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/**
	 * This takes no lock of its own; its only caller, newFilePath, already holds it.
	 */
	private boolean holdsFile(String fileName) {
		for (CacheItem item : items.values()) {
			if (item.fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An entry's earlier file, if still there, is deleted.
	 */
	public synchronized void setFilePath(String id, String path) {
		String oldPath = getFilePath(id);
		// Only the last path part is stored; getFilePath rebuilds the full path against
		// cacheDirectory. put may create the entry and trim others.
		put(id).fileName = new File(path).getName();
		if (oldPath.length() > 0 && !oldPath.equals(path)) {
			deleteFile(id, oldPath);
		}
	}

	public synchronized void setItemStatus(String id, CacheState status) {
		CacheItem item = put(id);
		// Setting the same state twice notifies the listener only once.
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(id, status);
			}
		}
	}

	public synchronized void setItemFlag(String id, boolean flag) {
		put(id).pinned = flag;
	}

	public synchronized void setItemSize(String id, int size) {
		put(id).size = size;
	}

	public synchronized void setItemSizeAndStatus(String id, int size, CacheState status) {
		setItemSize(id, size);
		setItemStatus(id, status);
	}

	/**
	 * Entries of the other map replace those here, except where this map holds a cached file.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				CacheItem mine = items.get(e.getKey());
				// Pinned entries here survive. Otherwise the other map's CacheItem object itself
				// is stored, so both maps share it and changes through one show in the other.
				if (mine == null || !mine.pinned) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
		// Merged keys are appended after existing ones, so this trim evicts the oldest entries,
		// pinned or not.
		trim();
	}

	private CacheItem put(String id) {
		CacheItem item = items.get(id);
		if (item == null) {
			item = new CacheItem();
			items.put(id, item);
			// With capacity 3 holding 3 entries, a fourth evicts the oldest; with capacity 0, the
			// new entry itself is evicted yet still returned.
			trim();
		}
		return item;
	}

	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > capacity && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			// The path must be read before it.remove(), because getFilePath looks the entry up and
			// would return "" afterwards.
			String path = getFilePath(e.getKey());
			it.remove();
			if (path.length() > 0 && new File(path).exists()) {
				deleteFile(e.getKey(), path);
			}
		}
	}

	private void deleteFile(final String id, final String path) {
		// Deletion is asynchronous; id and path are captured so the callback can report which file
		// it was.
		new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
			@Override
			public void onDeleteComplete(boolean success) {
				if (deleteCallback != null) {
					deleteCallback.onFileDeleted(id, path, success);
				}
			}
		}).execute(path);
	}

	public synchronized void writeTo(File file) throws IOException {
		try {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				// Array order preserves age, so readFrom restores the same eviction order.
				list.put(new JSONObject().put("id", e.getKey()).put("state", item.state.name())
						.put("pinned", item.pinned).put("size", item.size).put("fileName", item.fileName));
			}
			JSONObject json = new JSONObject().put("capacity", capacity)
					.put("cacheDirectory", cacheDirectory).put("items", list);
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static AudioCacheMap readFrom(File file) throws IOException {
		// The whole file is read into memory; readFully fails with an IOException if the file is
		// shorter than its reported length.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
			map.cacheDirectory = json.getString("cacheDirectory");
			JSONArray list = json.getJSONArray("items");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				// Loading goes through put, so a file listing more entries than its capacity
				// evicts the oldest ones as it loads and deletes their files if present.
				CacheItem item = map.put(o.getString("id"));
				// valueOf throws IllegalArgumentException for an unknown state name; the catch
				// below turns it into an IOException.
				item.state = CacheState.valueOf(o.getString("state"));
				item.pinned = o.getBoolean("pinned");
				item.size = o.getInt("size");
				item.fileName = o.getString("fileName");
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
