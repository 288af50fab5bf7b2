package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the screens under test: binds them to a real AudioService and runs the
 * services they start, each class in one instance, until no more are started.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final AudioService audioService;
    private int startId;

    Host() {
        audioService = (AudioService) controller(AudioService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Runs the started services, waiting (bounded) for their background work. */
    void run() throws Exception {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                controller(Class.forName(started.getComponent().getClassName())).withIntent(started).startCommand(0, ++startId);
                round = 0;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "Track info" (the first entry, group 6) from a row's menu and returns the dialog the lookup ends in. */
    Dialog trackInfo(Activity screen, int row) throws Exception {
        pickTrackInfo(screen, row);
        // The progress dialog stays the latest one until the lookup's result replaces it
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            run();
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Picks "Track info" (the first entry, group 6) from a row's menu; the lookup starts. */
    static void pickTrackInfo(Activity screen, int row) {
        // Robolectric prepares a managed dialog only when it creates it (Android: on every show)
        screen.removeDialog(2);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(6, info.getGroupId());
        screen.onContextItemSelected(info);
    }

    /** A server on the live stream's port whose status page is not found, once; close it when done. */
    static ServerSocket statusPageNotFound() throws IOException {
        ServerSocket server = new ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                socket.getInputStream().read(new byte[4096]);
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("UTF-8"));
            } catch (IOException ignored) {
                // closed unused
            }
        }).start();
        return server;
    }
}
