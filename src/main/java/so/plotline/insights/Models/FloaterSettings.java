package so.plotline.insights.Models;

import org.json.JSONObject;

// Floater settings of a layout. The first commit reads none of its fields; the renderer adds those it reads.
public class FloaterSettings {
    public FloaterSettings() {}

    public FloaterSettings(JSONObject json) {}
}
