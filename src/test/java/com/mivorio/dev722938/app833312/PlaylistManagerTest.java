/*
 * Drives the playlist manager services with intents and checks what they report, either as local
 * broadcasts or through the static playlist and status accessors. The first test sends one
 * Audio485010 manager a series of load, expand, save and cancel intents through a single
 * ServiceController. The registered receiver collects broadcasts into a list that send polls and
 * clears. The expand step serves an M3U entry from a socket on local port 8001. The second test
 * finds each manager's static setter, getter and status reader by their signatures and runs
 * expand, load and a cancelled expand synchronously with handleIntent. The steps share the
 * playlist through the static accessors, so their order in each test matters.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * X prefixes every extra key, and the same keys are used for all managers. P prefixes the
     * actions and broadcasts of the Audio485010 manager only.
     */
    private static final String X = "com.mivorio.dev722938.app833312.PlaylistManager.extra.";
    private static final String P = "com.mivorio.dev722938.app833312.Audio485010.PlaylistManager.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in the first test, and cleared by send once it finds a
     * match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Starts the intent the way Android does and waits (bounded) for the manager's broadcast. */
    private Intent send(ServiceController<?> controller, Intent intent, String broadcast) throws Exception {
        controller.withIntent(intent).startCommand(0, broadcasts.size() + 1);
        // Runs up to 500 rounds of about 10 ms each, roughly five seconds in all. Each round idles
        // the main looper so that queued local broadcasts reach the receiver.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) {
                // The name is matched with P in front, so "broadcast.PLAYLIST_SAVED" has to arrive
                // as P + "broadcast.PLAYLIST_SAVED". Clearing on a match drops the other collected
                // broadcasts, so a later send cannot pick up an old one.
                if (b.getAction().equals(P + broadcast)) {
                    broadcasts.clear();
                    return b;
                }
            }
            Thread.sleep(10);
        }
        // On timeout, the message lists whatever broadcasts did arrive.
        throw new AssertionError("no " + broadcast + " in " + broadcasts);
    }

    /**
     * The four resource ids name string arrays of files, titles, descriptions and track types.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to filename, which is why the
     * tests then expect PLAYLIST_SAVED and the SAVED status.
     */
    private static Intent expandIntent(String prefix, String filename, int files, int titles, int descriptions, int types) {
        return new Intent(prefix + "action.EXPAND").putExtra(X + "FILES_RES_ID", files).putExtra(X + "TITLES_RES_ID", titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", descriptions).putExtra(X + "TRACK_TYPES_RES_ID", types)
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Only these five actions, under P, reach the receiver.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // One controller, and so one service instance, handles every step, including the cancel at
        // the end that changes how the following load ends.
        ServiceController<Audio485010_PlaylistManager> controller = Robolectric.buildService(Audio485010_PlaylistManager.class).create();
        Intent load = new Intent(P + "action.LOAD").putExtra(X + "FILENAME", "list.json");

        // No list.json exists yet in the app's files, so the first load reports NOT_FOUND.
        assertEquals("NOT_FOUND", send(controller, load, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // The list's M3U entry is served from this machine, once.
        try (ServerSocket server = new ServerSocket(8001, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept gives up after 10 s, so the server thread cannot wait forever if the expand
            // never connects.
            server.setSoTimeout(10000);
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                    socket.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n#EXTINF:2,Far tone\nfar.ogg\n".getBytes("UTF-8"));
                } catch (Exception ignored) {
                }
            });
            thread.start();
            // Expand works on the current playlist. The id "owner" set here comes back as
            // PLAYLIST_ID after the later load.
            Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder("owner", "Audio485010/playlist_1");
            template.audioFolder = "audio";
            Audio485010_PlaylistManager.setCurrentPlaylist(template.build());
            Intent expand = expandIntent(P, "list.json", R.array.Audio485010_track_files, R.array.Audio485010_track_titles,
                    R.array.Audio485010_track_descriptions, R.array.Audio485010_track_types);
            // The expand is started without waiting for a broadcast. join then waits up to 10 s
            // for the one request to be served before the try block closes the socket.
            controller.withIntent(expand).startCommand(0, 9);
            thread.join(10000);
        }
        // The "none" intent only lets send start polling. The PLAYLIST_SAVED it waits for comes
        // from the expand above.
        assertNotNull(send(controller, new Intent("none"), "broadcast.PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio485010_PlaylistManager.readStatus(new ContextWrapper(context)));
        Playlist expanded = Audio485010_PlaylistManager.getCurrentPlaylist();
        // Four items are expected: index 3 is the entry from the served M3U, and index 2 is a live
        // source.
        assertEquals(4, expanded.size());
        assertEquals("Far tone", expanded.getItem(3).title);
        assertEquals("http://127.0.0.1:8001/far.ogg", expanded.getUrl(3));
        assertTrue(expanded.getItem(2).source.isLive());

        // Clearing the static playlist makes the load rebuild it from list.json, so the checks
        // below test the saved file.
        Audio485010_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("owner", send(controller, load, "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio485010_PlaylistManager.getCurrentPlaylist();
        // The reloaded playlist has to match the expanded one under both comparisons, and its
        // audioFolder has to survive the save and load.
        assertTrue(loaded.isSameAs(expanded) && loaded.isEqualTo(expanded));
        assertEquals("audio", loaded.audioFolder);

        Thread.sleep(20);
        // The file was written at least 20 ms earlier (the sleep above), which is more than the 5
        // ms maximum age, so the load reports STALE instead of loading.
        Intent stale = new Intent(load).putExtra(X + "MAX_AGE_MILLISECS", 5L);
        assertEquals("STALE", send(controller, stale, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // Overwriting list.json with text that is not a playlist makes the next load end in
        // ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", send(controller, load, "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        // With no current playlist, a save is reported as an ERROR broadcast with status
        // ERROR_SAVING.
        Audio485010_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", send(controller, new Intent(P + "action.SAVE").putExtra(X + "FILENAME", "list.json"),
                "broadcast.ERROR").getStringExtra(X + "STATUS"));

        // The cancel is sent without waiting. The next load on the same service then reports
        // CANCELLED_LOADING.
        controller.withIntent(new Intent(P + "action.CANCEL")).startCommand(0, 20);
        assertEquals("CANCELLED_LOADING", send(controller, load, "broadcast.ERROR").getStringExtra(X + "STATUS"));
    }

    /** Each manager, with its own names for the shared playlist and its status: expand and save, then load. */
    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // Each id names both a manager class and the action prefix built from it at 256.
        String[] ids = {"484995", "485010", "485013", "485015", "485031", "485409", "485410", "485413", "485925", "485928",
                "485930", "485931", "485933", "486291", "486298", "486307", "486314", "486319", "486322"};
        for (String id : ids) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName("com.mivorio.dev722938.app833312.Audio" + id + "_PlaylistManager");
            Method set = null, get = null, status = null;
            // The accessors are chosen by signature. set is a static method taking one Playlist,
            // get is static with no parameters and returns a Playlist, and status is static, takes
            // a ContextWrapper and returns a PlaylistStatus.
            for (Method m : cls.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (p.length == 1 && p[0] == Playlist.class) set = m;
                if (p.length == 0 && m.getReturnType() == Playlist.class) get = m;
                if (p.length == 1 && p[0] == ContextWrapper.class && m.getReturnType() == PlaylistStatus.class) status = m;
            }
            String prefix = "com.mivorio.dev722938.app833312.Audio" + id + ".PlaylistManager.";
            set.invoke(null, new Playlist.PlaylistBuilder("owner" + id, "key").build());
            // Every manager expands the same Audio485013 arrays, which is why three items are
            // expected after the load.
            Intent expand = expandIntent(prefix, id + ".json", R.array.Audio485013_track_files,
                    R.array.Audio485013_track_titles, R.array.Audio485013_track_descriptions, R.array.Audio485013_track_types);
            // handleIntent runs the intent on this thread, so the status can be read straight away
            // without polling.
            Robolectric.buildIntentService(cls, expand).create().handleIntent();
            assertEquals(id, PlaylistStatus.SAVED, status.invoke(null, new ContextWrapper(context)));
            // The cast passes one null argument. A bare null would be taken as a null varargs
            // array, meaning no arguments at all.
            set.invoke(null, (Object) null);
            Robolectric.buildIntentService(cls, new Intent(prefix + "action.LOAD").putExtra(X + "FILENAME", id + ".json")).create().handleIntent();
            assertEquals(id, PlaylistStatus.FRESH, status.invoke(null, new ContextWrapper(context)));
            Playlist playlist = (Playlist) get.invoke(null);
            assertEquals(id, "owner" + id, playlist.playlistId);
            assertEquals(id, 3, playlist.size());

            // An expand handled after a cancel ends cancelled, not as an expand error.
            IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(cls, expand).create();
            // The cancel reaches the service through onStartCommand before handleIntent processes
            // the expand given at build time.
            cancelled.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            cancelled.handleIntent();
            assertEquals(id, PlaylistStatus.CANCELLED_EXPANDING, status.invoke(null, new ContextWrapper(context)));
        }
    }
}
