package so.plotline.insights.Helpers;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

public class DebugHelper {
    public static final String TAG = "Plotline";

    public static void log(String message) {
        // String.valueOf turns a null message into "null" rather than throwing.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * Logs the code and, once an endpoint is set, sends it with its params to the server. A null
     * params map is sent as an empty object.
     */
    public static void sendDebugEvent(DebugCode code, Map<String, String> params) {
        // This is logged locally even when nothing is sent.
        log("Debug event " + code + " " + params);
        try {
            // Without an endpoint there is nowhere to post, so the local log is all that remains.
            if (Plotline.getInstance().getEndpoint() == null) return;
            JSONObject body = new JSONObject();
            body.put("code", code.name());
            body.put("params", params != null ? new JSONObject(params) : new JSONObject());
            // No callback is passed, so the result of the post is not checked.
            ApiClient.post("/debug-event", body, null);
        } catch (Exception e) {
            logException(e);
        }
    }
}
