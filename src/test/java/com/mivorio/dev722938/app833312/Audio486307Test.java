/*
 * Exercises two context-menu actions of Audio486307. Group 4 on row 0 must start a share intent
 * whose text is the listening_to string filled with Chime. Group 6 on row 2, with a not-found
 * status page served, must show a dialog titled Live tone and store the configured stream URL in
 * lastTrackInfoUrl. rowMenu builds a row's context menu and returns the first item of the wanted
 * group.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio486307Test {
    /**
     * Builds the context menu of the row at the given adapter position and scans its items in
     * order.
     */
    private static MenuItem rowMenu(Audio486307 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Fails the test here rather than returning null when no item has the group.
        throw new AssertionError("no menu group " + group);
    }

    @Test
    public void firstRowSharesAndADeadStreamIsRemembered() throws Exception {
        Host host = new Host();
        Audio486307 screen = Robolectric.buildActivity(Audio486307.class, new Intent(host.app, Audio486307.class)).setup().get();
        host.run();

        // Row 0's menu (item id 0) is a track, not "no position"
        screen.onContextItemSelected(rowMenu(screen, 0, 4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text must equal the listening_to format applied to the row title.
        assertEquals(screen.getString(R.string.listening_to, "Chime"), share.getStringExtra(Intent.EXTRA_TEXT));

        // A status page that is not found: the dialog shows the track alone and the stream is not asked again
        try (ServerSocket server = Host.statusPageNotFound()) {
            screen.onContextItemSelected(rowMenu(screen, 2, 6));
            // Up to 50 host.run rounds let the lookup set lastTrackInfoUrl while the server socket
            // is still open.
            for (int i = 0; i < 50 && screen.lastTrackInfoUrl == null; i++) {
                host.run();
            }
        }
        // One more run after the socket closes, so pending work reaches the dialog before it is
        // read.
        host.run();
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Live tone", title.getText().toString());
        assertEquals(screen.getString(R.string.audio_stream_url), screen.lastTrackInfoUrl);
    }
}
