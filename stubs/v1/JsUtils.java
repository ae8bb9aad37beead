package v1;

import org.json.JSONObject;

/** Stand-in for the host's JavaScript helpers. */
public class JsUtils {
    /** The JavaScript that calls the page's function of that name, when it has one, with the JSON. */
    public static String createCallbackJs(String name, JSONObject json) {
        return "if (typeof " + name + " === 'function') { " + name + "(" + json + "); }";
    }
}
