package com.mivorio.dev295341.app393166;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does for the app: starts each service that the app started,
 * one instance a service class at a time, hands it its intents, and destroys it once it stopped
 * itself; between times it lets every looper run until idle.
 */
public final class ServiceHost {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    public ServiceHost(Application app) {
        this.app = app;
        freshProcess();
    }

    /**
     * Robolectric gives each test a new application but keeps the libraries' singletons: they are
     * dropped, as a new process of the app would start without them.
     */
    private static void freshProcess() {
        try {
            final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            final Method glide = Glide.class.getDeclaredMethod("tearDown");
            glide.setAccessible(true);
            glide.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands each started service its intents, as the main thread does, then lets every looper run
     * until idle; again while that started more.
     */
    void settle() {
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;  // Robolectric lists binds among the started services
                }
                controllerFor(intent).withIntent(intent).startCommand(0, ++startId);
                // A service that stopped itself goes at once, before its queued work runs.
                stopStoppedServices();
            }
            idleLoopers();
            stopStoppedServices();
        } while (shadowOf(app).peekNextStartedService() != null);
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

    /**
     * The device as the radio screens find it: the playback and offline-cache services answer the
     * screens' binds, and the media player knows every track (each lasts three minutes).
     */
    public void serveRadioScreens() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 50));
        serveBinds(new Intent("com.mivorio.dev295341.app393166.audio.action.START", null, app, AudioService.class));
        serveBinds(new Intent(app, AudioCacheService.class));
    }

    /**
     * Serves the app's binds of this intent (its action and service, as the app binds it) with the
     * service's running instance, created if need be, which stays while bound; returns it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T serveBinds(Intent bindIntent) {
        final Service service = controllerFor(bindIntent).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
        bound.add(bindIntent.getComponent().getClassName());
        bindIntents.add(new Intent.FilterComparison(bindIntent));
        return (T) service;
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
            if (shadowOf(controller.get()).isStoppedBySelf() && !bound.contains(controller.get().getClass().getName())) {
                controller.destroy();
                return true;
            }
            return false;
        });
    }

    static void idleLoopers() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    shadowOf(looper).idle();
                } catch (RuntimeException e) {
                    if (!shadowOf(looper).hasQuit()) {
                        throw e;
                    }
                    // A looper that has quit, whose service is gone.
                }
            }
        }
    }
}
