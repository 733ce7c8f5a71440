package so.plotline.insights.Models;

import org.json.JSONObject;

// Press animation of a layout; mode "DARKEN" darkens, anything else lightens
public class AnimationSettings {
    public String mode = "";

    public AnimationSettings() {}

    public AnimationSettings(JSONObject json) {
        // Keeps the empty default when mode is missing.
        mode = json.optString("mode", mode);
    }
}
