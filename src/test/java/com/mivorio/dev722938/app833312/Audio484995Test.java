/*
 * Drives the Audio484995 screen under Robolectric and checks its effects on the playback service,
 * its track info dialog, its ringtone refusals and its share intent. start() gives each test a
 * fresh Host and a fully set-up screen, and the checks read the results through host.audioService,
 * ShadowDialog, ShadowToast and the activity shadow. Row actions go through trackMenu. It builds a
 * row's context menu and hands the entry of one group back to the screen, so the group number
 * passed in picks which row action runs. Rows 0 and 1 are the assets "Chime" and "Low hum", and
 * row 2 is the live stream "Live tone".
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio484995Test {
    private Host host;
    private Audio484995 screen;

    @Before
    public void start() throws Exception {
        // Every media source reports a 5000 ms duration and a 10 ms preparation delay, so the
        // later seek to 2500 lands halfway into the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        // The Host exists before the screen is built, and host.run() follows setup before any test
        // body looks at the screen.
        host = new Host();
        screen = Robolectric.buildActivity(Audio484995.class).setup().get();
        host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks the entry of the given group from the track menu it opens. */
    private boolean trackMenu(int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
        // Takes the first entry whose group matches and returns the screen's own answer for it. If
        // no entry has that group, nothing is selected and the result is false.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Clicks the view and then runs the host, so a control's effect on the service can be checked
     * right after the call.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void rowsPlayAndControlsDriveThePlaybackService() throws Exception {
        assertEquals(3, list().getAdapter().getItemCount());
        // Clicking row 1 starts it, and the title view then shows that row's title.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService service = host.audioService;
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Low hum", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Next and prev step the playlist's current index from 1 to 2 and back to 1.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener the screen registered is called in the order a drag produces: start touch,
        // a user change to 2500, then stop touch. After host.run() the service's position reads
        // 2500.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seek.onProgressChanged(seekBar, 2500, true);
        seek.onStopTrackingTouch(seekBar);
        host.run();
        assertEquals(2500, service.getPosition());

        // One click on the repeat indicator moves the repeat mode to ONE_TRACK from its starting
        // mode.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Options-menu items are clicked through the shadow. Shuffle is read back at once, while
        // stop is read only after host.run().
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
        // Group 6 opens the track info dialog, and for the asset in row 0 its title is "Chime".
        assertTrue(trackMenu(0, 6));
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        try (ServerSocket server = new ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getInputStream().read(new byte[2048]);
                    client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>3,1,5,8,2,64,Evening tone</body></html>"
                            .getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // the test fails on the dialog
                }
            }).start();
            // Runs while the server is still listening; leaving the try block closes it.
            trackMenu(2, 6);
            host.run();
        }
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // The dialog title is passed as the assertion message, so a failure shows what the dialog
        // actually got.
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("Evening tone"));

        // With the server gone the dialog shows the track alone
        screen.removeDialog(2);
        // The same lookup again, now with nothing listening on the port.
        trackMenu(2, 6);
        host.run();
        title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Live tone", title.getText().toString());
    }

    @Test
    public void tracksBecomeSoundsWithTheRefusalsTheScreenNames() throws Exception {
        Context app = host.app;
        // Storage is mounted and both permissions are granted, so each refusal below comes only
        // from the condition the test sets up for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);

        // Row 2 is a live stream, so group 2 refuses with a toast naming the notification sound,
        // and the toast is there without host.run().
        trackMenu(2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // Group 3 on the asset in row 0 leaves a default alarm ringtone set once the host has run.
        trackMenu(0, 3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // With storage unmounted, the same asset gets the no-external-storage refusal for the
        // notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        trackMenu(0, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone type, group 1 is either missing from the menu or declined by the screen;
        // either way trackMenu returns false.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(!trackMenu(0, 1));
    }

    @Test
    public void shareSendsTheTrack() {
        // Group 4 shares row 1: exactly one activity is started, an ACTION_SEND whose text
        // contains the row's title.
        trackMenu(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Low hum"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
