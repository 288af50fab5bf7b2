package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a name to the cache map file of that name in
 * app storage. Answers with SAVED, CANCELLED (no map registered) or ERROR. Started as a foreground
 * service, it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_cache_saving))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_save_notification, buildNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		AudioCacheMap map = AudioCacheService.findMap(filename);
		if (map == null) {
			result.setAction("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.CANCELLED");
		} else {
			try {
				map.writeTo(getFileStreamPath(filename));
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheSaver.broadcast.ERROR");
				result.putExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE", e.getMessage());
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
