package common;

import android.content.Context;
import android.net.Uri;

/** Stand-in for the host's check of the pages that it trusts: here, http and https pages. */
public class UrlChecker {
    public static boolean isAllowed(String url, Context context) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
