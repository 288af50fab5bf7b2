/*
 * Builds Audio485410, checks its title "Rings", and opens track info for row 1, the asset "Low
 * hum".
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Audio485410 shows a track's address where the other screens show its description. */
@RunWith(RobolectricTestRunner.class)
public class Audio485410Test {
    @Test
    public void trackInfoShowsTheAddressUnderItsHeading() throws Exception {
        Host host = new Host();
        Audio485410 screen = Robolectric.buildActivity(Audio485410.class).setup().get();
        host.run();
        assertEquals("Rings", screen.getTitle().toString());

        // The description view holds the asset path "audio/hum.ogg", and the heading above it
        // reads "Address".
        Dialog info = host.trackInfo(screen, 1);
        assertEquals("Low hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Address", ((TextView) info.findViewById(R.id.description_heading)).getText().toString());
        assertEquals("audio/hum.ogg", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
