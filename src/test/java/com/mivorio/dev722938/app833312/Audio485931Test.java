/*
 * Drives the Audio485931 screen under Robolectric through the shared Host. After setup it checks
 * the screen's title and its three rows, then clicks row 1 and expects the service to play that
 * row. It then opens track info for row 2 twice while Host.statusPageNotFound holds a server
 * socket. Finally it expects accept on that socket to time out, meaning no connection is waiting
 * for it.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/** A screen built on Audio484995 with a fixed list; a stream whose status page failed is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio485931Test {
    @Test
    public void ownRowsPlayAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        // Every data source reports a 5000 ms duration with a 10 ms preparation delay, so playback
        // can be prepared without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Host host = new Host();
        Audio485931 screen = Robolectric.buildActivity(Audio485931.class).setup().get();
        host.run();
        assertEquals("Sirens", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 1 is the second row, whose item is expected to be titled Low hum.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Low hum", host.audioService.getCurrentItem().title);

        try (ServerSocket server = Host.statusPageNotFound()) {
            host.trackInfo(screen, 2);
            // The first lookup records the stream address as the failing one.
            assertEquals("http://127.0.0.1:8000/live", screen.lastBadUrl);

            TextView title = (TextView) host.trackInfo(screen, 2).findViewById(R.id.title_text);
            assertEquals("Live tone", title.getText().toString());
            // A one-second timeout on accept makes the final assertion fail fast instead of
            // blocking when nothing connected.
            server.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, server::accept);
        }
    }
}
