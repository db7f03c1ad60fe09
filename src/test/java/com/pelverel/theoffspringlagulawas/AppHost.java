/*
 * Stands in for the Android host around the app's services in Robolectric tests. Each instance
 * creates one AudioService and one AudioCacheService, and the constructor registers their binders
 * for the audio START and PLAY intents and the cache START intent, so a screen's bindService
 * reaches these same two objects. runStartedServices then drains the intents the app has started.
 * It routes each one to a shared service or to a fresh service built for that intent, and idles
 * the main looper in between so posted work and further starts also run. Tests call close last, so
 * neither the services nor the LocalBroadcastManager singleton carry into the next test.
 */
package com.pelverel.theoffspringlagulawas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part that Robolectric leaves out: AudioService and AudioCacheService are created
 * once and handed to the screens' bindService calls, the services the app starts are run as
 * Android would run them (an IntentService's work on the calling thread), and the media player
 * plays any source.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both services are built only as far as onCreate; binding, starting and destroying are done
     * by hand below, and both objects live until close.
     */
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    AppHost() {
        // The device's player: every track lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Three registrations that hand out only two binders: START and PLAY both reach
        // audioService.
        String audio = "com.pelverel.theoffspringlagulawas.audio.action.";
        bind(new Intent(audio + "START", null, app, AudioService.class), audioService);
        bind(new Intent(audio + "PLAY", null, app, AudioService.class), audioService);
        bind(new Intent("com.pelverel.theoffspringlagulawas.AudioCache.action.START", null, app, AudioCacheService.class),
                cacheService);
    }

    private void bind(Intent intent, Service service) {
        // onBind is called once, here, so every later bind of this intent receives the same
        // IBinder from the one shared service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Runs every started service, and what those start in turn, with the main looper idled
     * between. Robolectric lists bound intents among the started ones: AudioService's bind-only
     * START is skipped.
     */
    void runStartedServices() {
        // Idling first runs work already posted to the main thread, which may itself start
        // services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedService takes the intent off the queue, so the loop ends once nothing is
        // left; services started by run are picked up on a later pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
            // What the service just run posted (broadcasts, callbacks) is delivered before the
            // next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void run(Intent intent) {
        try {
            // Every started intent must name its component, and that class must load, or the
            // ClassNotFoundException ends in the IllegalStateException below.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // The action is checked before the class, so the START recorded for audioService's
            // binding is never delivered as a start command.
            if (intent.getAction() != null && intent.getAction().endsWith("audio.action.START")) {
                return;
            } else if (type == AudioService.class) {
                // The two shared services get their started intents on the same objects that were
                // bound, always with flags 0 and start id 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else if (intent.getAction() != null && intent.getAction().endsWith("action.CANCEL")) {
                ((Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get())
                        .onStartCommand(intent, 0, 1);
            } else {
                // Any other class is taken as an IntentService: a new instance is built for the
                // intent and onHandleIntent runs directly on this thread, so its work is finished
                // when run returns; a class that isn't an IntentService fails asSubclass with
                // ClassCastException.
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get();
                // getDeclaredMethod finds only a method the class itself declares, so
                // onHandleIntent must be overridden in exactly that class; setAccessible lets the
                // protected method be called from here.
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or method, or an exception thrown inside onHandleIntent (wrapped as
            // InvocationTargetException), fails the test with its cause kept.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper until the condition holds, as work on other threads (downloads,
     * AsyncTasks) ends; fails after five seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline: with a 10 ms sleep per round the condition gets roughly 500
        // checks before the assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Ends the process: the services are destroyed, and the receivers of screens left open go
     * with the LocalBroadcastManager that held them, which would otherwise outlive the test.
     */
    void close() {
        audioService.onDestroy();
        cacheService.onDestroy();
        try {
            // Clearing the static field makes the next getInstance build a new manager, so every
            // receiver registered with the old one is dropped.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
