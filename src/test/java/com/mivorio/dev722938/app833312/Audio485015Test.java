package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/** Audio485015's track info: an asset's tags reach the dialog through the screen's own tags listener. */
@RunWith(RobolectricTestRunner.class)
public class Audio485015Test {
    private static void trackInfo(Host host, Audio485015 screen, int row) throws Exception {
        // Long-press the row and pick the track info entry (group 6) of its menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndRemembersAFailedStatusPage() throws Exception {
        Host host = new Host();
        // Each opening of an asset gives a new descriptor: tags are keyed by the asset's offset instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("audio/hum.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio485015 screen = Robolectric.buildActivity(Audio485015.class).setup().get();
        host.run();

        trackInfo(host, screen, 1);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Low hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        // A status page that is not found is remembered: the stream is not asked again
        try (ServerSocket server = Host.statusPageNotFound()) {
            trackInfo(host, screen, 2);
            trackInfo(host, screen, 2);
            server.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
