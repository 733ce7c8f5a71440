package so.plotline.insights.Network;

import org.json.JSONObject;

/** Result of an ApiClient call, on the main thread. */
public interface ApiCallback {
    /**
     * Called only with the parsed body of a 2xx answer; any other status, exception or non-JSON
     * body goes to onFailure.
     */
    void onResponse(JSONObject response);

    void onFailure();
}
