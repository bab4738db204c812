package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for tests: binds the app's bound services to real instances, and hands
 * every started service intent to its service, as the system would.
 */
final class AppHost {

    static final String PREFIX = "com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * Creates the host; every media file plays for the given time.
     */
    AppHost(final int mediaMillis) {
        // Static state outlives a test in Robolectric's sandbox: a new test starts a new process.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio531044_PlaylistManager.setPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaMillis, 0));
        // AudioService is the default binding: the activity binds it with more than one action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Returns the one instance of a service, creating it on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (null == service) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Starts the launcher activity and delivers what it starts. */
    Audio531044 launch() {
        ActivityController<Audio531044> controller = Robolectric.buildActivity(Audio531044.class).setup();
        runServices();
        return controller.get();
    }

    /** Delivers every started intent to its service until none is left, running the main looper between. */
    void runServices() {
        idle();
        Intent intent;
        while (null != (intent = shadowOf(app).getNextStartedService())) {
            // Robolectric lists bound intents too; binding starts no command.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))
                    || intent.filterEquals(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class))) {
                continue;
            }
            Service service;
            try {
                service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            idle();
        }
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
