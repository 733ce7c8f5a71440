package so.plotline.insights.Models;

import org.json.JSONObject;

// Floater settings of a layout; the SDK reads none of them.
public class FloaterSettings {
    public FloaterSettings() {}

    /**
     * The JSON is not read, so any value builds the same object.
     */
    public FloaterSettings(JSONObject json) {}
}
