package v1;

import android.content.Context;

/** Stand-in for the host app's configuration: one per process, set by the host. */
public class AppConfig {
    private static AppConfig instance;

    public boolean iapEnabled;
    /** Handed to BillingBridge as useDirectBilling. */
    public boolean iapSettings;
    public String iapProductsUrl;

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) instance = new AppConfig();
        return instance;
    }
}
