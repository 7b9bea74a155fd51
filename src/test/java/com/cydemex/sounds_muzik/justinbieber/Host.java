/*
 * Supplies the Robolectric tests with what the Android host would otherwise do. It records local
 * broadcasts of chosen actions into a list, creates services and destroys them after each test,
 * starts the services the app asked for, and serves fixed responses over HTTP on the loopback
 * address. Tests call record, newService and serve while being built, then wait with awaitAction,
 * which idles the main looper so that queued broadcasts get delivered. Afterwards they call
 * destroyServices and stop the server.
 */
package com.cydemex.sounds_muzik.justinbieber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Does the host's part for the tests: starts services, delivers broadcasts, serves files. */
final class Host {

    /**
     * The tests build their action and extra names by appending to these prefixes, so they must
     * match the names the app uses.
     */
    static final String PREFIX = "com.exampledev.sounds_muzik.justinbieber.";
    static final String CACHE = PREFIX + "AudioCache.";
    static final String EXTRA = PREFIX + "extra.";

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Records the local broadcasts of these actions
    static List<Intent> record(String... actions) {
        // A copy-on-write list lets tests stream over it or clear it without a
        // ConcurrentModificationException while the receiver adds intents.
        List<Intent> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent filter matches only when it holds every category of the intent, so adding
        // DEFAULT also lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    // Services of the current test, destroyed after it, so that no earlier test's service takes
    // the broadcasts of the next one
    private static final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    static AudioCacheService newService() {
        // The service is only created, not started: tests call onStartCommand on the returned
        // instance themselves, and the controller is kept so that destroyServices can destroy it.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service.get();
    }

    static void destroyServices() {
        services.forEach(ServiceController::destroy);
        services.clear();
    }

    // Starts the next service that the app asked for, as the host would
    static <T extends Service> T startNext(Class<T> cls) {
        // Takes the oldest start request Robolectric recorded for the application, and the
        // assertions fail the test if there is none or if it names another class.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The service is built with the app's own intent and run once with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    // Runs the main looper until the condition holds
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from now; past it the assertion below fails the test instead
        // of letting it loop forever.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers anything queued on the main looper, such as local broadcasts,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives work on other threads time to progress between checks.
            Thread.sleep(10);
        }
    }

    // The first recorded broadcast of this action, once one arrives
    static Intent awaitAction(List<Intent> got, String action) throws InterruptedException {
        await(() -> got.stream().anyMatch(i -> action.equals(i.getAction())));
        // If several intents of the action were recorded, the earliest one is returned.
        return got.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    // Serves AUDIO as audio/mpeg at /song.mp3 and a page as text/html at /page on 127.0.0.1
    static final byte[] AUDIO = "ID3 not really audio".getBytes();

    static HttpServer serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Passing the body length sends a Content-Length header, and 4 matches the four bytes
            // of "<p/>".
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

}
