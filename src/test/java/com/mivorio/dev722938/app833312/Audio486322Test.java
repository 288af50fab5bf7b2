/*
 * Checks that Audio486322, served by a real AudioService through Host, titles itself once its
 * started services have run, and fills the track info dialog from tags registered for the chime
 * asset. It then shows the no-tags path on a fresh dialog.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** TrackInfoCallback, shared with Audio485925, fills Audio486322's artist and year from the tags; a track without tags shows no earlier genre. */
@RunWith(RobolectricTestRunner.class)
public class Audio486322Test {
    @Test
    public void trackInfoShowsArtistAndYear() throws Exception {
        Host host = new Host();
        Audio486322 screen = Robolectric.buildActivity(Audio486322.class).setup().get();
        // Runs the services the screen started in setup before the title is read.
        host.run();
        assertEquals("Gongs", screen.getTitle().toString());

        // Tags are matched by source, so keying on the offset lets the screen's own later openFd
        // of the same asset find these entries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/chime.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        // Row 0's lookup must resolve to the chime asset for these tags to appear.
        Dialog info = host.trackInfo(screen, 0);
        assertEquals("Placeholder Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        screen.removeDialog(2); // as in Host.trackInfo: Robolectric prepares a dialog only when it creates it
        // Item 1 has no registered tags, so the genre heading is hidden despite the earlier
        // "Ambient".
        screen.newNoTagsRunnable(host.audioService.getPlaylist().getItem(1)).run();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.genre_heading).getVisibility());
    }
}
