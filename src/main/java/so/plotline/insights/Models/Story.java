/*
 * Represents one story: identifiers, title, images, audience filters and slides parsed from a JSON
 * object, which is also kept whole and returned by toString. parseStories builds a list of stories
 * from a JSON array.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Story {
    public String storyId, thumbnailImg, backgroundImg = "", storyTitle = "";
    public List<Condition> userFilters = new ArrayList<>();
    public List<Slide> slides = new ArrayList<>();
    public JSONObject storyJson = new JSONObject();
    public boolean isFavourite = false;

    public Story(JSONObject data) {
        try {
            // Stored first, so toString still returns the input when a later required read fails.
            // storyId, thumbnailImg, storyTitle, userFilters and slidesData throw when absent,
            // leaving every later field at its default; for example, a story with no storyTitle
            // gets no slides.
            storyJson = data;
            storyId = data.getString("storyId");
            thumbnailImg = data.getString("thumbnailImg");
            storyTitle = data.getString("storyTitle");
            backgroundImg = data.optString("backgroundImg", "");
            userFilters  = Condition.parseConditions(data.getJSONArray("userFilters"));
            slides = Slide.parseSlides(data.getJSONArray("slidesData"));
            isFavourite = data.optBoolean("isFavourite", false);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public static List<Story> parseStories(JSONArray data) {
        List<Story> parsedStories = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                // A non-object element is logged and skipped. A story with missing keys is still
                // added, holding its defaults.
                parsedStories.add(new Story(data.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return parsedStories;
    }

    @NonNull
    @Override
    public String toString() {
        return storyJson.toString();
    }
}
