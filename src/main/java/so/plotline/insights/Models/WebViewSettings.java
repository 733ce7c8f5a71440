package so.plotline.insights.Models;

import org.json.JSONObject;

// Web view settings of a layout; the SDK reads none of them.
public class WebViewSettings {
    public WebViewSettings() {}

    /**
     * No key is read, so any JSON gives the same empty settings.
     */
    public WebViewSettings(JSONObject json) {}
}
