package com.mivorio.dev722938.app833312;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
}
