/*
 * Checks that Audio486291's track-info dialog, opened from row 0's context menu, keeps the row
 * title Chime while taking the artist from the chime asset's tags. Shadow metadata is keyed by
 * DataSource, so the test first makes asset sources compare by start offset alone and registers
 * the tags. It then selects the first menu item and polls the main looper until the screen sets
 * showingTrackInfo.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio486291Test {
    /** This screen's track info keeps the row's own title and shows the asset's other tags. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // An asset is told apart by its place in the package, whichever descriptor reads it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Host host = new Host();
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/chime.ogg");
        // Built from the asset's own descriptor, offset and length; with the transform above only
        // the offset decides the key.
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The tag title chime-01 is registered, yet the dialog is expected to show the row title
        // Chime instead.
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_TITLE, "chime-01");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");

        Audio486291 screen = Robolectric.buildActivity(Audio486291.class).setup().get();
        host.run();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        // The first item of the row's menu is expected in group 6, the track-info entry.
        assertEquals(6, info.getGroupId());
        assertTrue(screen.onContextItemSelected(info));
        // Up to 200 rounds of a 10 ms sleep plus a main-looper idle, about two seconds, wait for
        // the dialog; the assertions then read whichever dialog is latest.
        for (int i = 0; (i < 200) && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
