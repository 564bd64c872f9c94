package com.mivorio.dev295341.app393166;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does for the app: starts each service that the app started,
 * one instance a service class at a time, hands it its intents, and destroys it once it stopped
 * itself; between times it lets every looper run until idle.
 */
public final class ServiceHost {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
    }

    /** Runs the started services and the loopers until nothing more is started. */
    void settle() {
        idleLoopers();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            controllerFor(intent).withIntent(intent).startCommand(0, ++startId);
            idleLoopers();
            stopStoppedServices();
            idleLoopers();
        }
    }

    /**
     * Settles again and again until the condition holds or the time (ms) is up; true if it held.
     */
    boolean settleUntil(BooleanSupplier condition, long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> controllerFor(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    private void stopStoppedServices() {
        running.values().removeIf(controller -> {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    static void idleLoopers() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
