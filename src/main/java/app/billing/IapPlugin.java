/*
 * Routes host activity and application events, plus intercepted page URLs, to one static
 * BillingBridge that is created only while the app config has in-app purchases enabled. The bridge
 * is created when the application starts, or lazily on the first window focus or purchase URL if
 * it does not exist yet. Pausing refreshes purchases, resuming hands over the current activity,
 * and gaining focus announces readiness and queries purchases.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import v1.AppConfig;
import v1.BridgeModule;
import v1.MainApplication;

public class IapPlugin extends BridgeModule {
    /**
     * Static, so the bridge lives as long as the process and is shared by every instance of this
     * module.
     */
    private static BillingBridge session;

    /**
     * Leaves the session untouched when purchases are disabled, so callers check it for null again
     * afterwards.
     */
    private void initSession(Context context) {
        AppConfig config = AppConfig.getInstance(context);
        if(config.iapEnabled) {
            session = new BillingBridge(context, config.iapSettings);
            session.setProductsUrl(config.iapProductsUrl);
        }
    }

    private void refreshSessionPurchases() {
        if (session != null) {
            session.refreshPurchases();
        }
    }

    public void onActivityPause(Activity activity) {
        refreshSessionPurchases();
    }

    /**
     * Rebinds the bridge to the activity being resumed, so later billing flows use the visible
     * activity.
     */
    public void onActivityResume(Activity activity, boolean isResume) {
        AppConfig config = AppConfig.getInstance(activity);
        if(!config.iapEnabled)
            return;
        session.setActivity(activity);
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        AppConfig config = AppConfig.getInstance(activity);
        // Focus is the point where the page is told billing is ready and owned purchases are
        // queried again.
        if (hasFocus && config.iapEnabled) {
            if (session == null)
                initSession(activity);

            if(session == null)
                return;

            session.sendIapInfoReady(activity);
            session.queryPurchases();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onApplicationCreate(MainApplication application) { initSession(application); }

    /**
     * Any URL whose host is "purchase" or "iap" is consumed and returns true, even when no session
     * can be created, so the page never loads it as navigation.
     */
    public boolean shouldOverrideUrlLoading(Activity activity, Uri uri, JSONObject prefs) {
        if ("purchase".equals(uri.getHost()) || "iap".equals(uri.getHost())) {
            if (session == null)
                initSession(activity);

            if(session == null)
                return true;

            session.handleUrl(uri, activity, prefs);
            return true;
        }
        return false;
    }
}
