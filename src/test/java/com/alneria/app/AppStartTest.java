/*
 * Checks that a normal launch builds the Capacitor bridge with FutSolver registered, loads the app
 * URL into its WebView, and ships a start page that calls the plugin.
 */
package com.alneria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app starts, with FutSolver registered, and loads its start page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void startsBridgeWithFutSolverAndLoadsStartPage() throws Exception {
    MainActivity app = AppHarness.start();
    Bridge bridge = app.getBridge();

    // The plugin object the bridge holds must be the same object that FutSolverPlugin.instance
    // points to.
    assertSame(bridge.getPlugin("FutSolver").getInstance(), FutSolverPlugin.instance);
    assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    try (InputStream page = app.getAssets().open("public/index.html")) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Capacitor.Plugins.FutSolver"));
    }
  }
}
