/*
 * Collects the look and playback settings of a stories widget: unseen and seen borders with dark
 * variants, thumbnail and background image sizes, title styles, a loader, a favourite icon, an
 * optional header layout and buffer durations. The JSON constructor overwrites the defaults key by
 * key. isValidUrl and hasDarkUnseenBorder let callers test the string fields before use.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StoriesConfig {
    public String unseenBorderUrl = "", unseenBorderUrlDark = "", unseenBorderColor = "", unseenBorderColorDark = "";
    public Boolean unseenBorderThroughImageUrl = true;
    public String seenBorderUrl = "", seenBorderColor = "", thumbnailType = "THUMBNAIL_TYPE_CIRCLE", loadingLottie = "https://cdn.plotline.so/media/642a79bb0df16f999c3a8464/6762787dfb11370ee3f7ed3e-1734846307478.lottie", closeButtonUrl = "";
    public float[] padding = new float[4];
    public TextStyle storyTitleStyle = new TextStyle();
    public TextStyle slideTitleStyle = new TextStyle();
    public float thumbnailSize = 54F, borderSize = 61F, borderThickness = 2F, interStorySpacing = 16F, backgroundImageHeight = 240F, backgroundImageWidth = 135F;
    public float backgroundImageBorderRadius = 15F;
    public String favouriteIconUrl = "";
    public int favouriteIconSize = 22;
    public int loaderSize = 120;
    public Layout widgetHeader;
    public int minBufferMs = 2000, maxBufferMs = 6000, bufferForPlaybackMs = 500, bufferForPlaybackAfterRebufferMs =  1000;

    /**
     * Rejects null, blank strings and any string whose lower-case form contains "null" anywhere,
     * so both "NULL" and " " fail.
     */
    public static boolean isValidUrl(String url) {
        return url != null &&
                !url.trim().isEmpty() &&
                !url.toLowerCase().contains("null");
    }

    /**
     * All reads share one try block, and the get calls throw on a value of the wrong type. The
     * first failure leaves that field and every later one at its default, including the opt reads
     * from favouriteIconUrl onward.
     */
    public StoriesConfig(JSONObject config){
        try {
            if (config.has("unseenBorderUrl")) this.unseenBorderUrl = config.getString("unseenBorderUrl");
            if (config.has("unseenBorderUrlDark")) this.unseenBorderUrlDark = config.getString("unseenBorderUrlDark");
            if (config.has("unseenBorderColor")) this.unseenBorderColor = config.getString("unseenBorderColor");
            if (config.has("unseenBorderColorDark")) this.unseenBorderColorDark = config.getString("unseenBorderColorDark");
            if (config.has("unseenBorderThroughImageUrl")) this.unseenBorderThroughImageUrl = config.getBoolean("unseenBorderThroughImageUrl");
            if (config.has("seenBorderUrl")) this.seenBorderUrl = config.getString("seenBorderUrl");
            if (config.has("seenBorderColor")) this.seenBorderColor = config.getString("seenBorderColor");
            if (config.has("thumbnailType")) this.thumbnailType = config.getString("thumbnailType");
            if (config.has("closeButtonUrl")) this.closeButtonUrl = config.getString("closeButtonUrl");
            if (config.has("loadingLottie")) this.loadingLottie = config.getString("loadingLottie");
            // Read as a double and truncated, so 120.9 gives 120.
            if (config.has("loaderSize")) this.loaderSize = (int) config.getDouble("loaderSize");
            if (config.has("padding")) {
                JSONArray paddingArr = config.getJSONArray("padding");
                // A fresh four-slot array means a shorter list leaves the remaining slots zero, so
                // [8, 16] gives {8, 16, 0, 0}. A list longer than four overruns the array and
                // throws, which ends parsing here.
                this.padding = new float[4];
                for (int i = 0; i < paddingArr.length(); i++) {
                    this.padding[i] = (float) paddingArr.getDouble(i);
                }
            }
            if (config.has("storyTitleStyle")) {
                this.storyTitleStyle = new TextStyle(config.getJSONObject("storyTitleStyle"));
            }
            if (config.has("slideTitleStyle")) {
                this.slideTitleStyle = new TextStyle(config.getJSONObject("slideTitleStyle"));
            }
            if (config.has("thumbnailSize")) this.thumbnailSize = (float) config.getDouble("thumbnailSize");
            if (config.has("borderSize")) this.borderSize = (float) config.getDouble("borderSize");
            // Unlike its neighbours, this uses optDouble without a fallback, so a non-numeric
            // value yields NaN instead of throwing.
            if (config.has("borderThickness")) this.borderThickness = (float) config.optDouble("borderThickness");
            if (config.has("interStorySpacing")) this.interStorySpacing = (float) config.getDouble("interStorySpacing");
            if (config.has("backgroundImageHeight")) this.backgroundImageHeight = (float) config.getDouble("backgroundImageHeight");
            if (config.has("backgroundImageWidth")) this.backgroundImageWidth = (float) config.getDouble("backgroundImageWidth");
            if (config.has("backgroundImageBorderRadius")) this.backgroundImageBorderRadius = (float) config.getDouble("backgroundImageBorderRadius");
            // From here on reads do not throw, and a missing key gives a value equal to the field
            // initializer.
            this.favouriteIconUrl = config.optString("favouriteIconUrl", "");
            this.favouriteIconSize = config.optInt("favouriteIconSize", 22);
            // widgetHeader stays null unless this key is present.
            if (config.has("widgetHeader")) this.widgetHeader = new Layout(config.optJSONObject("widgetHeader"));
            this.minBufferMs = config.optInt("minBufferMs", 2000);
            this.maxBufferMs = config.optInt("maxBufferMs", 6000);
            this.bufferForPlaybackMs = config.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = config.optInt("bufferForPlaybackAfterRebufferMs", 1000);

        }catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    public StoriesConfig(){}

    /**
     * True when either the dark border URL or the dark border colour is non-empty; a config with
     * only light values answers false.
     */
    public boolean hasDarkUnseenBorder() {
        return (unseenBorderUrlDark != null && !unseenBorderUrlDark.isEmpty()) || (unseenBorderColorDark != null && !unseenBorderColorDark.isEmpty());
    }
}
