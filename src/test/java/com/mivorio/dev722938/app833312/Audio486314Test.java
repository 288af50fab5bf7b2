/*
 * Checks both sources of Audio486314's track info. With StreamServer running, row 2's dialog title
 * joins the row title and the stream song string with two line separators. The status text must
 * begin with the online string, and lastBadHtml must stay null. Then tags are registered for the
 * chime asset, and row 0's dialog must show the tag title, artist and year and hide the genre
 * heading, for which no tag was set.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev722938.app833312.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio486314Test {
    /**
     * Reads a view's text from the dialog; an id the dialog lacks ends in a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        Host host = new Host();
        Audio486314 screen = Robolectric.buildActivity(Audio486314.class, new Intent(host.app, Audio486314.class)).setup().get();
        host.run();

        StreamServer server = StreamServer.start(host.app);
        try {
            Dialog dialog = host.trackInfo(screen, 2);
            // The platform line separator is used because the expected title is built from lines
            // and the status text is split on it.
            String nl = System.getProperty("line.separator");
            assertEquals("Live tone" + nl + nl + screen.getString(R.string.audio_stream_song), text(dialog, R.id.title_text));
            // Only the first line of the status text is compared.
            assertEquals(screen.getString(R.string.metadata_status_online), text(dialog, R.id.shoutcast_text).split(nl)[0]);
            assertNull(screen.lastBadHtml);
        } finally {
            // Stopped in finally so a failing assertion does not leave the server running.
            server.stop();
        }

        // Tags are keyed by the asset's place in the package, whatever descriptor opens it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/chime.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog tags = host.trackInfo(screen, 0);
        assertEquals("Chime tag", text(tags, R.id.title_text));
        assertEquals("Placeholder Band", text(tags, R.id.artist_text));
        assertEquals("2024", text(tags, R.id.year_text));
        // No genre tag was registered, so the heading is expected to be GONE.
        assertEquals(View.GONE, tags.findViewById(R.id.genre_heading).getVisibility());
    }
}
