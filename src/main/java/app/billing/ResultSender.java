/*
 * Sends results back to the web page as JavaScript callbacks keyed by a message id. sendResult and
 * sendError wrap a JSON payload with JsUtils.createCallbackJs, and sendMessage runs it only when
 * the context is a JavascriptRunner; other contexts get nothing. An empty message id means the
 * caller wants no reply, so nothing is built.
 */
package app.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import v1.JavascriptRunner;
import v1.JsUtils;

public abstract class ResultSender {

    private static final String TAG = "t1.d0";

    /**
     * On a JSON error the trace is printed and the object is returned without that key.
     */
    public static JSONObject singleValueJson(String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Any context that is not a JavascriptRunner, such as the application, silently drops the
     * message.
     */
    public static void sendMessage(Context context, String json){
        if (context instanceof JavascriptRunner)
            ((JavascriptRunner) context).runJavascript(json);
    }
    public static void sendResult(Context context, String msgId, JSONObject result) {
        if (TextUtils.isEmpty(msgId))
            return;
        String json = JsUtils.createCallbackJs(msgId, result);
        sendMessage(context, json);
    }

    /**
     * The page receives {"success": false, "error": error}, the same shape of object a successful
     * result uses.
     */
    public static void sendError(Context context, String msgId, String error) {
        if (TextUtils.isEmpty(msgId))
            return;

        JSONObject json = singleValueJson("success", false);
        try {
            json.put("error", error);
        } catch (JSONException e) {
            Log.e(TAG, "sendErrorCallback: ", e);
        }
        String r = JsUtils.createCallbackJs(msgId, json);
        sendMessage(context, r);
    }
}
