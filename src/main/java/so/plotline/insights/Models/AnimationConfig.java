/*
 * Holds animation playback settings with defaults of repeating, speed 1 and using the font
 * delegate; the JSON constructor overrides each one whose key is present.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class AnimationConfig {
    public Boolean repeat;
    public float speed;
    public Boolean useFontDelegate;

    public AnimationConfig() {
        repeat = true;
        speed = 1f;
        useFontDelegate = true;
    }

    public AnimationConfig(JSONObject animationConfig) {
        repeat = true;
        speed = 1f;
        useFontDelegate = true;

        // A key that is present but of the wrong type throws, so the keys read after it keep their
        // defaults; for example, a bad repeat leaves speed at 1.
        try {
            if (animationConfig.has("repeat")) {
                repeat = animationConfig.getBoolean("repeat");
            }

            if (animationConfig.has("speed")) {
                speed = (float) animationConfig.getDouble("speed");
            }

            useFontDelegate = animationConfig.optBoolean("shouldUseFontDelegate", true);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
