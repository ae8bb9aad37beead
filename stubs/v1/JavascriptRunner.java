package v1;

/** Stand-in for the host's type of a context that runs JavaScript in its page. */
public interface JavascriptRunner {
    void runJavascript(String js);
}
