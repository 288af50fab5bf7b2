/*
 * Tests two context-menu paths of Audio486319, each on a screen built fresh by start. The first
 * sets row 0 as the alarm sound. With settings writes denied, confirming the dialog opens the
 * system's write-settings screen. Once the op is allowed and the result is returned, the screen
 * asks for storage with code 3, and granting it starts SetRingtoneService with the alarm type and
 * the Chime item. The second test serves a 404 status page on port 8000 and opens row 2's track
 * info twice, expecting one request and the row title both times.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio486319Test {
    /**
     * Rebuilt before each test by start, so no test sees another's screen.
     */
    private Host host;
    private Audio486319 screen;

    @Before
    public void start() throws Exception {
        host = new Host();
        screen = Robolectric.buildActivity(Audio486319.class).setup().get();
        host.run();
    }

    /** Long-presses a row and picks the entry of the given group from the track menu it opens. */
    private void trackMenu(int track, int group) throws Exception {
        // Every item in the wanted group is selected in menu order, not just the first; host.run
        // is called once afterwards.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        host.run();
    }

    /**
     * Reads the latest dialog, so it reflects whichever track-info dialog was shown last.
     */
    private String infoTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void alarmSoundThroughTheSettingsScreenAndTheStoragePermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app unable to write system settings, which must route the user to
        // the settings screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 3 on row 0 opens a confirmation dialog whose positive button is pressed next.
        trackMenu(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed resumes the flow, which then asks for
        // storage.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage request's code is the sound type: 3, the alarm
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, storage.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen directly with the same code and permissions.
        screen.onRequestPermissionsResult(3, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras are read by their full keys; the default 0 differs from TYPE_ALARM, so a
        // missing extra fails.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev722938.app833312.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra("com.mivorio.dev722938.app833312.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void aLiveStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = null;
        // Port 8000 may be busy, so binding is retried every 200 ms; the BindException is rethrown
        // on the 101st failure, after about 20 seconds.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        // Counts each request for /7.html and answers 404 with no body, a length of -1.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            trackMenu(2, 6);
            assertEquals("Live tone", infoTitle());
            // The second lookup of the same row must not reach the server.
            trackMenu(2, 6);
        } finally {
            server.stop(0);
        }
        // Checked after stopping: one request means only the first lookup asked the status page.
        assertEquals(1, asked.get());
        assertEquals("Live tone", infoTitle());
    }
}
