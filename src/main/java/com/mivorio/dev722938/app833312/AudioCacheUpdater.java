package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache map file other than the current one
 * (AUDIO_CACHE_FILENAME): the registered map of that name, else the file's map, else a new one; then
 * writes the file. Answers with SAVED, CANCELLED (missing extras) or ERROR, passing the request's
 * extras along. Started as a foreground service, it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.AUDIO_CACHE_FILENAME");
		String id = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.PATH");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		if (filename == null || filename.isEmpty() || id == null || id.isEmpty() || path == null || path.isEmpty()) {
			result.setAction("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.CANCELLED");
		} else {
			try {
				File file = getFileStreamPath(filename);
				AudioCacheMap map = AudioCacheService.findMap(filename);
				if (map == null) {
					map = file.exists() ? AudioCacheMap.readFrom(file)
							: new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
				map.setFilePath(id, path);
				map.setItemFlag(id, true);
				map.setItemStatus(id, CacheState.DOWNLOADED);
				map.writeTo(file);
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.SAVED");
			} catch (IOException e) {
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheUpdater.broadcast.ERROR");
				result.putExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE", e.getMessage());
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
