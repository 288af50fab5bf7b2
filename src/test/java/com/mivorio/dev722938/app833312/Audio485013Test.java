package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.mivorio.dev722938.app833312.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A screen built on Audio484995: its own list through its own manager, its track info through its side files. */
@RunWith(RobolectricTestRunner.class)
public class Audio485013Test {
    /**
     * Reads the text of one TextView in a dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void ownListThroughOwnManagerAndTrackInfoThroughItsSideFiles() throws Exception {
        Host host = new Host();
        Audio485013 screen;
        // Bound before the screen is built, so the request made during setup finds it; the
        // ten-second timeout keeps accept from blocking forever if no request arrives.
        try (ServerSocket server = new ServerSocket(8001, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    socket.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n#EXTINF:1,Far click\nfar.ogg\n".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            });
            thread.start();
            screen = Robolectric.buildActivity(Audio485013.class).setup().get();
            host.run();
            // Waits up to ten seconds for the single response to be written before the server is
            // closed.
            thread.join(10000);
        }
        assertEquals("Clicks", screen.getTitle().toString());
        // The served entry is read back at playlist index 3, after the entries at indices 0 to 2.
        assertEquals("Far click", host.audioService.getPlaylist().getItem(3).title);

        // $17 keeps the item's own title and takes the other tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/chime.ogg");
        // With the offset transform set just above, this source is keyed by the asset's start
        // offset alone, so tags added to it match any later opening of the same asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        // Both a title tag and an artist tag exist, yet the title stays the row's "Chime" while
        // the artist comes from the tags.
        Dialog tags = host.trackInfo(screen, 0);
        assertEquals("Chime", text(tags, R.id.title_text));
        assertEquals("Placeholder Band", text(tags, R.id.artist_text));

        StreamServer server = StreamServer.start(host.app);
        try {
            Dialog status = host.trackInfo(screen, 2);
            String nl = System.getProperty("line.separator");
            // The expected title is "Live tone", two line separators, then the audio_stream_song
            // string. Only the first line of the status text is compared.
            assertEquals("Live tone" + nl + nl + screen.getString(R.string.audio_stream_song), text(status, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online), text(status, R.id.shoutcast_text).split(nl)[0]);
        } finally {
            server.stop();
        }
    }
}
