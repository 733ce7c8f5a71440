/*
 * Wraps several server calls: event attribute registration, metric event batches, campaign trigger
 * lookup, widget records, and screenshot upload with its element data. Each call builds a JSON
 * body and posts it through ApiClient, and a failure while building the body is logged so that
 * nothing is sent. Only fetchCampaignTriggers and uploadScreenshot unwrap the response for a
 * ScreenshotUploadCallback. recordWidget and saveScreenshotData post with no callback.
 */
package so.plotline.insights.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import so.plotline.insights.CampaignState;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Modal.LoaderPopupWindow;
import so.plotline.insights.Models.Campaign;

/** The server calls of tracking, widgets and capture, as thin posts. */
public class ScreenshotApi {
    public static void registerEventAttributes(String eventName, List<String> attributes, JSONObject properties, ApiCallback cb) {
        try {
            // The attribute names are sent as a JSON array built from the list, in list order.
            JSONObject body = new JSONObject().put("eventName", eventName).put("attributes", new JSONArray(attributes));
            body.putOpt("properties", properties);
            ApiClient.post("/event-attributes", body, cb);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void sendMetricEvents(JSONArray events, ApiCallback cb) {
        try {
            ApiClient.post("/metric-events", new JSONObject().put("events", events), cb);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /** cb gets the whole response ({"data": ...}); a failure is only logged. */
    public static void fetchCampaignTriggers(List<Campaign> campaigns, String eventName, JSONObject properties, ScreenshotUploadCallback cb) {
        try {
            JSONArray list = new JSONArray();
            for (Campaign c : campaigns) {
                // campaignType is "STUDY", "FLOW" or "JOURNEY"
                list.put(new JSONObject().put("campaignId", c.campaignId).put("campaignType", c.campaignType));
            }
            JSONObject body = new JSONObject().put("eventName", eventName).put("campaigns", list);
            body.putOpt("properties", properties);
            // The first (highest priority) campaign's loader covers the screen while the server picks.
            final LoaderPopupWindow[] loader = new LoaderPopupWindow[1];
            // campaigns must not be empty. get(0) on an empty list throws
            // IndexOutOfBoundsException, which the JSONException catch below does not handle.
            if (campaigns.get(0).loaderSettings.shouldShowLoader) {
                // The show task is posted to the main looper before the request starts, and the
                // response is posted to the same looper later. Because the looper runs tasks in
                // order, the loader is already shown when either callback dismisses it.
                new Handler(Looper.getMainLooper()).post(() -> {
                    loader[0] = new LoaderPopupWindow(campaigns.get(0).loaderSettings);
                    loader[0].show();
                });
            }
            // elapsedRealtime is monotonic, so the measured round trip is not affected by changes
            // to the wall clock.
            final long sentAt = SystemClock.elapsedRealtime();
            ApiClient.post("/campaign-triggers", body, new ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (loader[0] != null) loader[0].dismiss();
                    JSONObject data = response.optJSONObject("data");
                    JSONObject study = data == null ? null : data.optJSONObject("studyData");
                    // The round trip is recorded only when the response's data carries studyData,
                    // and it is keyed by studyId. For example, sent at 10,000 ms and answered at
                    // 10,350 ms stores 350.
                    if (study != null) CampaignState.getInstance().apiTimes.put(study.optString("studyId"), SystemClock.elapsedRealtime() - sentAt);
                    // cb gets the whole response, even when "data" is missing.
                    cb.onResponse(response);
                }

                @Override
                public void onFailure() {
                    if (loader[0] != null) loader[0].dismiss();
                    // On failure cb is never called, so callers see only that no response arrived.
                    DebugHelper.log("Campaign trigger request failed");
                }
            });
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static void recordWidget(String widgetId) {
        try {
            ApiClient.post("/widget-record", new JSONObject().put("widgetId", widgetId), null);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /** Sends the PNG at imagePath; cb gets the response's data ({key}). */
    public static void uploadScreenshot(String page, String imagePath, ScreenshotUploadCallback cb) {
        try {
            // The whole file is read into memory and Base64-encoded without line breaks (NO_WRAP).
            // An unreadable or missing file is caught below, and nothing is sent.
            String image = Base64.encodeToString(Files.readAllBytes(new File(imagePath).toPath()), Base64.NO_WRAP);
            ApiClient.post("/screenshot", new JSONObject().put("page", page).put("image", image), new ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    // cb is called only when the response has a "data" object.
                    if (data != null) cb.onResponse(data);
                }

                @Override
                public void onFailure() {
                    DebugHelper.log("Screenshot upload failed");
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public static void saveScreenshotData(String key, String page, int height, int width, JSONArray elements, String orientation) {
        try {
            ApiClient.post("/screenshot-data", new JSONObject().put("key", key).put("page", page).put("height", height)
                    .put("width", width).put("elements", elements).put("orientation", orientation), null);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
