/*
 * Activity that the plug-in talks to: each script it is asked to run is printed, appended to
 * scripts and then evaluated in the WebView made in onCreate.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import common.WebViewHost;
import v1.JavascriptRunner;

/** The example host's activity: the app's WebView, and every JavaScript call sent to its page. */
public class HostActivity extends Activity implements JavascriptRunner, WebViewHost {
    /**
     * Grows in call order and is never trimmed in this class; tests search it from the end and
     * clear it between steps.
     */
    public final List<String> scripts = new ArrayList<>();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
    }

    @Override
    public void runJavascript(String js) {
        System.out.println("page <- " + js);
        scripts.add(js);
        webView.evaluateJavascript(js, null);
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
}
