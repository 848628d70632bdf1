/*
 * Runs BundleStore.load against a loopback BundleServer. Each test publishes a manifest and a
 * bundle, loads, then changes or breaks them and loads again to see which copy wins. A new
 * manifest version is downloaded and cached. A broken manifest or a failed download keeps the
 * cached copy. With nothing cached, the shipped bundle is used.
 */
package com.alneria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: BundleStore keeps the solver bundle current from the manifest, else falls back. */
@RunWith(RobolectricTestRunner.class)
public class BundleStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private String[] load(String versionUrl, String bundleUrl) throws Exception {
    // A one-element array lets the callback lambda store the script and version pair, since a
    // captured local cannot be reassigned.
    String[][] result = new String[1][];
    new BundleStore(context).load(versionUrl, bundleUrl, (script, version) -> result[0] = new String[] { script, version });
    AppHarness.waitFor(() -> result[0] != null);
    return result[0];
  }

  @Test
  public void newVersionIsDownloadedFromTheManifestsUrlAndCached() throws Exception {
    try (AppHarness.BundleServer server = new AppHarness.BundleServer()) {
      // The manifest's url is relative, so it resolves against the manifest's own folder to
      // /v/files/b2.js.
      server.files.put("/v/version.json", "{\"version\": \"2\", \"url\": \"files/b2.js\"}");
      server.files.put("/v/files/b2.js", "solve(2);");
      String versionUrl = server.url("/v/version.json");

      assertArrayEquals(new String[] { "solve(2);", "2" }, load(versionUrl, server.url("/fallback.js")));
      assertArrayEquals(new String[] { "solve(2);", "2" }, load(versionUrl, server.url("/fallback.js")));
      // One request over two loads shows the second load came from the cache; the fallback URL is
      // never requested.
      assertEquals(1, (int) server.hits.get("/v/files/b2.js"));
      assertEquals(null, server.hits.get("/fallback.js"));
    }
  }

  @Test
  public void brokenManifestOrFailedDownloadFallsBackToCacheElseShippedBundle() throws Exception {
    try (AppHarness.BundleServer server = new AppHarness.BundleServer()) {
      String versionUrl = server.url("/version.json");
      String bundleUrl = server.url("/bundle.js");
      server.files.put("/version.json", "not json");
      // With an unreadable manifest and nothing cached yet, the bundle shipped with the app comes
      // back under version shipped-1.
      String[] shipped = load(versionUrl, bundleUrl);
      assertEquals("shipped-1", shipped[1]);
      assertTrue(shipped[0].contains("window.__alneriaBundle"));

      server.files.put("/version.json", "{\"version\": \"3\"}");
      server.files.put("/bundle.js", "solve(3);");
      // A manifest without url makes the store download bundleUrl; this load caches version 3 for
      // the steps below.
      load(versionUrl, bundleUrl);
      server.files.put("/version.json", "{\"version\": ");
      assertArrayEquals(new String[] { "solve(3);", "3" }, load(versionUrl, bundleUrl));

      server.files.put("/version.json", "{\"version\": \"4\"}");
      // Removing the file makes the download answer 404, so version 4 is not taken and cached
      // version 3 stays.
      server.files.remove("/bundle.js");
      assertArrayEquals(new String[] { "solve(3);", "3" }, load(versionUrl, bundleUrl));
    }
  }

  @Test
  public void rolloutBelowTheDevicesBucketKeepsTheExistingCopy() throws Exception {
    // commit writes synchronously, so the store sees bucket 50 before it runs.
    context.getSharedPreferences("alneria", Context.MODE_PRIVATE).edit().putInt("bucket", 50).commit();
    try (AppHarness.BundleServer server = new AppHarness.BundleServer()) {
      String versionUrl = server.url("/version.json");
      String bundleUrl = server.url("/bundle.js");
      server.files.put("/version.json", "{\"version\": \"5\"}");
      server.files.put("/bundle.js", "solve(5);");
      load(versionUrl, bundleUrl);

      server.files.put("/version.json", "{\"version\": \"6\", \"rollout\": 50}");
      server.files.put("/bundle.js", "solve(6);");
      // At rollout 50, a device in bucket 50 is not included, so it keeps version 5.
      assertArrayEquals(new String[] { "solve(5);", "5" }, load(versionUrl, bundleUrl));
    }
  }
}
