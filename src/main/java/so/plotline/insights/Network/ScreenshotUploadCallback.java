/*
 * Receives a server response object from a ScreenshotApi call.
 */
package so.plotline.insights.Network;

import org.json.JSONObject;

public interface ScreenshotUploadCallback {
    void onResponse(JSONObject result);
}
