/*
 * Runs IapPlugin in a Robolectric app the way a host app would. start serves the product-id JSON
 * from a loopback HTTP server, loads the catalog into BillingClient and points AppConfig at the
 * server. It then calls the plug-in's application-create, resume and focus hooks in that order.
 * runUntil pumps the main looper so posted answers reach the page, and run replays a request file
 * through the bridge, printing each page call and each opened page.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.billing.IapPlugin;
import v1.AppConfig;
import v1.MainApplication;

/**
 * The example host: serves the product-id list on a loopback port, hands the catalog to the
 * billing stand-in, starts IapPlugin in the host's order and hands it the page's requests.
 * Inputs: -Dproducts, -Dcatalog, -Drequests (files) and -Ddirect (direct billing, default true).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The product-id list that the loopback server answers with. */
    public static String productIds;
    /**
     * Created once, on the first start; later starts reuse it and only replace productIds, which
     * the handler reads on every request.
     */
    private static HttpServer server;

    /** Does the host's part up to the page's first request, and returns the page. */
    public static HostActivity start(IapPlugin plugin, String products, JSONArray catalog, boolean direct) throws Exception {
        productIds = products;
        if (server == null) {
            // Port 0 lets the OS pick a free port on the loopback interface; the chosen port is
            // read back below to build the products URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/products", exchange -> {
                byte[] body = productIds.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count; an empty list gives 0, which HttpServer
                // sends as an empty chunked body.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        BillingClient.setCatalog(catalog);
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(application);
        // These are set before any plug-in call, so the hooks below see them; the tests expect
        // direct true to give SKU details (libraryVersion 4) and false to give product details
        // (6).
        config.iapEnabled = true;
        config.iapSettings = direct;
        config.iapProductsUrl = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/products";

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin.onApplicationCreate(application);
        plugin.onActivityResume(activity, false);
        plugin.onWindowFocusChanged(activity, true);
        return activity;
    }

    /** Lets the main looper run until done, or for at most the given time. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // A do-while, so done is checked at least once even for 0 ms; idle runs tasks posted to
        // the main looper, the sleep lets background threads work, and false means the time ran
        // out.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private static String input(String property, String file) throws Exception {
        return Files.readString(Path.of(System.getProperty(property, "example/" + file)));
    }

    @Test
    public void run() throws Exception {
        IapPlugin plugin = new IapPlugin();
        HostActivity page = start(plugin, input("products", "products.json"),
                new JSONArray(input("catalog", "catalog.json")), Boolean.parseBoolean(System.getProperty("direct", "true")));
        runUntil(() -> page.scripts.stream().anyMatch(s -> s.contains("gonative_info_ready")), 5000);

        for (String line : input("requests", "requests.txt").split("\n")) {
            if (line.isBlank()) continue;
            // Each line is a URL, then optional JSON params after the first space; a line with no
            // JSON gets empty params.
            String[] request = line.trim().split(" ", 2);
            JSONObject params = new JSONObject(request.length > 1 ? request[1] : "{}");
            System.out.println("request: " + line.trim());
            plugin.shouldOverrideUrlLoading(page, Uri.parse(request[0]), params);
            String callback = params.optString("callback");
            int before = page.scripts.size();
            // Without a callback the condition stays false, so this just runs the looper for 300
            // ms; otherwise it waits up to 5 s for callback( among the scripts added since the
            // request.
            runUntil(() -> !callback.isEmpty() && page.scripts.subList(before, page.scripts.size()).stream()
                    .anyMatch(s -> s.contains(callback + "(")), callback.isEmpty() ? 300 : 5000);
            for (Intent opened; (opened = shadowOf(page).getNextStartedActivity()) != null; ) {
                System.out.println("opened page: " + opened.getData());
            }
        }
        plugin.onActivityPause(page);
        runUntil(() -> false, 300);
    }
}
