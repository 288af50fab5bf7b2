/*
 * Opens Audio486298 and checks its title, Pings, and its three rows. It then clicks row 0 and
 * expects the service reached through Host to be playing the track titled Chime. host.run is
 * called after setup and again after the click, before any state is read.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio486298 opens with its own title and rows and plays them, through a manager of other method names. */
@RunWith(RobolectricTestRunner.class)
public class Audio486298Test {
    @Test
    public void opensWithItsOwnRowsAndPlays() throws Exception {
        // A fixed 5000 ms duration with a 10 ms delay lets the shadow player prepare every row.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Host host = new Host();
        Audio486298 screen = Robolectric.buildActivity(Audio486298.class).setup().get();
        host.run();
        assertEquals("Pings", screen.getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Chime", host.audioService.getCurrentItem().title);
    }
}
