/*
 * Builds Audio485925 and checks that its track info for row 1, the asset "audio/hum.ogg", shows
 * the genre and year registered as that asset's tags. The transform keys every descriptor of an
 * asset by its start offset, so tags registered on one opening of the asset are found when the
 * screen opens it again.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** TrackInfoCallback, shared with Audio486322, fills Audio485925's genre and year from the tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio485925Test {
    @Test
    public void trackInfoShowsGenreAndYear() throws Exception {
        Host host = new Host();
        Audio485925 screen = Robolectric.buildActivity(Audio485925.class).setup().get();
        host.run();
        assertEquals("Whistles", screen.getTitle().toString());

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/hum.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only genre and year are registered, and the title check shows the row's own title "Low
        // hum".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Drone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        Dialog info = host.trackInfo(screen, 1);
        assertEquals("Low hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Drone", ((TextView) info.findViewById(R.id.genre_text)).getText().toString());
        assertEquals("2025", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }
}
