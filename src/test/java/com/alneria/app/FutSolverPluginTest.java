/*
 * Calls FutSolver's open and prefetch through the bridge as the page would, and checks the replies
 * and side effects. open must download the bundle named by the manifest, write it to a file, and
 * start SolverActivity with the page's options as intent extras, some of them stripped of
 * characters. Without url, open fails and starts nothing. prefetch reports the manifest version,
 * or disabled when the manifest says so.
 */
package com.alneria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 3: the page opens the solver and prefetches the bundle through FutSolver. */
@RunWith(RobolectricTestRunner.class)
public class FutSolverPluginTest {
  @Test
  public void openStagesTheBundleAndStartsTheSolverWithItsExtras() throws Exception {
    try (AppHarness.BundleServer server = new AppHarness.BundleServer()) {
      server.files.put("/version.json", "{\"version\": \"7\"}");
      server.files.put("/bundle.js", "solve(7);");
      MainActivity app = AppHarness.start();

      // freeUntil and syncToken carry a quote, semicolons and a space to show what survives into
      // the extras.
      JSONObject answer = AppHarness.call(app, "open", new JSONObject()
        .put("url", "https://www.ea.com/fut").put("versionUrl", server.url("/version.json"))
        .put("bundleUrl", server.url("/bundle.js")).put("plan", "{\"tier\":\"pro\"}").put("lang", "de")
        .put("freeUntil", "2027-01-31';x").put("syncToken", "ab c;d_1").put("settings", true));

      assertTrue(answer.getBoolean("success"));
      // The reply's bundle field is the manifest version that was loaded.
      assertEquals("7", answer.getJSONObject("data").getString("bundle"));
      Intent intent = shadowOf(app).getNextStartedActivity();
      assertEquals(SolverActivity.class.getName(), intent.getComponent().getClassName());
      assertEquals("https://www.ea.com/fut", intent.getStringExtra("url"));
      assertEquals("{\"tier\":\"pro\"}", intent.getStringExtra("plan"));
      assertEquals("de", intent.getStringExtra("lang"));
      // The quote and the semicolon are removed from freeUntil; from syncToken the space and the
      // semicolon are removed, while the underscore stays.
      assertEquals("2027-01-31x", intent.getStringExtra("freeUntil"));
      assertEquals("abcd_1", intent.getStringExtra("syncToken"));
      assertTrue(intent.getBooleanExtra("settings", false));
      // scriptPath names a file on disk holding the downloaded bundle text.
      assertEquals("solve(7);", new String(
        Files.readAllBytes(Paths.get(intent.getStringExtra("scriptPath"))), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void openWithoutUrlIsRejected() throws Exception {
    MainActivity app = AppHarness.start();

    JSONObject answer = AppHarness.call(app, "open", new JSONObject());

    assertFalse(answer.getBoolean("success"));
    assertEquals("url is required", answer.getJSONObject("error").getString("message"));
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void prefetchReportsTheVersionOrThatTheSolverIsDisabled() throws Exception {
    try (AppHarness.BundleServer server = new AppHarness.BundleServer()) {
      server.files.put("/version.json", "{\"version\": \"8\"}");
      server.files.put("/bundle.js", "solve(8);");
      MainActivity app = AppHarness.start();
      JSONObject urls = new JSONObject()
        .put("versionUrl", server.url("/version.json")).put("bundleUrl", server.url("/bundle.js"));

      JSONObject data = AppHarness.call(app, "prefetch", urls).getJSONObject("data");
      assertEquals("8", data.getString("bundle"));
      assertFalse(data.getBoolean("disabled"));

      // The URLs are the same, but the manifest now sets disabled, so bundle becomes the word
      // disabled instead of a version.
      server.files.put("/version.json", "{\"version\": \"9\", \"disabled\": true}");
      data = AppHarness.call(app, "prefetch", urls).getJSONObject("data");
      assertEquals("disabled", data.getString("bundle"));
      assertTrue(data.getBoolean("disabled"));
    }
  }
}
