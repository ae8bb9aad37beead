/*
 * Checks that with iapEnabled off, the plug-in's lifecycle hooks send nothing to the page, while
 * bridge URLs are still claimed and other URLs are not.
 */
package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleHost;
import example.HostActivity;
import v1.AppConfig;
import v1.MainApplication;

/** Its own class, so its own process: IapPlugin's session is static. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesDisabledTest {
    @Test
    public void j10NothingStartsButBridgeUrlsAreHandled() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // No ExampleHost.start here, so there is no products server and no catalog; only the flag
        // is turned off.
        AppConfig.getInstance(application).iapEnabled = false;
        HostActivity page = Robolectric.buildActivity(HostActivity.class).setup().get();
        IapPlugin plugin = new IapPlugin();
        plugin.onApplicationCreate(application);
        plugin.onActivityResume(page, false);
        plugin.onWindowFocusChanged(page, true);
        assertTrue(plugin.shouldOverrideUrlLoading(page, Uri.parse("app://iap/info"), new JSONObject("{\"callback\":\"cb\"}")));
        assertTrue(plugin.shouldOverrideUrlLoading(page, Uri.parse("app://purchase/pro"), new JSONObject("{\"callback\":\"cb\"}")));
        assertFalse(plugin.shouldOverrideUrlLoading(page, Uri.parse("https://example.com/"), null));
        plugin.onActivityPause(page);
        ExampleHost.runUntil(() -> false, 300);
        // The two requests with callback cb, and a 300 ms drain after pause, must leave scripts
        // empty.
        assertTrue(page.scripts.isEmpty());
    }
}
