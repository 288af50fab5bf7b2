/*
 * Checks how the Audio485933 screen shows the current time. A row is clicked to start playback,
 * then the pause button is pressed, and the time view's visibility is sampled over four 500 ms
 * steps of the main looper. It must take two distinct values. After the play button the view must
 * stay VISIBLE at every step, and each button press is followed by host.run before the service
 * state is read.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Audio485933Test {
    /** Unlike Audio484995, this screen blinks the current time while paused and holds it still while playing. */
    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        // A fixed 5000 ms duration with a 10 ms preparation delay lets the shadow player prepare
        // any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Host host = new Host();
        Audio485933 screen = Robolectric.buildActivity(Audio485933.class).setup().get();
        host.run();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        View time = screen.findViewById(R.id.time_current);

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        Set<Integer> shown = new HashSet<>();
        // Four half-second steps cover two seconds of looper time; a set holding two values shows
        // the view switched at least once while paused.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        assertEquals(2, shown.size());

        screen.findViewById(R.id.play).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // Three steps of 500 ms while playing must each read VISIBLE, so no blink runs during
        // playback.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
