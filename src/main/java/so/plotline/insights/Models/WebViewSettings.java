package so.plotline.insights.Models;

import org.json.JSONObject;

// Web view settings of a layout. The first commit reads none of its fields; the renderer adds those it reads.
public class WebViewSettings {
    public WebViewSettings() {}

    public WebViewSettings(JSONObject json) {}
}
