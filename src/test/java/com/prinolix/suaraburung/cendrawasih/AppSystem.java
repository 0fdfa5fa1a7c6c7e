package com.prinolix.suaraburung.cendrawasih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays the Android system's part for the app under Robolectric: it starts the launcher activity,
 * hands each started service intent to the one live instance of its service, and runs the main and worker loopers.
 * Robolectric also records each bind intent as started; the app binds with its services' START action, which they
 * treat as doing nothing.
 */
final class AppSystem {

    static {
        // Makes Robolectric's bindService create the real service and pass back its binder, which
        // service() unwraps.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    ActivityController<Audio218595> controller;

    /**
     * Starts the app from its launcher intent and lets its start-up work finish.
     */
    Audio218595 launch() {
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio218595.class, launchIntent).setup();
        settle();
        return controller.get();
    }

    /**
     * Delivers the started service intents and runs the loopers until nothing more is pending.
     */
    void settle() {
        // Ends only after three rounds in a row with nothing pending on the main looper and no
        // service intent delivered. Worker loopers and real threads can post more work after one
        // quiet round.
        for (int quietRounds = 0; quietRounds < 3; ) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // Worker loopers run between two main-looper passes, so results they post reach the
            // main thread in the same round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            quietRounds = busy ? 0 : quietRounds + 1;
            // Real threads, such as downloads and the test HTTP server, do not run on loopers. The
            // short sleep gives them time to post before the next check.
            pause(5);
        }
    }

    /**
     * Settles the app until the condition holds, for at most ten seconds.
     */
    void until(BooleanSupplier condition) {
        // The condition is checked only after a full settle, so it may be met a little past the
        // ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            pause(20);
        }
    }

    /**
     * @return The playlist row at the index on the screen.
     */
    View row(int index) {
        // Reads what is laid out now, so the index must be a row that is on screen.
        return ((ViewGroup) controller.get().recyclerView.getChildAt(0)).getChildAt(index);
    }

    /**
     * Taps the playlist row, as a user does, and lets the app work.
     */
    void tapRow(int index) {
        row(index).performClick();
        settle();
    }

    /**
     * Taps the screen's view with the id and lets the app work.
     */
    void click(int id) {
        controller.get().findViewById(id).performClick();
        settle();
    }

    /**
     * Lets the time pass on the main looper and lets the app work.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /**
     * Puts a playlist of these tracks, in the app's audio folder, on the screen in place of the loaded one.
     */
    void usePlaylist(String[] uris, String[] titles, String[] trackTypes) {
        Playlist playlist = new Playlist.Builder("Audio218595/playlist_696913_667721_218595", "test")
                .addTracks(uris, titles, null, trackTypes).build();
        // Sets the activity's private field by reflection, so the name must match that field.
        ReflectionHelpers.setField(controller.get(), "playlist", playlist);
    }

    /**
     * @return The last broadcast the app sent.
     */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Fails if the app has sent no broadcast yet.
        return sent.get(sent.size() - 1);
    }

    /**
     * @return The text of the screen's text view with the id.
     */
    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * @return The live instance of the service class, made the way the system makes it.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // These two are bound the way the app binds them, so the test and the app share one
            // instance. The START action is used because the services treat it as doing nothing.
            if (cls == AudioService.class || cls == AudioCacheService.class) {
                final IBinder[] binder = new IBinder[1];
                String start = cls == AudioService.class ? "com.prinolix.suaraburung.cendrawasih.audio.action.START"
                        : "com.prinolix.suaraburung.cendrawasih.AudioCache.action.START";
                app.bindService(new Intent(start, null, app, cls), new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        binder[0] = service;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
                // The connection callback runs on the main looper, so idle it before reading
                // binder[0].
                shadowOf(Looper.getMainLooper()).idle();
                // Relies on the binder being a ServiceBinder that holds its service in serviceRef.
                service = (Service) ((ServiceBinder<?>) binder[0]).serviceRef.get();
            } else {
                service = Robolectric.buildService(cls).create().get();
            }
            // Cached, so every later intent for the class reaches this same instance.
            services.put(cls, service);
        }
        return (S) service;
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each delivered intent gets the next start id, counting up from 1.
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            // An intent naming a class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
