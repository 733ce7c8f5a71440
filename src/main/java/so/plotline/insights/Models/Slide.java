/*
 * Parses one slide, with its id, type, duration, background media, an overlay Layout and canvas
 * elements, and picks which media URL to load.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Slide {
    public String slideId;
    public Integer duration;
    public String slideType;
    public String backgroundUrl;
    public Layout overlayLayout = new Layout();
    public String slideBackgroundColor;
    public Boolean slideGradient = true;
    public String hlsUrl = "";

    public List<CanvasElement> canvasElements = new ArrayList<>();

    public Slide(JSONObject slideData) {
        // The first five keys are required. If one is missing, the error is logged and the slide
        // keeps defaults for the rest, such as an empty hlsUrl or the invalid default
        // overlayLayout.
        try {
            slideId = slideData.getString("slideId");
            duration = slideData.getInt("duration");
            slideType = slideData.getString("slideType");
            backgroundUrl = slideData.getString("backgroundUrl");
            hlsUrl = slideData.optString("hlsUrl", "");
            overlayLayout = new Layout(slideData.getJSONObject("overlayLayout"));
            slideBackgroundColor = slideData.has("slideBackgroundColor")
                    ? slideData.getString("slideBackgroundColor") : slideBackgroundColor;
            slideGradient = slideData.optBoolean("slideGradient", true);
            if (slideData.has("canvasElements") && !slideData.isNull("canvasElements")) {
                canvasElements = CanvasElement.parseCanvasElements(slideData.getJSONArray("canvasElements"));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Each constructor call catches its own JSON errors, so a partly parsed slide is still added;
     * only an entry that is not a JSON object is logged and skipped.
     */
    public static List<Slide> parseSlides(JSONArray slidesData) {
        List<Slide> slides = new ArrayList<>();
        for (int i = 0; i < slidesData.length(); i++) {
            try {
                slides.add(new Slide(slidesData.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return slides;
    }

    public boolean isLottie() {
        return
            "LOTTIE".equals(slideType);
    }

    /**
     * A VIDEO slide with a non-empty hlsUrl returns hlsUrl. Any other case, such as VIDEO with an
     * empty hlsUrl or a slide of another type, returns backgroundUrl.
     */
    public String getMediaUrl() {
        if (slideType != null && slideType.equals("VIDEO")) {
            if (hlsUrl != null && !hlsUrl.isEmpty()) {
                return hlsUrl;
            }
        }
        return backgroundUrl;
    }
}
