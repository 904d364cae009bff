package com.ralritec.djsayangjanganmarahmarah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: hands the intents of started services to those
 * services, as Android does, and binds AudioCacheService.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so later intents reach the same running instance, as on a
     * device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Creates AudioCacheService and lets bindService connect to its LocalBinder.
     */
    AudioCacheService bindCache() {
        AudioCacheService service = service(AudioCacheService.class);
        // Every bindService for AudioCacheService then connects to this instance's binder, the one
        // deliver and service() hand out.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /**
     * The running instance of a service, created where there is none.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return serviceClass.cast(controller.get());
    }

    /**
     * Hands one intent to its service and waits until an IntentService has handled it; a service that
     * has stopped itself is destroyed.
     */
    Service deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(serviceClass);
        ServiceController<? extends Service> controller = running.get(serviceClass);
        // startId grows across all deliveries, so each start command gets a new id and a stopSelf
        // with an older id leaves the service running.
        controller.withIntent(intent).startCommand(0, ++startId);
        if (service instanceof IntentService) {
            // An IntentService handles intents on its own worker looper, read here from its field;
            // idling it runs the handler before this returns.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        // A self-stopped service is destroyed and forgotten, so its next intent creates a fresh
        // instance.
        if (shadowOf(service).isStoppedBySelf()) {
            controller.destroy();
            running.remove(serviceClass);
        }
        return service;
    }

    /**
     * Delivers the started services' intents and the main looper's messages until none is left.
     */
    void run() {
        for (Intent intent = next(); intent != null; intent = next()) {
            // Robolectric lists bindService's intent, which has no action, with the started ones
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                deliver(intent);
            }
        }
    }

    private Intent next() {
        // Idling the main looper first lets posted work start more services before the next intent
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Runs the host until the condition holds, for at most ten seconds: for work of other threads.
     */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms; each run() between checks delivers whatever the other threads have
        // started meanwhile.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run();
        }
    }
}
