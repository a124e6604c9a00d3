package com.mivorio.dev781143.app1042051;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers shared by the tests: a recorder of local broadcasts and an HTTP server on 127.0.0.1. */
final class TestSupport {
    private TestSupport() {
    }

    static android.app.Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Ten seconds of wall time; the condition is checked after each looper run, so one that
        // already holds returns after a single run.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The sleep gives worker threads time between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            final IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Lets intents that carry CATEGORY_DEFAULT match; intents with no category match
            // without it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent find(String action) {
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    return intent;
                }
            }
            return null;
        }

        /** Waits for a broadcast of the action and returns it. */
        Intent await(final String action) {
            waitFor(() -> find(action) != null);
            return find(action);
        }

        List<String> actions() {
            final List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                // Keeps the text after the last dot, so "x.broadcast.PLAYLIST_LOADED" gives
                // "PLAYLIST_LOADED"; an action with no dot is kept whole.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }
    }

    /**
     * Does Android's part for services that the code under test starts: each started intent is
     * delivered to its service, created once per class.
     */
    static final class Services {
        final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        final List<Intent> delivered = new ArrayList<>();

        @SuppressWarnings("unchecked")
        <T extends Service> T get(Class<T> service) {
            // Only for a class that was started or bound before.
            return (T) running.get(service.getName()).get();
        }

        <T extends Service> T start(Class<T> service, Intent intent) {
            ServiceController<? extends Service> controller = running.get(service.getName());
            if (controller == null) {
                // Created once per class; later intents go to the same instance.
                controller = Robolectric.buildService(service, intent).create();
                running.put(service.getName(), controller);
            }
            // startId counts every intent delivered so far across all classes: 0, 1, 2 and so on.
            controller.withIntent(intent).startCommand(0, delivered.size());
            delivered.add(intent);
            return get(service);
        }

        /** Creates the service and hands its binder to whoever binds it. */
        <T extends Service> T bind(Class<T> service) {
            running.put(service.getName(), Robolectric.buildService(service).create());
            // Every bindService call for this component gets the binder that onBind returned here,
            // for an empty intent.
            shadowOf(context()).setComponentNameAndServiceForBindService(new ComponentName(context(), service),
                    get(service).onBind(new Intent()));
            return get(service);
        }

        /** Destroys the services, which unhooks their receivers from the shared broadcast manager. */
        void destroy() {
            for (ServiceController<? extends Service> controller : running.values()) {
                controller.destroy();
            }
        }

        /** Delivers every intent started so far, and those that they start, to their services. */
        @SuppressWarnings("unchecked")
        void deliver() {
            Intent intent;
            // Services started by a delivered intent are picked up by this same loop until none
            // are left.
            while ((intent = shadowOf(context()).getNextStartedService()) != null) {
                try {
                    start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
                } catch (ClassNotFoundException e) {
                    // A component naming no class on the test classpath fails the test.
                    throw new AssertionError(e);
                }
            }
        }

        /** Delivers started services and runs the main looper until the condition holds. */
        void waitFor(java.util.function.BooleanSupplier condition) {
            TestSupport.waitFor(() -> {
                // Delivers before each check, so services started by the screen get their intents
                // while it waits.
                deliver();
                return condition.getAsBoolean();
            });
        }
    }

    /** Starts an HTTP server on 127.0.0.1 with one handler for every path. */
    static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 takes any free port; url() reads the port actually given.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Starts an HTTP server on 127.0.0.1 that answers every request with the body. */
    static HttpServer server(final String contentType, final byte[] body) throws IOException {
        return server(exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The Content-Length is the body's exact size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
