/*
 * Drives AudioCacheService and the services it starts (loader, saver, updater and FileDownloader)
 * against a local HttpServer. Start requests the app makes are collected by Robolectric and run by
 * hand through run. Results are read from local broadcasts gathered in received and taken one at a
 * time by await. The tests cover download, save, switching cache files, merging a saved file back,
 * delete and reload, a download that ends after the file was switched, duplicate file names,
 * cancel mid-transfer and a 404 failure. setUp builds the server, the receiver and a created
 * service, and tearDown releases them.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app833312.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the service uses; the tests append the short name.
	 */
	private static final String P = "com.mivorio.dev722938.app833312.";
	/**
	 * 3 << 20 is 3,145,728 bytes.
	 */
	private static final int SIZE = 3 << 20; // one progress step (2 MiB) and the end
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver during main-looper idles and drained by await.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds back the last 1000 bytes of /slow.mp3; counted down by the cancel test and by
	 * tearDown, so the handler never waits the full 10 s after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> { // other paths: 404
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.mp3");
			if (!slow && !exchange.getRequestURI().getPath().equals("/a.mp3")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length SIZE is what the progress broadcast must report as the total.
			exchange.sendResponseHeaders(200, SIZE);
			try (OutputStream out = exchange.getResponseBody()) {
				// All but the last 1000 bytes go out first; for /slow.mp3 that is 3,144,728 bytes,
				// past the 2 MiB step, so progress is reported while the rest is held.
				out.write(new byte[SIZE - 1000]);
				out.flush();
				if (slow) { // holds the rest back until the test has cancelled
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(new byte[1000]);
			} catch (InterruptedException ignored) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
				"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
				"FileDownloader.broadcast.DOWNLOADED"}) {
			filter.addAction(P + a);
		}
		// An intent's categories must all be in the filter, so DEFAULT is added for broadcasts
		// that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Only create is called; the service object is then taken from its binder's serviceRef so
		// the tests can call it directly.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = (AudioCacheService) ((ServiceBinder<?>) controller.get()
				.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
	}

	@After
	public void tearDown() {
		// Frees a held /slow.mp3 handler before the server stops.
		release.countDown();
		controller.destroy(); // its receivers would hear the next test's broadcasts
		server.stop(0);
	}

	/** Waits (bounded) for the next broadcast of the action; services run on their own threads. */
	private Intent await(String action) throws InterruptedException {
		// Up to 1000 rounds of idle plus a 10 ms sleep, about 10 s, before failing with the
		// action's name.
		for (int n = 0; n < 1000; n++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i : received) {
				if (i.getAction().equals(P + action)) {
					// The match is removed and the method returns at once, so the list is never
					// iterated after the change and a later await needs a new broadcast.
					received.remove(i);
					return i;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action);
	}

	/** Starts the service the app last asked for, of the given class, as Android would. */
	private <T extends Service> ServiceController<T> run(Class<T> c) {
		// Takes started-service intents in order and drops those of other classes, so a skipped
		// intent cannot be run later.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(c.getName())) {
				// Flags 0 and start id 1 are passed to onStartCommand.
				return Robolectric.buildService(c, i).create().startCommand(0, 1);
			}
		}
		throw new AssertionError(c + " not started");
	}

	private void start(String action, String url) {
		// The URL travels in extra.FROM_URI; null is passed for commands that need none.
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url))
				.startCommand(0, 1);
	}

	@Test
	public void downloadSaveReloadDelete() throws Exception {
		service.selectFile("cache1.dat");
		run(AudioCacheLoader.class); // no such file yet
		// A missing cache file is reported as ERROR, not LOADED.
		await("AudioCache.broadcast.ERROR");

		String url = base + "/a.mp3";
		// An immutable broadcast fired when autoplay starts; its action is checked among the app's
		// broadcasts later.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
		run(FileDownloader.class);
		// The first progress broadcast already carries the full size taken from the response
		// header.
		Intent progress = await("FileDownloader.broadcast.PROGRESS");
		assertEquals(SIZE, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(SIZE, new File(path).length());
		// The reported path is the cache path of the item's file name.
		assertEquals(path, service.getCachePath(service.getItem(url).fileName));
		assertTrue(service.isCached(url));
		assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
		// The autoplay intent is expected first among broadcasts sent through the application
		// context.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		run(AudioCacheSaver.class); // the finished download saves the map
		await("AudioCache.broadcast.SAVED");
		service.selectFile("cache2.dat"); // saves cache1.dat, switches to an empty map
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.ERROR");
		// After loading cache2.dat fails, the downloaded URL is not in the current map.
		assertFalse(service.hasItem(url));

		service.mergeAndDelete("cache1.dat"); // read back from the file, merged, file deleted
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED");
		assertTrue(service.isCached(url));
		assertEquals(path, service.getFilePath(url));
		// The file is deleted off the test thread; up to 500 rounds of about 10 ms wait for it.
		for (int n = 0; n < 500 && app.getFileStreamPath("cache1.dat").exists(); n++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(app.getFileStreamPath("cache1.dat").exists());

		start("DELETE", url);
		// DELETED carries the removed file's path, and the file is gone from disk.
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));

		start("SAVE_CACHE", null);
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");
		start("LOAD_CACHE", null);
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED");
		// After save and reload the deleted entry is still known but is READY and not cached.
		assertEquals(CacheState.READY, service.getItem(url).state);
		assertFalse(service.isCached(url));
	}

	@Test
	public void downloadForAnotherFileGoesToTheUpdater() throws Exception {
		service.selectFile("cache4.dat");
		String url = base + "/a.mp3";
		assertTrue(service.downloadFile(url));
		service.selectFile("cache5.dat"); // before the download ends
		run(FileDownloader.class);
		await("FileDownloader.broadcast.DOWNLOADED");
		// The service moved to cache5.dat before the download ended, so AudioCacheUpdater writes
		// the result into cache4.dat and the current map never gets the item.
		run(AudioCacheUpdater.class);
		String path = await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		AudioCacheMap saved = AudioCacheMap.readFrom(app.getFileStreamPath("cache4.dat"));
		assertTrue(saved.isCached(url));
		assertEquals(path, saved.getFilePath(url));
		assertFalse(service.hasItem(url));
	}

	@Test
	public void downloadOfACachedTrackLeavesNoNotification() throws Exception {
		service.selectFile("cache6.dat");
		String url = base + "/a.mp3";
		assertTrue(service.downloadFile(url));
		run(FileDownloader.class);
		await("AudioCache.broadcast.DOWNLOADED");
		start("DOWNLOAD", url); // already in the cache
		// For a URL already cached, the service's foreground notification is stopped.
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void queuedTracksOfOneFileNameGetTheirOwnFiles() {
		// Both URLs end in chime.mp3; distinct paths show that queued names are made unique.
		assertTrue(service.downloadFile(base + "/one/chime.mp3"));
		assertTrue(service.downloadFile(base + "/two/chime.mp3"));
		assertNotEquals(service.getFilePath(base + "/one/chime.mp3"), service.getFilePath(base + "/two/chime.mp3"));
	}

	@Test
	public void cancelAndFailedDownload() throws Exception {
		service.selectFile("cache3.dat");
		String url = base + "/slow.mp3";
		assertTrue(service.download(url, false, false, null));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		long bytes = await("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0);
		// 2 << 20 is 2,097,152: at least one progress step must be reported, and fewer than SIZE
		// bytes because the handler holds the last 1000.
		assertTrue(bytes >= 2 << 20 && bytes < SIZE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download notification's progress extra shows the same byte count as the broadcast.
		assertEquals(bytes, shadowOf(nm).getNotification(R.id.audio_download_notification)
				.extras.getInt("android.progress"));

		service.cancelDownload(url);
		// Skips started intents until the FileDownloader one that carries the cancel request.
		Intent cancel = shadowOf(app).getNextStartedService();
		while (!cancel.getComponent().getClassName().equals(FileDownloader.class.getName())) {
			cancel = shadowOf(app).getNextStartedService();
		}
		// Start id 2 marks this as the second command to the same downloader.
		downloader.withIntent(cancel).startCommand(0, 2).destroy(); // it stops itself
		await("FileDownloader.broadcast.CANCELLED");
		// The item is CANCELLED once the first CANCELLED broadcast arrives, while the transfer is
		// still held.
		assertEquals(CacheState.CANCELLED, service.getItem(url).state);
		// Releasing the held bytes lets the blocked transfer end.
		release.countDown();
		await("FileDownloader.broadcast.CANCELLED"); // the worker's own, after it stopped
		// Neither the final nor the temporary file may remain after a cancel.
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getTempFilePath(url)).exists());

		String missing = base + "/missing.mp3";
		assertTrue(service.downloadFile(missing));
		run(FileDownloader.class);
		// The FILE extra of the ERROR broadcast must include the 404 status that the handler sends
		// for unknown paths.
		assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("404"));
		assertEquals(CacheState.ERROR, service.getItem(missing).state);
		assertFalse(new File(service.getFilePath(missing)).exists());
	}
}
