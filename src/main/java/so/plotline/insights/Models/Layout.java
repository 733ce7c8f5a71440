/*
 * Parses a recursive tree of layout nodes from JSON. Each node carries geometry, alignment, text
 * styles, an action and optional settings for video, carousel, grid, web view, timers and more.
 * Each node parses its children with this same constructor, and any invalid child makes the parent
 * invalid, so one bad leaf invalidates the whole tree. A node is valid only when its styles parsed
 * and no exception was thrown later. The empty constructor gives an invalid node with every
 * default.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.WebViewListener;
import so.plotline.insights.Helpers.DebugHelper;

// A generic unit to describe the appearance of a screen.
// Contains a list of other screen units to make stuff up
public class Layout {
    /**
     * distribution keeps DISTRIBUTION_UNEQUAL unless the JSON has a distribution key, whose value
     * is then copied as given without being checked against these two values.
     */
    public static String DISTRIBUTION_EQUAL = "EQUAL", DISTRIBUTION_UNEQUAL = "UNEQUAL";

    public Boolean isValid = false;
    public Integer offsetX = 0, offsetY = 0;
    /**
     * Four-entry arrays, filled in JSON order from margin and padding; entries the JSON omits stay
     * 0.
     */
    public float[] margin = new float[4],
            padding = new float[4];
    public Float width = 0.0f, height = 0.0f;
    public Integer landscapeWidth = 400;
    public String alignX = "";
    public String alignY = "";
    public String layoutDirection = "";
    public String value = "";
    public String layoutType = "";
    public String distribution = DISTRIBUTION_UNEQUAL;
    public TextStyle styles = new TextStyle();
    public Integer layoutWeight = 1;
    public List<Layout> layouts = new ArrayList<>();
    public Action onAction = new Action();
    public VideoSettings videoSettings = new VideoSettings();
    public CarouselConfig carouselSettings = new CarouselConfig();
    public GridConfig gridSettings = new GridConfig();
    public FloaterSettings floaterSettings = new FloaterSettings();
    public AnimationConfig lottieSettings = new AnimationConfig();
    public RewardSettings rewardSettings = new RewardSettings();
    public WebViewSettings webViewSettings = new WebViewSettings();
    public TimerConfig timerSettings = new TimerConfig();
    public CardWithLabelSettings cardWithLabelSettings = new CardWithLabelSettings();
    public CardStyle cardWithLabelContainerSettings = new CardStyle();
    public AnimationSettings animationSettings = new AnimationSettings();
    public boolean preloadWebview = false;

    public List<CanvasElement> canvasElements = new ArrayList<>();

    /**
     * Not read from JSON; both constructors leave it null for other code to assign.
     */
    public WebViewListener webViewListener;

    public Layout(JSONObject layout) {
        JSONArray layoutsLocal = null;

        try {
            offsetX = layout.optInt("offsetX");
            offsetY = layout.optInt("offsetY");

            JSONArray marginArray = layout.optJSONArray("margin");
            margin = new float[4];
            if (marginArray != null) {
                for (int i = 0; i < marginArray.length(); i++) {
                    margin[i] = (float) marginArray.optDouble(i);
                }
            }

            JSONArray paddingArray = layout.optJSONArray("padding");
            padding = new float[4];
            if (paddingArray != null) {
                for (int i = 0; i < paddingArray.length(); i++) {
                    padding[i] = (float) paddingArray.optDouble(i);
                }
            }

            // optDouble returns NaN for a missing width or height, so the cast stores Float NaN,
            // not the 0 default.
            width = (float) layout.optDouble("width");
            height = (float) layout.optDouble("height");

            // landscapeWidth keeps 400 when the key is absent. By contrast, layoutWeight is read
            // with optInt and becomes 0 when absent, replacing its default of 1.
            landscapeWidth = layout.has("landscapeWidth") ? layout.optInt("landscapeWidth") : landscapeWidth;

            alignX = layout.optString("alignX");
            alignY = layout.optString("alignY");
            layoutDirection = layout.optString("layoutDirection");
            value = layout.optString("value");
            layoutType = layout.optString("layoutType");
            layoutWeight = layout.optInt("layoutWeight");

            layoutsLocal = layout.optJSONArray("layouts");
            // A malformed onAction is swallowed so the node can still be valid, and onAction keeps
            // its empty default.
            if (layout.has("onAction")) {
                try {
                    onAction = new Action(layout.getJSONObject("onAction"));
                } catch (JSONException e) {
                    // ignore
                }
            }

            // Children are parsed depth-first. The first invalid child returns at once, leaving
            // layouts holding only the children before it and isValid false.
            layouts.clear();
            if (layoutsLocal != null) {
                for (int i = 0; i < layoutsLocal.length(); i++) {
                    Layout subView = new Layout(layoutsLocal.getJSONObject(i));
                    if (!subView.isValid) {
                        isValid = false;
                        return;
                    }
                    layouts.add(subView);
                }
            }

            if (layout.has("videoSettings")) {
                videoSettings = new VideoSettings(layout.getJSONObject("videoSettings"));
            }

            // With no styles key, the default TextStyle is marked parsed so the settings block
            // below still runs. A styles object that fails to parse leaves parsed false and the
            // node invalid.
            if (layout.has("styles")) {
                styles = new TextStyle(layout.getJSONObject("styles"));
            } else {
                styles.parsed = true;
            }

            if (styles.parsed) {
                if (layout.has("carouselSettings")) {
                    carouselSettings = new CarouselConfig(layout.getJSONObject("carouselSettings"));
                }
                if (layout.has("gridSettings")) {
                    gridSettings = new GridConfig(layout.getJSONObject("gridSettings"));
                }
                if (layout.has("floaterSettings")) {
                    floaterSettings = new FloaterSettings(layout.getJSONObject("floaterSettings"));
                }
                if (layout.has("rewardSettings")) {
                    rewardSettings = new RewardSettings(layout.getJSONObject("rewardSettings"));
                }
                if (layout.has("webViewSettings")) {
                    webViewSettings = new WebViewSettings(layout.getJSONObject("webViewSettings"));
                }
                if (layout.has("distribution")) {
                    distribution = layout.optString("distribution");
                }
                // These five keys also skip an explicit JSON null, which would otherwise make
                // getJSONObject throw and invalidate the node.
                if (layout.has("lottieSettings") && !layout.isNull("lottieSettings")) {
                    lottieSettings = new AnimationConfig(layout.getJSONObject("lottieSettings"));
                }
                if (layout.has("timerSettings") && !layout.isNull("timerSettings")) {
                    timerSettings = new TimerConfig(layout.getJSONObject("timerSettings"));
                }
                if (layout.has("cardWithLabelSettings") && !layout.isNull("cardWithLabelSettings")) {
                    cardWithLabelSettings = new CardWithLabelSettings(layout.getJSONObject("cardWithLabelSettings"));
                }
                if (layout.has("cardWithLabelContainerSettings") && !layout.isNull("cardWithLabelContainerSettings")) {
                    cardWithLabelContainerSettings = new CardStyle(layout.getJSONObject("cardWithLabelContainerSettings"));
                }
                if (layout.has("animationSettings") && !layout.isNull("animationSettings")) {
                    animationSettings = new AnimationSettings(layout.getJSONObject("animationSettings"));
                }
                preloadWebview = layout.optBoolean("preloadWebview", false);


                // Set before the canvas elements are read. A non-object entry there throws, and
                // the catch below resets isValid to false.
                isValid = true;

                // Read canvas elements if present
                if (layout.has("canvasElements") && !layout.isNull("canvasElements")) {
                    JSONArray canvasArr = layout.optJSONArray("canvasElements");
                    if (canvasArr != null) {
                        for (int i = 0; i < canvasArr.length(); i++) {
                            canvasElements.add(new CanvasElement(canvasArr.getJSONObject(i)));
                        }
                    }
                }

            } else {
                isValid = false;
            }
        } catch (Exception e) {
            // Any exception, including JSON errors from children or settings objects, marks the
            // node invalid and is logged rather than rethrown.
            isValid = false;
            DebugHelper.logException(e);
        }
    }

    public Layout() {

    }
}
