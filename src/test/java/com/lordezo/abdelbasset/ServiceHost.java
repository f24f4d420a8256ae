/*
 * Acts as a JUnit rule that stands in for the Android host around AudioCacheService under
 * Robolectric. before registers a local receiver for the service's broadcast actions and starts
 * the service. Tests then hand it intents with send, drive started services and the main looper
 * with runUntil, and read what was recorded with received. The broadcasts list, the controller and
 * the startId counter are shared by all of these calls. The HTTP server is created on first use
 * and lives until after stops it along with the service.
 */
package com.lordezo.abdelbasset;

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

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays, as a rule of each test: it starts AudioCacheService, runs
 * each service that was started, delivers local broadcasts and records the service's
 * AudioCache.broadcast.* ones. It serves downloads on 127.0.0.1 when a test asks for a URL.
 */
final class ServiceHost extends ExternalResource {

    Application application;
    /**
     * Grows each time receiver is called; received filters it but nothing clears it during a test.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService service;
    private ServiceController<AudioCacheService> controller;
    private HttpServer server;
    /**
     * Counts start commands across the service and any other started services, so each
     * startCommand gets a new, increasing start id; the first START gets 1.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Starts the service with a START intent, as the app does. */
    @Override
    protected void before() {
        application = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter's actions are these suffixes after the shared prefix. Adding the DEFAULT
        // category lets broadcasts that carry it still match, while an intent with any other
        // category would not.
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"})
            filter.addAction("com.lordezo.abdelbasset.AudioCache.broadcast." + event);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
        Intent intent = new Intent("com.lordezo.abdelbasset.AudioCache.action.START", null, application, AudioCacheService.class);
        // Runs create and then onStartCommand, as the system does for a started service; this
        // START intent takes start id 1.
        controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        service = controller.get();
    }

    /** Hands an intent of the app to the running service. */
    void send(Intent intent) {
        // Reuses the same controller, so the intent reaches the one instance held in service, with
        // the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs started services and idles the main looper until done holds, 30 seconds at most. */
    void runUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // Drains every intent that the code under test passed to startService, since
            // Robolectric only records them. Intents for AudioCacheService go to the running
            // instance; any other service class gets a fresh instance of its own.
            for (Intent next; (next = shadowOf(application).getNextStartedService()) != null; ) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (cls == AudioCacheService.class) send(next);
                else Robolectric.buildService(cls, next).create().startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Returns only when the condition holds and no start is still queued, because idling
            // may have started another service. Otherwise it loops, failing once 30 seconds have
            // passed.
            if (done.getAsBoolean() && shadowOf(application).peekNextStartedService() == null) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives other threads, such as the HTTP server's, time to progress between polls.
            Thread.sleep(10);
        }
    }

    /** The recorded broadcasts of that event (DOWNLOADED, ERROR, ...) for that URL or file, or any. */
    List<Intent> received(String event, String file) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Uses FROM_URI when present and falls back to FILENAME, so cache events can be looked
            // up by cache name, e.g. received("LOADED", "updater-a").
            String key = intent.hasExtra("com.lordezo.abdelbasset.extra.FROM_URI")
                    ? intent.getStringExtra("com.lordezo.abdelbasset.extra.FROM_URI")
                    : intent.getStringExtra("com.lordezo.abdelbasset.extra.FILENAME");
            // The leading dot stops an event from matching the tail of a longer one: ".LOADED"
            // does not match an action ending in DOWNLOADED.
            if (intent.getAction().endsWith("." + event) && (file == null || file.equals(key))) found.add(intent);
        }
        return found;
    }

    /** An intent of the app for the service: an action of AudioCache.action with FROM_URI. */
    Intent action(String action, String url) {
        Intent intent = new Intent("com.lordezo.abdelbasset.AudioCache.action." + action, null, application, AudioCacheService.class);
        return intent.putExtra("com.lordezo.abdelbasset.extra.FROM_URI", url);
    }

    /** A URL of the server on 127.0.0.1: a path with "missing" answers 404, *.html is text/html. */
    String url(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back below; later calls
            // reuse this server.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                byte[] body = body(requested);
                exchange.getResponseHeaders().set("Content-Type", requested.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is always body's length, so a 404 also carries a body.
                exchange.sendResponseHeaders(requested.contains("missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the server answers for that path. */
    static byte[] body(String path) {
        // Each path gets distinct bytes, e.g. "/a.mp3" gives "audio of /a.mp3", so a cached file
        // can be compared with what was served.
        return ("audio of " + path).getBytes(StandardCharsets.UTF_8);
    }

    /** Stops the service and this host's receiver, so that nothing reaches the next test. */
    @Override
    protected void after() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        // The receiver is unregistered first, so broadcasts sent while the service is destroyed
        // are not recorded.
        controller.destroy();
        if (server != null) server.stop(0);
    }
}
