/*
 * Exposes two calls to the web layer: open resolves the bundle through BundleStore, stages it in a
 * file and launches SolverActivity with the URL and cleaned-up options as intent extras, resolving
 * with the bundle version, while prefetch only refreshes the cache. The static instance, set when
 * Capacitor loads the plugin, lets SolverActivity send navigation events back to the web view.
 */
package com.alneria.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FutSolver")
public class FutSolverPlugin extends Plugin {
  static FutSolverPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  /** Open the given URL in SolverActivity with the solver bundle injected. */
  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    if (url == null) {
      call.reject("url is required");
      return;
    }
    String versionUrl = call.getString("versionUrl");
    String bundleUrl = call.getString("bundleUrl");
    final String plan = call.getString("plan", "null");
    final String lang = call.getString("lang", "auto");
    // freeUntil keeps letters, digits, '-' and '_'; syncToken keeps the same set with no extras,
    // so for example "ab:c d" becomes "abcd".
    final String freeUntil = safe(call.getString("freeUntil", ""), "0123456789-");
    final String syncToken = safe(call.getString("syncToken", ""), null);
    // getBoolean may yield null, which TRUE.equals turns into false.
    final boolean settings = Boolean.TRUE.equals(call.getBoolean("settings", false));

    final BundleStore store = new BundleStore(getContext());
    store.load(versionUrl, bundleUrl, (script, version) -> {
      // Only a null script rejects; a disabled bundle arrives as an empty script and still opens
      // the page, with nothing injected.
      if (script == null) {
        call.reject("no bundle available");
        return;
      }
      Intent intent = new Intent(getContext(), SolverActivity.class);
      intent.putExtra("url", url);
      // Stage the script in a file; the activity reads it back from this path.
      intent.putExtra("scriptPath", store.stagedScriptPath(script));
      intent.putExtra("version", version);
      intent.putExtra("plan", plan);
      intent.putExtra("lang", lang);
      intent.putExtra("freeUntil", freeUntil);
      intent.putExtra("syncToken", syncToken);
      intent.putExtra("settings", settings);
      getActivity().startActivity(intent);
      JSObject ret = new JSObject();
      ret.put("bundle", version);
      call.resolve(ret);
    });
  }

  /** Refresh the bundle cache in the background and report the resulting version. */
  @PluginMethod
  public void prefetch(PluginCall call) {
    BundleStore store = new BundleStore(getContext());
    store.load(call.getString("versionUrl"), call.getString("bundleUrl"), (script, version) -> {
      JSObject ret = new JSObject();
      // No script means nothing usable, reported as an empty bundle; a disabled manifest is
      // reported through the disabled flag instead.
      ret.put("bundle", script == null ? "" : version);
      ret.put("disabled", "disabled".equals(version));
      call.resolve(ret);
    });
  }

  /** Fires a alneriaNavigate window event in the Capacitor web view. */
  void notifyHome(String tab, boolean eaAlive, boolean menu) {
    // Dispatched through the main looper; nothing fires when the bridge is no longer available.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (getBridge() == null) return;
      getBridge().triggerWindowJSEvent(
        "alneriaNavigate",
        "{ detail: { tab: \"" + tab + "\", eaAlive: " + eaAlive + ", menu: " + menu + " } }"
      );
    });
  }

  private static String safe(String v, String extra) {
    if (v == null) return "";
    StringBuilder b = new StringBuilder();
    for (char ch : v.toCharArray()) {
      if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || (extra != null && extra.indexOf(ch) >= 0)) {
        b.append(ch);
      }
    }
    return b.toString();
  }
}
