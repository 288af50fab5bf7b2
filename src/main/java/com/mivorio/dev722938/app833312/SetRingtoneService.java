/*
 * Each request comes as an intent whose extras, keyed under PREFIX, name the track, an optional
 * asset folder and the ringtone type. onHandleIntent builds a media store row, fills it by passing
 * open's stream to copy, and reports the outcome by a local broadcast in the default category.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage through the media store and sets it as the default
 * ringtone, notification sound or alarm; then sends RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev722938.app833312.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type reads as TYPE_RINGTONE; any type that is neither notification nor alarm
		// is filed under the ringtones directory.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// The result starts as ERROR, and only the step after setActualDefaultRingtoneUri changes
		// it, so any exception on the way leaves ERROR.
		String result = PREFIX + "ERROR";
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = Uri.parse(item.url).getLastPathSegment();

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// From API 29 the row names a folder relative to shared storage. Earlier versions need
			// an absolute DATA path, so the public directory is created first.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (InputStream in = open(item, folder)) {
				copy(in, getContentResolver().openOutputStream(uri));
			} catch (IOException | RuntimeException e) {
				// The row was inserted before the copy, so a failed copy deletes it, leaving no
				// empty entry; the exception is rethrown so the outer catch reports ERROR.
				if (uri != null) {
					getContentResolver().delete(uri, null, null);
				}
				throw e;
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = PREFIX + "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			// Reported by the ERROR broadcast
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// With folder "tones" and url "bell.mp3" the asset path is "tones/bell.mp3"; a null or
			// empty folder uses the url alone.
			return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
		}
		if (item.isStream()) {
			return new URL(item.url).openStream();
		}
		return new FileInputStream(item.url);
	}

	private static void copy(InputStream in, OutputStream to) throws IOException {
		// Both streams are closed here, even when a read or write fails.
		try (InputStream source = in; OutputStream out = to) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = source.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
