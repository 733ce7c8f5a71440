/*
 * Parses a push payload into notification fields: text, channel, images, deep link, priorities,
 * expanded and collapsed layouts, custom data and flags. Every field first gets a default, then
 * one try block overwrites them from the payload, so the first JSONException stops parsing and all
 * later fields keep their defaults. Layouts arrive either as compressed strings, which are
 * decompressed through CompressionUtils, or as plain JSON text.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.CompressionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class PlotlineNotification {
    public boolean isPlotline;
    public String notificationId;
    public String campaignId;
    public String title;
    public String message;
    public String subtitle;
    public String summary;
    public String channelId;
    public String channelName;
    public String channelDescription;
    public String image;
    public String iconImage;
    public String smallIconBackgroundColour;
    public String deepLink;
    public String androidNotificationPriority;
    public String iOSNotificationPriority;

    public Layout layout;
    public Layout collapsedLayout;

    public Double iOSRelevanceScore;

    public long timeoutAfter;

    public JSONObject customData;

    public boolean disableAfterLogout;
    public boolean isSticky;

    public String plotlineNotificationType;

    public PlotlineNotification(JSONObject payload) {
        // Default values
        isPlotline = false;
        notificationId = "";
        campaignId = "";
        title = "";
        message = "";
        subtitle = "";
        summary = "";
        channelId = "";
        channelName = "";
        channelDescription = "";
        image = "";
        iconImage = "";
        smallIconBackgroundColour = "";
        deepLink = "";
        androidNotificationPriority = "";
        iOSNotificationPriority = "";

        layout = new Layout();
        collapsedLayout = new Layout();

        iOSRelevanceScore = 1.0;
        timeoutAfter = -1;

        customData = new JSONObject();

        disableAfterLogout = false;
        isSticky = false;

        plotlineNotificationType = "notification";

        try {
            JSONObject lytObj;
            String lytObjStr;

            // get throws when isPlotline is absent, which skips every field below. A value that is
            // neither a Boolean nor a String, such as a number, leaves isPlotline false.
            if (payload.get("isPlotline") instanceof Boolean) {
                isPlotline = payload.optBoolean("isPlotline");
            } else if (payload.get("isPlotline") instanceof String) {
                isPlotline = Boolean.parseBoolean(payload.optString("isPlotline"));
            }

            notificationId = payload.optString("notificationId");
            campaignId = payload.optString("campaignId");
            title = payload.optString("title");
            message = payload.optString("message");
            subtitle = payload.optString("subtitle");
            summary = payload.optString("summary");

            channelId = payload.optString("channelId");
            channelName = payload.optString("channelName");
            channelDescription = payload.optString("channelDescription");
            image = payload.optString("image");
            iconImage = payload.optString("iconImage");
            smallIconBackgroundColour = payload.optString("smallIconBackgroundColour");
            deepLink = payload.optString("deepLink");
            androidNotificationPriority = payload.optString("androidNotificationPriority");
            iOSNotificationPriority = payload.optString("iOSNotificationPriority");
            // A missing or non-numeric iOSRelevanceScore gives 1.0, the same as the default.
            iOSRelevanceScore = payload.optDouble("iOSRelevanceScore", 1.0);

            // Check if the layout was compressed
            boolean isLytCompressed = payload.optBoolean("isLayoutCompressed", false);
            // In compressed mode only layoutCompressed and collapsedLayoutCompressed are read, and
            // the plain layout keys are ignored.
            if (isLytCompressed) {
                String compLayout = payload.optString("layoutCompressed", "");
                if (!compLayout.isEmpty()) {
                    String decompLayout = CompressionUtils.decompress(compLayout);
                    // A null decompression result keeps the default empty Layout. Decompressed
                    // text that is not a valid JSON object throws on the next line and ends
                    // parsing.
                    if (decompLayout != null) {
                        lytObjStr = decompLayout;
                        lytObj = new JSONObject(lytObjStr);

                        layout = new Layout(lytObj);
                    }
                }

                // The collapsed layout is handled on its own, so one layout can be set while the
                // other stays default.
                String compCollapsedLayout = payload.optString("collapsedLayoutCompressed", "");
                if (!compCollapsedLayout.isEmpty()) {
                    String decompClpsLayout = CompressionUtils.decompress(compCollapsedLayout);
                    if (decompClpsLayout != null) {
                        lytObjStr = decompClpsLayout;
                        lytObj = new JSONObject(lytObjStr);

                        collapsedLayout = new Layout(lytObj);
                    }
                }
            } else {
                // The layout was not compressed, hence they are directly converted into JSONObject
                // and then Layout Object
                // optString gives "" for a missing layout, which keeps the default empty Layout.
                lytObjStr = payload.optString("layout");
                // Non-empty text that is not a JSON object throws on the next line, which skips
                // collapsedLayout and every later field.
                if (!lytObjStr.isEmpty()) {
                    lytObj = new JSONObject(lytObjStr);

                    layout = new Layout(lytObj);
                }

                lytObjStr = payload.optString("collapsedLayout");
                if (!lytObjStr.isEmpty()) {
                    lytObj = new JSONObject(lytObjStr);

                    collapsedLayout = new Layout(lytObj);
                }
            }

            // customData is read as a string and then parsed, so a missing key yields an empty
            // JSONObject, while text that is not a JSON object throws.
            customData = new JSONObject(payload.optString("customData", "{}"));

            plotlineNotificationType = payload.optString("plotlineNotificationType", "notification");
            // When parsing reaches this line, a missing timeoutAfter gives 0; the -1 default
            // survives only if an exception ended parsing earlier.
            timeoutAfter = payload.optLong("timeoutAfter", 0);
            disableAfterLogout = payload.optBoolean("disableAfterLogout", false);
            isSticky = payload.optBoolean("isSticky", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
