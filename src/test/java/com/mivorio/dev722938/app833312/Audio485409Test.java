/*
 * Launches Audio485409 with an "AutoPlayTrack" extra of 1 and follows the screen through playback,
 * a rotation, sharing and a failed status page. The rotation saves the first screen's state, tears
 * that screen down and builds a second one from the saved bundle. The later checks run on that
 * second screen and on host.audioService.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio485409Test {
    @Test
    public void launchPlaysTheAskedTrackSharesItAndRemembersADeadStream() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        Host host = new Host();
        // The extra's value 1 selects row 1, whose title is "Low hum".
        Intent launch = new Intent(host.app, Audio485409.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio485409> launched = Robolectric.buildActivity(Audio485409.class, launch).setup();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Low hum", host.audioService.getCurrentItem().title);

        // Paused, then rotated: the new screen does not play the launch's track again
        host.audioService.pause(true);
        // The service is paused before the state is saved, so a Paused state after the restore
        // shows the launch extra did not start the track again.
        Bundle state = new Bundle();
        // State is saved first, then the first screen is paused, stopped and destroyed, as in a
        // configuration change.
        launched.saveInstanceState(state).pause().stop().destroy();
        Audio485409 screen = Robolectric.buildActivity(Audio485409.class, launch).setup(state).get();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The shared text is exactly the listening_to string formatted with the current title.
        assertEquals(screen.getString(R.string.listening_to, "Low hum"), share.getStringExtra(Intent.EXTRA_TEXT));

        // A status page that is not found: the dialog shows the track alone and the stream is not asked again
        try (ServerSocket server = Host.statusPageNotFound()) {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
            // The first entry of row 2's context menu opens its track info.
            screen.onContextItemSelected(menu.getItem(0));
            // Runs the host at most 50 times and stops as soon as lastBadHtml is set, so a lookup
            // that never reports a failure ends the loop instead of hanging the test.
            for (int i = 0; i < 50 && screen.lastBadHtml == null; i++) {
                host.run();
            }
        }
        // One more run after the server is closed, before the dialog is read.
        host.run();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Live tone", title.getText().toString());
        // lastBadHtml ends up holding the audio_stream_url string.
        assertEquals(screen.getString(R.string.audio_stream_url), screen.lastBadHtml);
    }
}
