/*
 * Tests two background tasks through their listener callbacks. StreamInfoTask runs against a local
 * HTTP server on the loopback address. AssetInfoTask reads an asset whose tags are registered with
 * Robolectric's MediaMetadataRetriever shadow. run starts a task, then polls a one-element array
 * that the listener fills, idling the main looper so results posted there get delivered. The
 * server's handler reads the status and page fields, so changing them between calls changes what
 * the next lookup sees.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info job: a live stream's status from its server's status page, and an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private volatile int status;
    private volatile String page;

    /** Runs the task and waits (bounded) for the result its listener gets on the main thread. */
    private static Object run(Runnable execute, Object[] result) throws InterruptedException {
        execute.run();
        // Waits at most 200 rounds of 25 ms, about five seconds. If the listener never answers,
        // null is returned.
        for (int i = 0; (i < 200) && (result[0] == null); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    /** The failure report that came before the last streamInfo result, or 0 for none. */
    private int failure;

    private ShoutcastInfo streamInfo(String url) throws InterruptedException {
        Object[] result = new Object[1];
        // Reset so that a code reported during an earlier call is not mistaken for this call's
        // failure.
        failure = 0;
        return (ShoutcastInfo) run(() -> new StreamInfoTask(new ShoutcastInfoListener() {
            @Override
            public void shoutcastInfoUpdated(ShoutcastInfo info) {
                result[0] = info;
            }

            @Override
            public void shoutcastInfoFailed(String failedUrl, int code) {
                // The failure callback must name the URL that was looked up.
                assertEquals(url, failedUrl);
                failure = code;
            }
        }).execute(url), result);
    }

    @Test
    public void streamStatusComesFromTheServersStatusPageOrIsEmpty() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built. Backlog 0
        // leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the status page answers; the stream's own path would be audio.
            boolean statusPage = "/7.html".equals(exchange.getRequestURI().getPath());
            byte[] body = (statusPage ? page : "audio").getBytes(StandardCharsets.UTF_8);
            // Only the status page uses the chosen status code. Any other path gets 200.
            exchange.sendResponseHeaders(statusPage ? status : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            status = 200;
            // The body's comma list gives, in order: current listeners 3, stream status 1, peak 5,
            // max 32, unique 2, bitrate 64. Everything after the sixth comma is the song title, so
            // it keeps its own comma: "Band - Song, live".
            page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,5,32,2,64,Band - Song, live</BODY></HTML>";
            ShoutcastInfo info = streamInfo(url);
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.streamStatus);
            assertEquals(5, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Band - Song, live", info.getSongTitle());
            assertEquals(0, failure);

            // Each failure is reported with its code before the empty result
            page = "<html><body>no status here</body></html>";
            // A page without the comma list is reported as -3, and the result is the shared empty
            // instance.
            assertSame(ShoutcastInfo.empty(), streamInfo(url));
            assertEquals(-3, failure);

            status = 404;
            // A 404 from the status page is reported as -1.
            assertSame(ShoutcastInfo.empty(), streamInfo(url));
            assertEquals(-1, failure);

            server.stop(0);
            // With the server stopped the connection fails, which is reported as -2.
            assertSame(ShoutcastInfo.empty(), streamInfo(url));
            assertEquals(-2, failure);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetTagsComeInTitleArtistAlbumYearGenreOrder() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.ogg");
        // The DataSource is built from the same descriptor, offset and length as the asset, so the
        // metadata registered on it is found when the task reads that descriptor.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");

        Object[] result = new Object[1];
        Object tags = run(() -> new AssetInfoTask(info -> result[0] = info).execute(afd), result);

        // The year was never registered, so its slot, the fourth of title, artist, album, year and
        // genre, holds an empty string.
        assertArrayEquals(new String[]{"Chime", "Placeholder Band", "Test Tones", "", "Ambient"}, (String[]) tags);
    }
}
