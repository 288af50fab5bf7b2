/*
 * Builds Audio485930, starts StreamServer and opens track info for row 2. It checks that the first
 * line of the dialog's status text is the metadata_status_online string. The server is stopped in
 * a finally block, so it does not outlive the test if the assertion fails.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.mivorio.dev722938.app833312.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio485930's stream callback, once a download listener of its own, shows the stream server's status. */
@RunWith(RobolectricTestRunner.class)
public class Audio485930Test {
    @Test
    public void trackInfoShowsTheStreamServersStatus() throws Exception {
        Host host = new Host();
        Audio485930 screen = Robolectric.buildActivity(Audio485930.class).setup().get();
        host.run();
        assertEquals("Pulses", screen.getTitle().toString());

        StreamServer server = StreamServer.start(host.app);
        try {
            Dialog status = host.trackInfo(screen, 2);
            String nl = System.getProperty("line.separator");
            // The status text may hold more lines, so splitting on the platform separator compares
            // only the first.
            assertEquals(screen.getString(R.string.metadata_status_online), ((TextView) status.findViewById(R.id.shoutcast_text)).getText().toString().split(nl)[0]);
        } finally {
            server.stop();
        }
    }
}
