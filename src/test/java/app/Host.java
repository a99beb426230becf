package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Does the Android system's part for tests and the launcher: starts the stand-in server, runs the
 * services that the app starts (one instance a class, as the system keeps them; JobService's jobs to
 * their end), hands their binders to clients that bind, and turns the main looper while background
 * threads work.
 */
public final class Host {

    /** The services that clients bind to; their binders are handed out from the start. */
    private static final Class<?>[] BOUND = {
            app.services.RadioChannelPlayerService.class, app.services.RadioChannelsUpdaterService.class,
            app.services.PodcastUpdaterService.class,
            pellarex.android.rssnews.services.RssNewsUpdaterService.class,
            pellarex.android.rssnews.services.RssFeedsDownloaderService.class };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so runStartedServices finds a service from the intent's component name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows with each start command, so JobService's stopSelf id can be matched to its latest
     * start.
     */
    private int startId;

    public Host() {
        try {
            // Each test is a new process: the fad7 settings, which last as long as the process, start empty.
            final java.lang.reflect.Field settings = bratania.android.fad7.Fad7.class.getDeclaredField("SETTINGS");
            settings.setAccessible(true);
            ((Map<?, ?>) settings.get(null)).clear();
            StandInServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Binders are registered up front from the same cached instances that runStartedServices
        // later starts. Binding and starting therefore reach one object.
        for (Class<?> cls : BOUND) {
            final Service service = service(cls.asSubclass(Service.class));
            final Intent intent = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent keeps one instance per class, so create() and onCreate run only on first
        // use.
        return (T) services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls).create()).get();
    }

    /** Runs the services started so far, as the system would. Returns true if there was one. */
    public boolean runStartedServices() {
        final ShadowApplication shadow = shadowOf(app);
        boolean any = false;
        // Drains every queued start, including starts that a service queues while this loop runs.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; any = true) {
            final String cls = intent.getComponent().getClassName();
            try {
                service(Class.forName(cls).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Each start gets the next startId, numbered as the system numbers them.
            final Service service = services.get(cls).withIntent(intent).startCommand(0, ++startId).get();
            // JobService works on a thread of its own and stops itself after each job: its job ends here, so that
            // none of it runs into a later test's start.
            if (service instanceof app.services.JobService)
                for (final long end = System.currentTimeMillis() + 10000;
                     shadowOf(service).getStopSelfId() != startId && System.currentTimeMillis() < end; )
                    Thread.yield();
        }
        return any;
    }

    /**
     * Stops the player as the system does when its service goes, and waits until the player's thread has ended, so
     * that nothing of it reports into a later test's start.
     */
    public void stopPlayer() {
        // Calls onDestroy on the cached instance directly, and the instance stays in the map.
        service(app.services.RadioChannelPlayerService.class).onDestroy();
        final String player = app.services.RadioChannelPlayerService.class.getName() + "$RadioChannelPlayer";
        // The player's thread is recognised by any stack frame whose class name starts with the
        // player's class name.
        runUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(player))), 10000);
    }

    /** Turns the main looper and runs started services until the condition holds or time is up. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        // The looper turns both before and after the services run, so anything they post is
        // handled before the condition is checked.
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The condition is checked at least once, even with a timeout of zero.
            if (System.currentTimeMillis() > end) return false;
            try {
                // Polls every 20 ms. An interrupt ends the wait with false.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
