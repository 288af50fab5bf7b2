package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/** Audio485015's track info: an asset's tags reach the dialog through the screen's own tags listener. */
@RunWith(RobolectricTestRunner.class)
public class Audio485015Test {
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

        Dialog info = host.trackInfo(screen, 1);
        assertEquals("Low hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Placeholder Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        // A status page that is not found is remembered: the stream is not asked again
        try (ServerSocket server = Host.statusPageNotFound()) {
            host.trackInfo(screen, 2);
            host.trackInfo(screen, 2);
            server.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
