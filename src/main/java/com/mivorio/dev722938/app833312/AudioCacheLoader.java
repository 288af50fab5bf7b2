package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file from app storage, registers the map with AudioCacheService under the
 * file's name and answers with LOADED, FILE_NOT_FOUND or ERROR. The request's extras (such as
 * MERGE_AND_DELETE) are passed along.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev722938.app833312.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result.setAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} else {
			try {
				AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(file));
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.LOADED");
			} catch (IOException e) {
				result.setAction("com.mivorio.dev722938.app833312.AudioCacheLoader.broadcast.ERROR");
				result.putExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE", e.getMessage());
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
