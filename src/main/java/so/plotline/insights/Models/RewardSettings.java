package so.plotline.insights.Models;

import org.json.JSONObject;

// Reward settings of a layout; the SDK reads none of them.
public class RewardSettings {
    public RewardSettings() {}

    /**
     * No key is read, so any JSON, even an empty object, gives the same settings.
     */
    public RewardSettings(JSONObject json) {}
}
