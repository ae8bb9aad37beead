package common;

import android.webkit.WebView;

/** Stand-in for the host's type of an activity that shows the app's WebView. */
public interface WebViewHost {
    WebView getWebView();
}
