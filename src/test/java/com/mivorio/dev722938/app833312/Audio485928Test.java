/*
 * Builds Audio485928 and opens track info for two rows. Row 0 is the asset "audio/chime.ogg" with
 * a registered genre tag; row 1 has no genre registered. The first dialog shows the genre with its
 * heading visible, and the second has the heading set to GONE.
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio485928's track info shows a track's genre, and hides the section for a track without one. */
@RunWith(RobolectricTestRunner.class)
public class Audio485928Test {
    @Test
    public void trackInfoShowsTheGenreTag() throws Exception {
        Host host = new Host();
        Audio485928 screen = Robolectric.buildActivity(Audio485928.class).setup().get();
        host.run();
        assertEquals("Drones", screen.getTitle().toString());

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/chime.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only this asset is tagged, so row 1 gets no genre, which is the case that hides the
        // heading.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        Dialog tagged = host.trackInfo(screen, 0);
        assertEquals("Ambient", ((TextView) tagged.findViewById(R.id.genre_text)).getText().toString());
        assertEquals(View.VISIBLE, tagged.findViewById(R.id.genre_heading).getVisibility());

        // A separate dialog for row 1, checked only for the heading's visibility.
        Dialog untagged = host.trackInfo(screen, 1);
        assertEquals(View.GONE, untagged.findViewById(R.id.genre_heading).getVisibility());
    }
}
