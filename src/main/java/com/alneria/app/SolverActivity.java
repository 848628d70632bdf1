/*
 * Hosts the target page in a full-screen WebView and injects a prelude of solver settings followed
 * by the staged bundle script. This happens at document start where the WebView supports it, and
 * otherwise from onPageStarted. The prelude's message shim and the Bridge interface carry page
 * messages back, and menu or account messages close the activity after notifying FutSolverPlugin's
 * web view. The fields prelude, preludeAtStart and wantSettings are shared between onCreate and
 * the WebViewClient callbacks.
 */
package com.alneria.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

public class SolverActivity extends AppCompatActivity {
  private WebView webView;
  private String prelude = "";
  /**
   * True once the document-start scripts are registered; it stops onPageStarted from injecting a
   * second copy.
   */
  private boolean preludeAtStart = false;
  /**
   * One-shot flag: the first onPageFinished clears it, so the settings event fires once per
   * activity.
   */
  private boolean wantSettings;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    String url = getIntent().getStringExtra("url");
    String scriptPath = getIntent().getStringExtra("scriptPath");
    // plan is spliced into the prelude as a JavaScript expression, and becomes null when absent or
    // empty.
    final String plan = getIntent().getStringExtra("plan");
    // lang is reduced to letters before it goes inside quotes in the prelude; for example en-US
    // becomes enUS, and null or a value with no letters gives auto.
    final String lang = letters(getIntent().getStringExtra("lang"));
    // An empty freeUntil or syncToken becomes null in the page, since '' || null evaluates to
    // null.
    final String freeUntil = getIntent().getStringExtra("freeUntil");
    final String syncToken = getIntent().getStringExtra("syncToken");
    wantSettings = getIntent().getBooleanExtra("settings", false);

    String script = "";
    try {
      if (scriptPath != null && !scriptPath.isEmpty()) {
        // An unreadable or missing path leaves the script empty, so only the prelude is injected.
        script = new String(Files.readAllBytes(Paths.get(scriptPath)), StandardCharsets.UTF_8);
      }
    } catch (Exception ignored) {}

    // Sets solver state and installs an iOS-style native bridge shim that forwards
    // window.webkit.messageHandlers.alneria messages to AlneRiaAndroid.
    prelude = "window.__alneriaPlan = " + (plan != null && !plan.isEmpty() ? plan : "null") + ";"
      + "window.__alneriaLang = '" + lang + "';"
      + "window.__alneriaFreeUntil = '" + nz(freeUntil) + "' || null;"
      + "window.__alneriaSyncToken = '" + nz(syncToken) + "' || null;"
      + "window.webkit = window.webkit || {}; window.webkit.messageHandlers = window.webkit.messageHandlers || {};"
      + "window.webkit.messageHandlers.alneria = { postMessage: function (m) { AlneRiaAndroid.postMessage(String(m)); } };";

    webView = new WebView(this);
    webView.setBackgroundColor(Color.BLACK);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    WebView.setWebContentsDebuggingEnabled(true);

    // The name must match the one the prelude's shim calls.
    webView.addJavascriptInterface(new Bridge(), "AlneRiaAndroid");

    // Inject the prelude and bundle at document start on WebViews that support it.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      Set<String> rules = new HashSet<>();
      rules.add("https://www.ea.com");
      rules.add("https://*.ea.com");
      // The prelude is registered before the bundle, so the settings and shim exist when the
      // bundle runs; both apply only to the origins in rules.
      WebViewCompat.addDocumentStartJavaScript(webView, prelude, rules);
      if (!script.isEmpty()) {
        WebViewCompat.addDocumentStartJavaScript(webView, script, rules);
      }
      preludeAtStart = true;
    }

    final String lateScript = script;
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false; // keep every navigation inside the WebView
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Fallback for WebViews without DOCUMENT_START_SCRIPT, on the same origins as its rules.
        Uri page = url == null ? null : Uri.parse(url);
        // This mirrors the rules: https only, with the host ending in the same domain suffix.
        if (!preludeAtStart && page != null && "https".equals(page.getScheme())
            && page.getHost() != null && page.getHost().endsWith(".ea.com")) {
          view.evaluateJavascript(prelude, null);
          if (!lateScript.isEmpty()) view.evaluateJavascript(lateScript, null);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // When requested, ask the page once to open the settings dialog.
        if (wantSettings) {
          wantSettings = false;
          view.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('alneria:open-settings'))", null);
        }
      }
    });

    setContentView(webView);
    webView.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    // Back first walks the WebView history; only when there is no earlier page does it tell the
    // web layer to show the home tab and then close.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      if (FutSolverPlugin.instance != null) FutSolverPlugin.instance.notifyHome("home", true, false);
      super.onBackPressed();
    }
  }

  private final class Bridge {
    @JavascriptInterface
    public void postMessage(String body) {
      // JavascriptInterface calls arrive off the UI thread, so the handling is moved onto it; any
      // body other than menu or account is ignored.
      runOnUiThread(() -> {
        if ("menu".equals(body) || "account".equals(body)) {
          if (FutSolverPlugin.instance != null) {
            // account selects the account tab; menu selects home with the menu flag set.
            FutSolverPlugin.instance.notifyHome(
              "account".equals(body) ? "account" : "home", true, "menu".equals(body));
          }
          finish();
        }
      });
    }
  }

  private static String nz(String v) {
    return v == null ? "" : v;
  }

  private static String letters(String v) {
    if (v == null) return "auto";
    StringBuilder b = new StringBuilder();
    for (char ch : v.toCharArray()) if (Character.isLetter(ch)) b.append(ch);
    return b.length() == 0 ? "auto" : b.toString();
  }

  @Override
  protected void onDestroy() {
    if (webView != null) {
      webView.destroy();
    }
    super.onDestroy();
  }
}
