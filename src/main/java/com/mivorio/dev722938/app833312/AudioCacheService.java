/*
 * Keeps a cache of audio items for one selected cache file at a time. It coordinates helper
 * services that load, save, download and update that cache, and it talks to them through local
 * broadcasts. A static registry maps cache file names to their AudioCacheMap instances, so maps
 * survive file switches and can be looked up by name. Start commands and the public controller
 * methods change the current map, and the map's status listener stamps lastChangeTime; a save is
 * started only when that stamp is newer than the last confirmed save. Each download raises a
 * foreground notification, and each tracked finish, cancel or error lowers activeDownloads; at
 * zero the service saves if needed and leaves the foreground.
 */
package com.mivorio.dev722938.app833312;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Name of the cache file backing currentMap, empty until a file is selected. LOAD_CACHE and
	 * SAVE_CACHE fall back to it, download tags each request with it, and the receivers compare
	 * against it to decide whether a result belongs to the current file.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the pending save reports back: the saver receiver loads it after SAVED,
	 * CANCELLED or ERROR, and loadFile clears it when that name is loaded directly.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the file a started saver is writing. startSaver skips a second save of the same name
	 * until a saver broadcast for that name resets this to empty.
	 */
	private String pendingSaveFile;
	/**
	 * Wall-clock millis of the last status change reported by the current map, or of a completed
	 * load or merge.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time a save was started. On SAVED it becomes lastSaveTime, so a change made while the save
	 * ran still counts as unsaved: with the save started at 1000, a change at 1500 and SAVED at
	 * 2000, 1500 > 1000 leaves hasChangesSinceSave true.
	 */
	private long pendingSaveStartTime;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the file the loader is reading. loadFile ignores a repeat request for it, and the
	 * loader receiver clears it on LOADED for the current file, on CANCELLED, and on a load error
	 * for that name.
	 */
	private String pendingLoadFile;
	/**
	 * Shared by every instance and kept after the service is destroyed; it is created on the first
	 * registerMap call.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Ids of downloads this service tracks. It is created on the first markDownloading and set
	 * back to null whenever it empties, so null means no tracked downloads.
	 */
	private Set<String> downloadingKeys;
	LocalBroadcastManager broadcastManager;
	private CacheStatusListener statusListener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * One per foreground notification raised by download. Tracked completions, cancels and errors
	 * lower it, it is clamped at zero, and reaching zero ends the foreground state.
	 */
	private int activeDownloads;

	/**
	 * Every call uses the same notification id, so a second download replaces the notification,
	 * yet it still adds one to the counter that later completions count down.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * A null map removes the entry, because ConcurrentHashMap rejects null values. Null or empty
	 * names are ignored, so they never become keys.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry != null) {
			if (map != null) {
				cacheRegistry.put(filename, map);
			} else {
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, when no registry exists yet, or when nothing is registered
	 * under the name.
	 */
	public static AudioCacheMap findMap(String filename) {
		if (filename == null || filename.length() <= 0) {
			return null;
		}
		if (cacheRegistry != null) {
			return cacheRegistry.get(filename);
		}
		return null;
	}

	/**
	 * Turns a map's file-deletion result into either a DELETED broadcast or an error broadcast
	 * carrying the formatted message. onDestroy detaches it from every map still holding it.
	 */
	private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(String id, String path, boolean success) {
			if (success) {
				broadcastDeleted(id, path);
			} else {
				broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is created, before onCreate. It holds items gathered before any file
	 * is selected, and the first selectFile merges them into the selected file's map.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

	// Remembers cache files that could not be found so they are not merged again
	private static void markNotFound(Context appContext, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Flags go in the private preferences file named "AudioCacheService" under "notfound_"
		// plus the file name; apply writes them in the background.
		SharedPreferences prefs = appContext.getSharedPreferences("AudioCacheService", 0);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor e = prefs.edit();
		if (e == null) {
			return;
		}
		e.putBoolean("notfound_" + filename, true);
		e.apply();
	}

	/**
	 * Returns false for an empty name; mergeAndDelete uses it to skip files that were already
	 * merged or found missing.
	 */
	private static boolean isNotFound(Context appContext, String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		}
		SharedPreferences prefs = appContext.getSharedPreferences("AudioCacheService", 0);
		if (prefs == null) {
			return false;
		}
		return prefs.getBoolean("notfound_" + filename, false);
	}

	/**
	 * Registers the map under the name before starting the saver, so the map can be reached by
	 * name while the save runs. A save already pending for the same name makes this a no-op. A
	 * save for a different name replaces pendingSaveFile, and from then on only the newer save's
	 * broadcasts are acted on.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (map == null) {
			return;
		}
		if (filename.equals(pendingSaveFile)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, map);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
		pendingSaveFile = filename;
		// The start time is taken before the saver launches; the saver receiver copies it into
		// lastSaveTime on SAVED.
		pendingSaveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, i);
	}

	/**
	 * With no registered map, a fresh empty map becomes current, is registered, and the loader is
	 * asked to fill the file; when the LOADED broadcast for the current file arrives, it calls
	 * back here and finds the registered map. With a registered map, that map takes over this
	 * service's callbacks, optionally absorbs the current map's entries, and becomes current.
	 * currentFileName is updated in both cases, and the loader receiver needs that to accept the
	 * load result.
	 */
	private void switchToFile(String filename, boolean merge) {
		AudioCacheMap map = findMap(filename);
		if (map == null) {
			AudioCacheMap newMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
			currentMap = newMap;
			currentMap.statusListener = changeListener;
			registerMap(filename, currentMap);
			loadFile(filename);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = changeListener;
			// Merging only happens between two different maps, so a map is never merged into
			// itself.
			if (merge && currentMap != null && map != currentMap) {
				map.mergeFrom(currentMap);
			}
			currentMap = map;
		}
		currentFileName = filename;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this service.
		IBinder binder = null;
		binder = new ServiceBinder<>(this);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later, notifications need a channel. The channel uses the same id,
		// "audio_cache", as the notification builder, with low importance and no lock-screen
		// content, badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Keeps a map created earlier and replaces only a missing or EMPTY one, then attaches the
		// listener so status changes stamp lastChangeTime.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			AudioCacheMap newMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
			currentMap = newMap;
		}
		currentMap.statusListener = changeListener;
		// Each of the four receivers listens on the local broadcast manager for one helper
		// service's results. Each is registered only when its field is null, and onDestroy
		// unregisters it and nulls the field.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Clears the pending save name so no stale value blocks the first save.
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				pendingLoadFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered and pendingSaveFile is cleared before saveIfChanged, so a save
	 * still in flight cannot block this last save. Its result is not received by this instance.
	 * The listener and callback are then detached from the current and registered maps, because
	 * maps can stay referenced from the static registry after the service is gone.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		if (cacheRegistry != null) {
			for (AudioCacheMap m : cacheRegistry.values()) {
				if (m.statusListener == changeListener) {
					m.statusListener = null;
				}
				if (m.deleteCallback == deleteCallback) {
					m.deleteCallback = null;
				}
			}
		}
		// With currentMap null, the controller methods that check it become no-ops, and the rest
		// of the service no longer holds the map.
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the platform to call onRebind for later clients instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only leave the service started.
	 * START_NOT_STICKY keeps the platform from recreating the service after it is killed. For
	 * LOAD_CACHE and SAVE_CACHE, a missing file name falls back to currentFileName; if both are
	 * empty, loadFile or startSaver returns without doing anything.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		switch (action) {
			case "com.mivorio.dev722938.app833312.AudioCache.action.START":
				break;

			case "com.mivorio.dev722938.app833312.AudioCache.action.LOAD_CACHE":
				String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						filename = currentFileName;
					}
				}
				loadFile(filename);
				break;

			case "com.mivorio.dev722938.app833312.AudioCache.action.SAVE_CACHE":
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						filename = currentFileName;
					}
				}
				boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED false the save always runs; with it true the save runs only
				// when a change is newer than the last confirmed save.
				if (!saveIfChanged || hasChangesSinceSave()) {
					saveFile(filename);
				}
				break;

			case "com.mivorio.dev722938.app833312.AudioCache.action.DOWNLOAD":
				boolean overwrite = intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT");
				String fromURI = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				// The FROM_URI extra is the item id, and OVERWRITE is passed as download's force
				// flag.
				download(fromURI, overwrite, autoplay, autoplayIntent);
				break;

			case "com.mivorio.dev722938.app833312.AudioCache.action.DELETE":
				fromURI = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				deleteItem(fromURI);
				break;

			case "com.mivorio.dev722938.app833312.AudioCache.action.SET_ITEM":
				break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Selecting the current name does nothing. When a file is already current, its map is
	 * registered and saved first, and the switch does not merge. Only the first selection, made
	 * while currentFileName is empty, merges the unnamed map's entries into the selected file's
	 * map.
	 */
	@Override
	public final void selectFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (currentMap != null) {
			if (filename.equals(currentFileName)) {
				return;
			}
			if (currentFileName != null && currentFileName.length() > 0) {
				saveCurrent();
				switchToFile(filename, false);
				return;
			}
		}
		switchToFile(filename, true);
	}

	final void broadcastDownloaded(String id, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
		i.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Saves the current file only when a change is newer than the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaver(currentFileName, currentMap);
		}
	}

	private void broadcastAlreadyInCache(String id, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
		i.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Backed by an ArraySet, so adding an id twice keeps it once.
	 */
	private void markDownloading(String id) {
		if (downloadingKeys == null) {
			downloadingKeys = new ArraySet<>();
		}
		downloadingKeys.add(id);
	}

	final void broadcastDeleted(String id, String path) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
		i.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Registering first keeps this map findable by name after switching away, so reselecting the
	 * file reuses it instead of loading it again.
	 */
	private void saveCurrent() {
		registerMap(currentFileName, currentMap);
		saveFile(currentFileName);
	}

	/**
	 * False for a null id or when nothing is tracked.
	 */
	final boolean isDownloading(String id) {
		return downloadingKeys != null && id != null && downloadingKeys.contains(id);
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE extra, unlike
	 * broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent i;
		i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILE", "");
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Strictly greater: if a change and the save start share the same millisecond, the change
	 * counts as saved.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	private void saveFile(String filename) {
		startSaver(filename, currentMap);
	}

	/**
	 * Handles results from the updater service, which records downloads for cache files other than
	 * the current one. SAVED fires the autoplay intent and DOWNLOADED for any id; CANCELLED and
	 * ERROR only matter for ids this service tracks. For a tracked id, each outcome removes it and
	 * lowers the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.KEY");
				if (id == null || id.length() <= 0) {
					return;
				}
				String path = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							// A cancelled PendingIntent is ignored, so a download still completes
							// without autoplay.
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignore) {
						}
					}
				}
				if (isDownloading(id)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					broadcastDownloaded(id, path);
					// With two tracked downloads, the first completion takes the counter from 2 to
					// 1 and keeps the notification; the second takes it to 0, saves pending
					// changes and removes the notification.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(id, path);
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.KEY");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (isDownloading(id)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.KEY");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (isDownloading(id)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Each setter forwards to the current map and is dropped once onDestroy has nulled it. Status
	 * changes reach changeListener through the map's statusListener.
	 */
	public final void setItemSize(String id, int size) {
		if (currentMap == null) {
			return;
		}
		currentMap.setItemSize(id, size);
	}

	public final void setItemSizeAndStatus(String id, int size, CacheState status) {
		if (currentMap == null) {
			return;
		}
		currentMap.setItemSizeAndStatus(id, size, status);
	}

	public final void setItemStatus(String id, CacheState status) {
		if (currentMap == null) {
			return;
		}
		currentMap.setItemStatus(id, status);
	}

	public final void setItemFlag(String id, boolean flag) {
		if (currentMap == null) {
			return;
		}
		currentMap.setItemFlag(id, flag);
	}

	/**
	 * Empty when there is no current map; getCachePath then resolves against an empty parent.
	 */
	public final String getCacheDirectory() {
		if (currentMap != null) {
			return currentMap.getCacheDirectory();
		}
		return "";
	}

	/**
	 * A repeat request for the file already loading is dropped. The loader is started as a plain
	 * service, unlike the saver, which is started as a foreground service. Loading the queued file
	 * directly clears the queue so the saver receiver does not load it a second time.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(pendingLoadFile)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
		pendingLoadFile = filename;
		startService(i);
		if (filename.equals(queuedFileName)) {
			queuedFileName = "";
		}
	}

	/**
	 * Handles downloader events. isCurrent compares the AUDIO_CACHE_FILENAME tag that download
	 * attached with the file selected now. Events for another file are still applied when the
	 * current map happens to contain the id; otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR
	 * are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFileName);
			if ("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (!isCurrent && !currentMap.hasItem(id)) {
					return;
				}
				String path = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.TO_PATH");
				// Tracks the id here too, so a download started elsewhere still lowers the counter
				// when it ends, then re-broadcasts the event under this service's own action.
				currentMap.setItemStatus(id, CacheState.DOWNLOADING);
				markDownloading(id);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
				i.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(i);
			}
			if ("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				if (id == null || id.length() <= 0) {
					return;
				}
				boolean wasDownloading = false;
				String path = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.TO_PATH");
				// A download for another cache file is recorded by the updater service, which then
				// sends autoplay and DOWNLOADED itself
				boolean viaUpdater = !isCurrent && filename != null && !filename.isEmpty() && path != null && !path.isEmpty();
				// Records completion in the current map whenever it knows the id. Autoplay and
				// DOWNLOADED are skipped when the updater will send them.
				if (isCurrent || currentMap.hasItem(id)) {
					currentMap.setItemFlag(id, true);
					currentMap.setItemStatus(id, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", false);
					if (autoplay && !viaUpdater) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// For the current file the counter is lowered even when the id is not tracked;
					// for another file, only if it was tracked.
					wasDownloading = isCurrent || isDownloading(id);
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					if (!viaUpdater) {
						broadcastDownloaded(id, path);
					}
					if (wasDownloading) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A result for another file with a known path is passed to the updater with all
				// original extras plus the file name, key and path. The updater's SAVED broadcast
				// then finishes it in AudioCacheUpdaterReceiver. When that handoff does not
				// happen, the result stops here.
				if (!isCurrent) {
					if (viaUpdater) {
						Intent i = new Intent("com.mivorio.dev722938.app833312.AudioCacheUpdater.action.SET_DOWNLOADED");
						i.setClass(getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							i.putExtras(intent.getExtras());
						}
						i.putExtra("com.mivorio.dev722938.app833312.extra.AUDIO_CACHE_FILENAME", filename);
						i.putExtra("com.mivorio.dev722938.app833312.extra.KEY", id);
						i.putExtra("com.mivorio.dev722938.app833312.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
					return;
				}
			} else if ("com.mivorio.dev722938.app833312.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (!isCurrent && !currentMap.hasItem(id)) {
					return;
				}
				long progressBytes = intent.getLongExtra("com.mivorio.dev722938.app833312.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev722938.app833312.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.TO_PATH");
				// Keeps the text after the last '/' or, when there is none, after the last '\':
				// "/data/a/song.mp3" gives "song.mp3", and a path with no separator is shown
				// whole.
				String filePart = "";
				if (path != null) {
					int pos = path.lastIndexOf('/');
					if (pos < 0) {
						pos = path.lastIndexOf('\\');
					}
					if (pos >= 0) {
						filePart = path.substring(pos + 1);
					} else {
						filePart = path;
					}
				}
				// Reuses the shared builder and notification id, so the foreground notification is
				// updated in place. Both byte counts default to 0 when absent and are cast to int
				// for setProgress.
				Notification notification = getNotificationBuilder()
						.setContentText(filePart)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			} else if ("com.mivorio.dev722938.app833312.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (!isCurrent && !currentMap.hasItem(id)) {
					return;
				}
				// Marks the item CANCELLED even when this service did not track it.
				currentMap.setItemStatus(id, CacheState.CANCELLED);
				if (isCurrent || isDownloading(id)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivorio.dev722938.app833312.FileDownloader.broadcast.ERROR".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				if (id == null || id.length() <= 0) {
					return;
				}
				if (!isCurrent && !currentMap.hasItem(id)) {
					return;
				}
				currentMap.setItemStatus(id, CacheState.ERROR);
				// A downloader message is sent in the FILE extra of the ERROR broadcast; without
				// one, the generic error goes out.
				String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent i = new Intent();
					i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev722938.app833312.extra.FILE", errorMessage);
					broadcastManager.sendBroadcast(i);
				} else {
					broadcastError();
				}
				if (isCurrent || isDownloading(id)) {
					if (downloadingKeys != null) {
						downloadingKeys.remove(id);
						if (downloadingKeys.isEmpty()) {
							downloadingKeys = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Asks the loader to read another cache file so its entries can be merged and the file
	 * deleted. Files flagged as not found and the current file are skipped. The result arrives at
	 * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
	 */
	public final void mergeAndDelete(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (isNotFound(this, filename)) {
			return;
		}
		if (filename.equals(currentFileName)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev722938.app833312.extra.MERGE_AND_DELETE", true);
		startService(i);
	}

	/**
	 * Carries the message and the item id or file name the error concerns.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE", message);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILE", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Every status change from a map stamps lastChangeTime, broadcasts STATUS_CHANGE with the
	 * status name and the item id in the FILE extra, and then notifies an external statusListener
	 * if one is set.
	 */
	private CacheStatusListener changeListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String id, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev722938.app833312.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev722938.app833312.extra.FILE", id);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null) {
				statusListener.onStatusChanged(id, status);
			}
		}
	};

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Handles loader results. A plain load is applied only for the current file; a merge load is
	 * applied for any other file. A FILE_NOT_FOUND on a merge flags the name, and failures of a
	 * plain load are reported only for the pending file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;
						AudioCacheMap map = null;
						// Merge the loaded map into the current one, then drop the old cache file
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							map = findMap(filename);
							if (map != null) {
								if (map != null) {
									map.deleteCallback = deleteCallback;
									map.statusListener = changeListener;
									// Calls mergeFrom on the loaded map with the current map as
									// the source, makes the loaded map current, and registers it
									// under currentFileName.
									if (map != currentMap && currentMap != null) {
										map.mergeFrom(currentMap);
									}
									currentMap = map;
									registerMap(currentFileName, currentMap);
								}
								// The merged file lives in the app's private files directory; it
								// is deleted on a background task, and the result is not used.
								File merged = getFileStreamPath(filename);
								String oldPath = merged.getAbsolutePath();
								if (merged.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteComplete(boolean success) {

										}
									});
									deleteTask.execute(oldPath);
								}
								// Flagging the name makes later mergeAndDelete calls skip it, and
								// removing the registry entry drops the old name's map.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (cacheRegistry != null) {
										cacheRegistry.remove(filename);
									}
								}
								success = true;
							}
						}
						if (success) {
							// Stamping a change makes the next saveIfChanged write the merged
							// result to the current file.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load result for a file switched away from is ignored, so it
						// cannot replace the current map.
						if (filename.equals(currentFileName)) {
							switchToFile(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							pendingLoadFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					broadcastCancelled(filename);
					pendingLoadFile = "";
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				// A missing merge source is flagged so it is not requested again, and no error is
				// broadcast for it.
				if (intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				// Errors during a merge load are not reported; only a pending plain load gets an
				// error broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev722938.app833312.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for pendingSaveFile, so results of a replaced save are ignored.
	 * Every outcome clears the pending name and then loads a queued file, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					// Uses the start time, so changes made during the save stay newer than
					// lastSaveTime.
					lastSaveTime = pendingSaveStartTime;
					Intent i;
					i = new Intent();
					i.setAction("com.mivorio.dev722938.app833312.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev722938.app833312.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Returns true when the id is already downloading, when a cached file still exists on disk
	 * (the item is set to READY and ALREADY_IN_CACHE is sent), or when a download is started.
	 * Returns false for an empty id, with no current map, or when offline. force skips only the
	 * cache check.
	 */
	public final boolean download(String id, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(id)) {
			return true;
		}
		if (currentMap == null || id == null || id.length() <= 0) {
			return false;
		}
		if (!force) {
			if (currentMap.isCached(id)) {
				String toPath = currentMap.getFilePath(id);
				File toFile = new File(toPath);
				if (toFile.exists()) {
					currentMap.setItemStatus(id, CacheState.READY);
					broadcastAlreadyInCache(id, toPath);
					return true;
				}
			}
		}
		if (ConnectivityChecker.isOnline()) {
			// The foreground notification and the counter increment come before the request, so
			// the matching decrement has something to count down.
			showForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());
			currentMap.setItemStatus(id, CacheState.QUEUED);
			File cacheDirFile = new File(currentMap.getCacheDirectory());
			// Creates the cache directory if needed and assigns the item a new path before the
			// downloader receives it as TO_PATH.
			cacheDirFile.mkdirs();
			String newFilePath = currentMap.newFilePath(id);
			currentMap.setFilePath(id, newFilePath);
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", currentMap.getFilePath(id));
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY", autoplay);
			// Tags the request with the current file, so the receiver can tell whether a result
			// still belongs to the current file after a switch.
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUDIO_CACHE_FILENAME", currentFileName);
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The downloader is always told not to overwrite, whatever force was.
			downloadIntent.putExtra("com.mivorio.dev722938.app833312.extra.OVERWRITE", false);
			// A response of type text/html is listed as unacceptable for an audio download.
			ArrayList<String> blacklist = new ArrayList<String>();
			blacklist.add("text/html");
			downloadIntent.putStringArrayListExtra("com.mivorio.dev722938.app833312.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
			startService(downloadIntent);
			markDownloading(id);
			return true;
		}
		return false;
	}

	public final boolean downloadFile(String id) {
		return download(id, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome comes back as a downloader
	 * CANCELLED broadcast, which updates the status and the counter.
	 */
	public final void cancelDownload(String id) {
		if (currentMap == null || id == null || id.length() <= 0) {
			return;
		}
		CacheState status = currentMap.getStatus(id);
		if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev722938.app833312.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", id);
			intent.putExtra("com.mivorio.dev722938.app833312.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev722938.app833312.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns false without a map or id, when offline, or when the item is not cached. Returns
	 * true when there is no path, and otherwise once deletion is handled. A missing file is
	 * cleared at once without a DELETED broadcast; an existing one is deleted in the background,
	 * and the result is reported through the listener.
	 */
	public final boolean deleteItem(String id) {
		if (currentMap == null || id == null || id.length() <= 0) {
			return false;
		}
		if (!ConnectivityChecker.isOnline()) {
			return false;
		}
		if (!currentMap.isCached(id)) {
			return false;
		}
		final String path = currentMap.getFilePath(id);
		if (path == null || path.length() <= 0) {
			return true;
		}
		File f = new File(path);
		if (f.exists()) {
			FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public void onDeleteComplete(boolean success) {
					if (success) {
						// After deletion the item stays in the map with its flag cleared and its
						// status READY.
						currentMap.setItemFlag(id, false);
						currentMap.setItemStatus(id, CacheState.READY);
						broadcastDeleted(id, path);
					} else {
						broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			deleteTask.execute(path);
		} else {
			currentMap.setItemFlag(id, false);
			currentMap.setItemStatus(id, CacheState.READY);
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no current map.
	 */
	public final CacheItem getItem(String id) {
		if (currentMap != null) {
			return currentMap.getItem(id);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String id) {
		if (currentMap != null) {
			return currentMap.hasItem(id);
		}
		return false;
	}

	public final boolean isCached(String id) {
		if (currentMap != null) {
			return currentMap.isCached(id);
		}
		return false;
	}

	public final String getFilePath(String id) {
		if (currentMap != null) {
			return currentMap.getFilePath(id);
		}
		return "";
	}

	/**
	 * The path of a cache item's file name in the cache directory.
	 */
	public final String getCachePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	public final String getTempFilePath(String id) {
		if (currentMap != null) {
			return currentMap.getTempFilePath(id);
		}
		return "";
	}

	/**
	 * Built once and shared by download and progress updates; its channel id matches the channel
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
			notificationBuilder = b;
		}
		return notificationBuilder;
	}
}
