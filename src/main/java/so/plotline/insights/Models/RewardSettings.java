package so.plotline.insights.Models;

import org.json.JSONObject;

// Reward settings of a layout. The first commit reads none of its fields; the renderer adds those it reads.
public class RewardSettings {
    public RewardSettings() {}

    public RewardSettings(JSONObject json) {}
}
