/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the caller's extras plus the source URI. onHandleIntent
 * reads the request extras and calls downloadFile, which sends DOWNLOADING, hands a
 * ProgressListener to DownloadUtils and turns an IOException into an ERROR broadcast. Cancel
 * intents are handled in onStartCommand on the main thread, which sets the volatile cancelled
 * flags on the service and the current listener so the worker sees them. broadcastManager is set
 * in onCreate, before any intent is handled.
 */
package com.mivorio.dev722938.app833312;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads a file on a separate handler thread
 * and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
	/**
	 * Listener of the current download, replaced on each downloadFile call and read from the main
	 * thread by onStartCommand and onDestroy to flag cancellation.
	 */
	ProgressListener progressListener;
	private volatile boolean cancelled;
	/**
	 * Timestamp and source URI of the current request, written by the worker thread and compared
	 * against incoming cancel intents on the main thread, hence volatile.
	 */
	private volatile long timestamp;
	private volatile String fromUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when the download threw an IOException. A directory path
	 * gets a file name guessed from the URI. When overwrite is false and the file exists, nothing
	 * is downloaded and the existing file is returned, so the caller still reports it as
	 * downloaded.
	 */
	private File downloadFile(final String fromUri, final String filePath,
	                          final String acceptResponse,
	                          final Collection<String> acceptMimeTypes,
	                          final boolean overwrite, final Intent data) {

		File file = null;
		if (fromUri != null && filePath != null) {
			file = new File(filePath);
			if (file.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null)
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				file = new File(file, fileName);
			}
			if (overwrite || !file.exists()) {
				WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL,
								"Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Not reference counted, so the single release in the finally block frees
						// the lock.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
					final String toPath = file.getAbsolutePath();
					final Intent intent = new Intent();
					intent.setAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// copy extras from action to pass along
					if (data != null)
						intent.putExtras(data.getExtras());
					// notify others that the process is about to start
					{
						intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", fromUri);
						intent.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(intent);
					}
					// The listener gets a copy of the request intent so its progress broadcasts
					// carry the same extras.
					progressListener = new ProgressListener(fromUri,
							new Intent(data));
					DownloadUtils.download(fromUri, file, acceptResponse,
							acceptMimeTypes, progressListener);
				} catch (final IOException e) {
					e.printStackTrace();
					sendErrorBroadcast(fromUri, e.getMessage(), data);
					return null;
				} finally {
					// Checked with isHeld because acquire may have thrown and left the lock
					// unheld.
					if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
		}
		return file;
	}

	private void sendCancelledBroadcast(String fromUri, Intent data) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// copy extras from action to pass along
		if (data != null)
			intent.putExtras(data.getExtras());
		// notify others that the process has been cancelled
		intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(final String fromUri,
	                                final String message, final Intent data) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// copy extras from action to pass along
		if (data != null)
			intent.putExtras(data.getExtras());
		// notify others that an error occurred
		intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev722938.app833312.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand already acts on cancel requests; here they are only kept from starting a
		// download.
		if ("com.mivorio.dev722938.app833312.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		fromUri = intent
				.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
		timestamp = intent.getLongExtra(
				"com.mivorio.dev722938.app833312.extra.TIMESTAMP", 0);
		final String filePath = intent
				.getStringExtra("com.mivorio.dev722938.app833312.extra.TO_PATH");
		final String acceptResponse = intent
				.getStringExtra("com.mivorio.dev722938.app833312.extra.ACCEPT_HEADER");
		final ArrayList<String> acceptMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev722938.app833312.extra.UNACCEPTABLE_MIME_TYPES");
		// Defaults to true, so requests without this extra replace an existing file.
		final boolean overwrite = intent.getBooleanExtra(
				"com.mivorio.dev722938.app833312.extra.OVERWRITE", true);

		if (fromUri != null && filePath != null) {
			final File file = downloadFile(fromUri, filePath, acceptResponse,
					acceptMimeTypes, overwrite, intent);
			// Cancellation is checked before the result, so a download cancelled after the file
			// was written still reports CANCELLED rather than DOWNLOADED.
			if (cancelled) {
				sendCancelledBroadcast(fromUri, intent);
			} else if (file != null) {
				final Intent subIntent = new Intent();
				subIntent.setAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.DOWNLOADED");
				subIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// copy extras from action to pass along
				if (intent != null)
					subIntent.putExtras(intent.getExtras());
				subIntent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", fromUri);
				subIntent.putExtra("com.mivorio.dev722938.app833312.extra.TO_PATH",
						file.getAbsolutePath());
				broadcastManager.sendBroadcast(subIntent);
			}
		} else {
			sendErrorBroadcast(fromUri,
					getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev722938.app833312.FileDownloader.action.CANCEL")) {
				final String fromUri = intent
						.getStringExtra("com.mivorio.dev722938.app833312.extra.FROM_URI");
				final long timestamp = intent.getLongExtra(
						"com.mivorio.dev722938.app833312.extra.TIMESTAMP", 0);
				// A cancel applies when either timestamp is 0 or the cancel is no older than the
				// current request: with a current timestamp of 1000, a cancel stamped 900 is
				// ignored, while 1000 or later cancels.
				boolean withinTimeframe = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A cancel without a URI stops whatever is running; otherwise its URI must be
				// non-empty and equal the current one.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && withinTimeframe)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelledBroadcast(this.fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressListener implements DownloadUtils.ProgressCallback {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(final String fromUri, final Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		// bytes between progress updates: 5% of the total, at least 2 MiB
		@Override
		public int getProgressStep() {
			// For 104857600 bytes, 5% is 5242880, above the floor, so updates come every 5 MiB;
			// for 10485760 bytes, 5% is 524288, so the 2097152-byte floor applies, as it also does
			// while totalBytes is still 0.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public boolean onProgress(final long progressBytes) {
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev722938.app833312.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// copy extras from action to pass along
				if (originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra("com.mivorio.dev722938.app833312.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev722938.app833312.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.mivorio.dev722938.app833312.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			// Returns the flag so the caller of the callback learns of the cancellation; once
			// cancelled, no progress broadcast is sent.
			return cancelled;
		}

		@Override
		public void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
