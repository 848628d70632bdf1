/*
 * Boots MainActivity under Robolectric and drives it the way its web page would. start fakes a
 * WebView provider and runs the activity lifecycle. call posts a Capacitor plugin message through
 * the androidBridge interface and reads back the reply script. waitFor pumps the main looper so
 * posted and background work can finish. BundleServer is a loopback HTTP server whose files and
 * hits maps the tests fill and inspect; try-with-resources closes it.
 */
package com.alneria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its launcher does and talks to it as its web page does. */
final class AppHarness {
  private AppHarness() {}

  static MainActivity start() {
    // The host's WebView provider, whose version Capacitor checks before it loads the start page.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // exist when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls FutSolver.method(options) through Capacitor's androidBridge and returns the answer sent back to the page. */
  static JSONObject call(MainActivity app, String method, JSONObject options) throws Exception {
    ShadowWebView web = shadowOf(app.getBridge().getWebView());
    // A fresh nanoTime id lets the wait below match this call's reply rather than a reply left
    // over from an earlier call.
    String id = String.valueOf(System.nanoTime());
    postMessage(web.getJavascriptInterface("androidBridge"), new JSONObject().put("callbackId", id)
      .put("pluginId", "FutSolver").put("methodName", method).put("options", options).toString());
    waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
    String js = web.getLastEvaluatedJavascript();
    // The reply arrives as window.Capacitor.fromNative({...}); cutting off that prefix and the
    // final parenthesis leaves the JSON object.
    return new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
  }

  /** Calls a JavascriptInterface's postMessage, as the WebView does. */
  static void postMessage(Object jsInterface, String body) throws Exception {
    Method post = jsInterface.getClass().getMethod("postMessage", String.class);
    // setAccessible lets the call go through even when the interface's class is not public.
    post.setAccessible(true);
    post.invoke(jsInterface, body);
  }

  /** Runs the main looper until the condition holds, for five seconds at most. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of a 10 ms sleep give the five seconds; idle runs tasks posted to the main
    // looper, and the sleep gives other threads time.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** A bundle server on this machine: serves {@link #files} and counts the requests for each path. */
  static final class BundleServer implements AutoCloseable {
    final Map<String, String> files = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    BundleServer() throws IOException {
      server.createContext("/", exchange -> {
        String path = exchange.getRequestURI().getPath();
        // Every request is counted, including those answered with 404.
        hits.merge(path, 1, Integer::sum);
        byte[] body = files.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows; this holds for a missing path and
        // for an empty file alike.
        exchange.sendResponseHeaders(files.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
    }

    String url(String path) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }
}
