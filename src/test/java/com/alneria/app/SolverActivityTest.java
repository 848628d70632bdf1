/*
 * Runs SolverActivity as FutSolver opens it and checks how it handles its WebView and how it
 * returns to the main app. open calls FutSolver through the main bridge and builds SolverActivity
 * from the intent that call started. mainPageEvent waits for the navigate event the solver sends
 * back to the main WebView.
 */
package com.alneria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5 and 6: a solver session opened by FutSolver, and the way back to the app. */
@RunWith(RobolectricTestRunner.class)
public class SolverActivityTest {
  private final MainActivity app = AppHarness.start();
  private SolverActivity solver;
  private WebView web;

  /** Opens the solver as the page does, with the shipped bundle, and starts the activity that FutSolver asked for. */
  private void open(JSONObject options) throws Exception {
    assertTrue(AppHarness.call(app, "open", options.put("url", "https://www.ea.com/fut")).getBoolean("success"));
    solver = Robolectric.buildActivity(SolverActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    web = (WebView) ((ViewGroup) solver.findViewById(android.R.id.content)).getChildAt(0);
  }

  private String mainPageEvent() throws Exception {
    WebView main = app.getBridge().getWebView();
    AppHarness.waitFor(() -> String.valueOf(shadowOf(main).getLastEvaluatedJavascript()).contains("alneriaNavigate"));
    return shadowOf(main).getLastEvaluatedJavascript();
  }

  @Test
  public void sessionInjectsPreludeAndScriptWhenAnEaPageStartsAndAsksForSettingsOnce() throws Exception {
    open(new JSONObject().put("plan", "{\"tier\":\"pro\"}").put("lang", "de-DE")
      .put("freeUntil", "2027-01-31").put("syncToken", "tok").put("settings", true));
    assertEquals("https://www.ea.com/fut", shadowOf(web).getLastLoadedUrl());
    assertNotNull(shadowOf(web).getJavascriptInterface("AlneRiaAndroid"));

    List<String> evaluated = new ArrayList<>();
    // This WebView records each script it is asked to evaluate instead of running it, so the
    // injected text can be inspected.
    WebView page = new WebView(solver) {
      @Override
      public void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
      }
    };
    WebViewClient client = shadowOf(web).getWebViewClient();
    // Neither another host nor a host that only ends in the same name or holds the target in its
    // query triggers injection.
    client.onPageStarted(page, "https://accounts.example.org/", null);
    client.onPageStarted(page, "https://idea.com/login?next=https://www.ea.com/fut", null);
    assertEquals(0, evaluated.size());
    client.onPageStarted(page, "https://www.ea.com/fut", null);
    // On the target URL exactly two scripts run: the prelude first, then the bundle.
    assertEquals(2, evaluated.size());
    String prelude = evaluated.get(0);
    // lang de-DE arrives as deDE, and the '' || null form turns an empty freeUntil or syncToken
    // into null.
    assertTrue(prelude.contains("window.__alneriaPlan = {\"tier\":\"pro\"};window.__alneriaLang = 'deDE';"
      + "window.__alneriaFreeUntil = '2027-01-31' || null;window.__alneriaSyncToken = 'tok' || null;"));
    // The shim gives the page window.webkit.messageHandlers.alneria.postMessage and forwards each
    // message as a string to AlneRiaAndroid.
    assertTrue(prelude.contains("window.webkit.messageHandlers.alneria = { postMessage: function (m) { AlneRiaAndroid.postMessage(String(m)); } };"));
    assertTrue(evaluated.get(1).contains("window.__alneriaBundle"));

    client.onPageFinished(page, "https://www.ea.com/fut");
    client.onPageFinished(page, "https://www.ea.com/fut/2");
    // Two finished loads yield a single settings event.
    assertEquals(1, Collections.frequency(evaluated, "window.dispatchEvent(new CustomEvent('alneria:open-settings'))"));
  }

  @Test
  public void accountAndMenuMessagesReturnToTheAppAndCloseTheSolverOthersAreIgnored() throws Exception {
    open(new JSONObject());
    AppHarness.postMessage(shadowOf(web).getJavascriptInterface("AlneRiaAndroid"), "solved");
    // idle runs whatever the message posted, so the solver would already be finishing if solved
    // were acted on.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(solver.isFinishing());
    AppHarness.postMessage(shadowOf(web).getJavascriptInterface("AlneRiaAndroid"), "account");
    // account maps to tab account with menu false, and menu below maps to tab home with menu true;
    // both finish the solver.
    assertTrue(mainPageEvent().contains("{ detail: { tab: \"account\", eaAlive: true, menu: false } }"));
    assertTrue(solver.isFinishing());

    open(new JSONObject());
    AppHarness.postMessage(shadowOf(web).getJavascriptInterface("AlneRiaAndroid"), "menu");
    assertTrue(mainPageEvent().contains("{ detail: { tab: \"home\", eaAlive: true, menu: true } }"));
    assertTrue(solver.isFinishing());
  }

  @Test
  public void backGoesBackInTheWebViewThenReturnsToTheApp() throws Exception {
    open(new JSONObject());
    shadowOf(web).pushEntryToHistory("https://www.ea.com/fut");
    shadowOf(web).pushEntryToHistory("https://www.ea.com/fut/squad");

    solver.onBackPressed();
    // With history to go back to, back calls goBack on the WebView and the activity stays open.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(solver.isFinishing());

    solver.onBackPressed();
    // Once the WebView cannot go back, back sends tab home with menu false and finishes the
    // solver.
    assertTrue(mainPageEvent().contains("{ detail: { tab: \"home\", eaAlive: true, menu: false } }"));
    assertTrue(solver.isFinishing());
  }
}
