/*
 * Holds loader settings: a background colour and URL kept as strings, a maximum duration, a show
 * flag and a width.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class LoaderConfig {
    public String loaderBackgroundColor;
    public String loaderUrl;
    public int loaderMaxDuration;
    public boolean shouldShowLoader;
    public float loaderWidth;

    public LoaderConfig() {
        loaderBackgroundColor = "";
        loaderUrl = "";
        loaderMaxDuration = 5000;
        shouldShowLoader = false;
        loaderWidth = 150;
    }

    public LoaderConfig(JSONObject loaderConfig) {
        // Each missing key falls back to the value the no-argument constructor sets. For example,
        // a missing loaderWidth gives 150 and a missing loaderMaxDuration gives 5000.
        try {
            loaderBackgroundColor = loaderConfig.optString("loaderBackgroundColor", "");
            loaderUrl = loaderConfig.optString("loaderUrl", "");
            loaderMaxDuration = loaderConfig.optInt("loaderMaxDuration", 5000);
            shouldShowLoader = loaderConfig.optBoolean("shouldShowLoader", false);
            loaderWidth = (float) loaderConfig.optDouble("loaderWidth", 150);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
