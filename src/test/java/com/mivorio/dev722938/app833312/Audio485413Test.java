/*
 * Checks Audio485413's track info: it shows an asset's album tag when the tags can be read, and
 * the row's description in the album view when reading them throws. The tags and the failure are
 * registered before the screen is built. Each check reopens the dialog through info, which removes
 * dialog 2 first so that Robolectric prepares it again for the new row.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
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
public class Audio485413Test {
    /**
     * Builds the data source for an asset from its descriptor, start offset and length. With the
     * test's offset transform, any opening of the same asset maps to the same source.
     */
    private static DataSource asset(Host host, String name) throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Opens a row's track info and returns the text of one view of the dialog. */
    private static String info(Host host, Audio485413 screen, int track, int view) throws Exception {
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // Fills the row's context menu and picks its first entry, which opens the track info
        // dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0));
        host.run();
        // Reads the view from the newest dialog, after host.run().
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(view)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTagsAlbumOrTheDescriptionWhenUnreadable() throws Exception {
        // Every descriptor of one asset stands for the same source
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Host host = new Host();
        ShadowMediaMetadataRetriever.addMetadata(asset(host, "audio/chime.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        // Reading row 1's asset throws, so its dialog falls back to the row's description.
        ShadowMediaMetadataRetriever.addException(asset(host, "audio/hum.ogg"), new IllegalArgumentException("unreadable"));
        Audio485413 screen = Robolectric.buildActivity(Audio485413.class, new Intent(host.app, Audio485413.class)).setup().get();
        host.run();

        assertEquals("Test Tones", info(host, screen, 0, R.id.album_text));
        // The album tag does not replace the row's own title.
        assertEquals("Chime", info(host, screen, 0, R.id.title_text));
        assertEquals("A low steady hum.", info(host, screen, 1, R.id.album_text));
    }
}
