package so.plotline.insights.Models;

import org.json.JSONObject;

// Video settings of a layout: whether it loops and plays without sound.
public class VideoSettings {
    public boolean loop = false, muted = false;

    public VideoSettings() {}

    /**
     * A missing key keeps the false default, so a layout without these keys neither loops nor
     * mutes.
     */
    public VideoSettings(JSONObject json) {
        loop = json.optBoolean("loop", loop);
        muted = json.optBoolean("muted", muted);
    }
}
