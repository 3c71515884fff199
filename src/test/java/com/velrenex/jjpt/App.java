/*
 * Drives the app under Robolectric with a paused main looper. start builds MainActivity and drains
 * queued tasks, and reflection reaches Cordova's web view for its plugins and last loaded URL.
 * Calls plays the JavaScript side by queuing each plugin result, and Server serves fixed bytes
 * over HTTP. Every wait loops over idle, so main-thread callbacks run while the test thread
 * blocks.
 */
package com.velrenex.jjpt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Test helpers: the app started as Android starts it, plugins called as Cordova's bridge calls them. */
public final class App {

    public static MainActivity start() {
        // setup runs the activity from create through resume and visible; idle then runs what
        // those posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CordovaWebView webView(MainActivity activity) {
        try {
            // appView is not public on CordovaActivity, so it is read reflectively; a lookup
            // failure becomes a test failure.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String loadedUrl(MainActivity activity) {
        // Idling first lets queued loadUrl work finish before the shadow's last URL is read.
        idle();
        return shadowOf((WebView) webView(activity).getView()).getLastLoadedUrl();
    }

    public static CordovaPlugin plugin(MainActivity activity, String service) {
        // The service name is the assertion message, so a failure names the missing plugin.
        CordovaPlugin plugin = webView(activity).getPluginManager().getPlugin(service);
        assertNotNull(service, plugin);
        return plugin;
    }

    /** Waits up to a few seconds for something true, idling the main looper meanwhile. */
    public static void await(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of idle plus a 50 ms sleep, about ten seconds. The check after the
        // loop catches a condition that turned true in the last round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out: " + what);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The JavaScript side of one exec call: every result the plugin sends to it, in order. */
    public static class Calls extends CallbackContext {
        /**
         * A blocking queue, so results can be added from any thread while the test thread polls.
         */
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Calls() {
            // The overridden sendPluginResult never uses the null web view, so results stay in
            // this queue.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // NO_RESULT is dropped, so next sees only real answers. getStatus gives the ordinal,
            // hence the comparison.
            if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                results.add(result);
            }
        }

        public static Calls exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
            Calls calls = new Calls();
            // The varargs become the JSON argument array, which is empty when there are none.
            plugin.execute(action, new JSONArray(args), calls);
            return calls;
        }

        /** The next result, "OK: text" or "ERROR: text". */
        public String next() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                idle();
                PluginResult result = results.poll(50, TimeUnit.MILLISECONDS);
                if (result != null) {
                    // Strings use getStrMessage to avoid the JSON quotes getMessage would add.
                    // Other types use their JSON text, so true gives "OK: true".
                    String text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? result.getStrMessage() : result.getMessage();
                    // The ordinal indexes back into Status to give the name, such as OK or ERROR.
                    return PluginResult.Status.values()[result.getStatus()] + ": " + text;
                }
            }
            throw new AssertionError("no result");
        }

        /** True when nothing more arrives within half a second. */
        public boolean quiet() throws InterruptedException {
            idle();
            // A single poll: a result arriving after 500 ms stays queued for the next call.
            return results.poll(500, TimeUnit.MILLISECONDS) == null;
        }
    }

    /** A plain HTTP server on 127.0.0.1 serving files from a map; 404 for the rest. */
    public static class Server implements AutoCloseable {
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        public volatile long delayMillis = 0;
        private final HttpServer server;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Counted before the delay and for unknown paths too, so 404s show up in hits.
                hits.merge(path, 1, Integer::sum);
                try {
                    // Holds each response, so a second request can arrive while the first is
                    // pending.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ignored) {
                }
                byte[] body = files.get(path);
                // A length of -1 sends no body, which is used for 404.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            });
            server.start();
        }

        public void put(String path, String text) {
            files.put(path, text.getBytes(StandardCharsets.UTF_8));
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
