/*
 * Holds timer settings: a duration, an update interval, an auto-start flag, a display format and a
 * type that defaults to one of two named constants. The JSON constructor falls back to the field
 * initializers and accepts any timerType string unchecked.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TimerConfig {
    public static String RELATIVE_TIME_TYPE = "RELATIVE_TIME";
    public static String FIXED_TIME_TYPE = "FIXED_TIME";
    public long duration = 0;
    public int updateInterval = 1000;
    public boolean autoStart = true;
    public String format = "mm:ss";
    public String timerType = RELATIVE_TIME_TYPE;

    public TimerConfig() {}

    public TimerConfig(JSONObject config) {
        this.duration = config.optLong("duration", 0);
        this.updateInterval = config.optInt("updateInterval", 1000);
        this.autoStart = config.optBoolean("autoStart", true);
        this.format = config.optString("format", "mm:ss");
        this.timerType = config.optString("timerType", RELATIVE_TIME_TYPE);
    }
}
