/*
 * The services map is shared by pump, bind and service, so a bound client and the app's
 * startService calls reach the same instance. destroy must run after each test; after it, the
 * runner starts empty and can be used again.
 */
package com.brirenex.trlingtndungoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what Android does for the app under Robolectric: runs the services it starts, one instance
 * per class, and turns the main looper until a condition holds.
 */
final class AppRunner {
    /**
     * A path relative to the working directory the tests run in; the tests serve the stub tracks
     * from here.
     */
    static final File TRACKS = new File("stubs/tracks");

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Counts every start command delivered across all services, so start ids keep rising; the
     * first delivery gets 1.
     */
    private int startId;

    AppRunner(Application app) {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        final ServiceController<? extends Service> controller = services.get(type.getName());
        // Returns null for a class that was never started or bound; it never creates one.
        return controller == null ? null : (T) controller.get();
    }

    void pump() {
        // Idling first runs posted work, which may itself start services. After each delivery the
        // looper idles again, because onStartCommand may post more work or start further services.
        // The loop ends only when no started intent is left.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once, when the first intent or bind for this class arrives.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            services.put(name, controller);
        }
        return controller;
    }

    /** Sets up the activity as Android starts it; destroy ends it. */
    <T extends Activity> T start(Class<T> type) {
        final ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Destroys the activities and services made, so that none hears the next test's broadcasts. */
    void destroy() {
        for (ActivityController<?> controller : activities) {
            // Activities are destroyed before services.
            controller.destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Creates the service (the one started intents reach) and hands its binder to bindService. */
    <T extends Service> T bind(Class<T> type) {
        final T service = type.cast(controller(type.getName()).get());
        // onBind is called once here; the binder it returns is what the app's bindService gets for
        // this component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    void until(BooleanSupplier condition) {
        // The deadline uses the wall clock, not looper time, because background work takes real
        // time. The 10 ms sleep gives that work room between pumps.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Pumping before each check lets results posted to the main looper land before the
            // condition is read.
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
