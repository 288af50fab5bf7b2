/*
 * Builds Audio485031 and checks two track info dialogs: row 2's while StreamServer runs, then row
 * 0's after the server has been stopped in the finally block.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.mivorio.dev722938.app833312.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio485031's named callbacks: its download callback shows the stream server's status, its info callback an asset. */
@RunWith(RobolectricTestRunner.class)
public class Audio485031Test {
    @Test
    public void namedCallbacksShowTheStreamAndTheAsset() throws Exception {
        Host host = new Host();
        Audio485031 screen = Robolectric.buildActivity(Audio485031.class).setup().get();
        host.run();
        assertEquals("Buzzes", screen.getTitle().toString());

        StreamServer server = StreamServer.start(host.app);
        try {
            TextView title = (TextView) host.trackInfo(screen, 2).findViewById(R.id.title_text);
            String nl = System.getProperty("line.separator");
            // The title joins "Live tone" and the audio_stream_song string with two platform line
            // separators, so the expected text uses line.separator rather than a fixed newline.
            assertEquals("Live tone" + nl + nl + screen.getString(R.string.audio_stream_song), title.getText().toString());
        } finally {
            server.stop();
        }

        // Row 0 is an asset, and its dialog shows that asset's description text.
        TextView description = (TextView) host.trackInfo(screen, 0).findViewById(R.id.description_text);
        assertEquals("A short high chime.", description.getText().toString());
    }
}
