package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Audio485010's expandable list: expanded through its manager on start, again by refresh, then loaded from its file, also under a rotation. */
@RunWith(RobolectricTestRunner.class)
public class Audio485010Test {
    @Test
    public void listExpandsOnStartAndOnRefreshThenLoadsFromItsFile() throws Exception {
        Host host = new Host();
        Intent open = new Intent(host.app, Audio485010.class);
        Audio485010 screen;
        // The list's M3U entry is served from this machine: one tone, then two on refresh.
        try (ServerSocket server = new ServerSocket(8001, 2, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            Thread thread = new Thread(() -> {
                for (String tones : new String[]{"#EXTINF:2,Far tone\nfar.ogg\n", "#EXTINF:2,Far tone\nfar.ogg\n#EXTINF:1,Near tone\nnear.ogg\n"}) {
                    try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                        socket.getInputStream().read(new byte[4096]);
                        out.write(("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n" + tones).getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }
                }
            });
            thread.start();
            screen = Robolectric.buildActivity(Audio485010.class, open).setup().visible().get();
            host.run();
            assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
            assertEquals("Far tone", host.audioService.getPlaylist().getItem(3).title);

            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
            thread.join(10000);
        }
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Near tone", host.audioService.getPlaylist().getItem(4).title);

        // A new start finds the saved list fresh and shows it without the server.
        ActivityController<Audio485010> again = Robolectric.buildActivity(Audio485010.class, open).setup();
        host.run();
        assertEquals(5, again.get().recyclerView.getAdapter().getItemCount());

        // Rotated while a track's info is read: the restored progress dialog starts the lookup
        // again before the list is loaded (showDialog stands in for Android's restore).
        Host.pickTrackInfo(again.get(), 0);
        Bundle state = new Bundle();
        again.saveInstanceState(state).pause().stop().destroy();
        Robolectric.buildActivity(Audio485010.class, open).create(state).start().get().showDialog(3);
        host.run();
        assertEquals("Chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
