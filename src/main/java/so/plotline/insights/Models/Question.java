/*
 * Parses one study question from JSON, filling each text field through optString so that absent
 * keys become empty strings; parseList turns a JSON array into questions in array order.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Helpers.DrawableUtils;

/**
 * One study question as the server sends it. Strings default to "" so the views can test them
 * with isEmpty().
 */
public class Question {
    public String type, title, description, buttonText, errorMessage, placeholder, regex, validationType;
    public String imageUrl = "";
    public int imageWidth;
    public boolean hideCloseButton, required;
    // Choice questions: the option texts. Scale questions (NPS, smiley): the labels at both ends.
    public List<String> options;
    public String lowerLabel, upperLabel;

    public Question(JSONObject json) throws JSONException {
        type = json.optString("type");
        title = json.optString("title");
        description = json.optString("description");
        buttonText = json.optString("buttonText");
        errorMessage = json.optString("errorMessage");
        placeholder = json.optString("placeholder");
        regex = json.optString("regex");
        // validationType falls back to NONE rather than to an empty string.
        validationType = json.optString("validationType", "NONE");
        // Absent flags are false: the close button shows and the question is optional.
        hideCloseButton = json.optBoolean("hideCloseButton");
        required = json.optBoolean("required");
        // Without imageSettings, imageUrl stays empty and imageWidth stays 0, which hides the
        // image in QuestionFrame.
        JSONObject image = json.optJSONObject("imageSettings");
        if (image != null) {
            imageUrl = image.optString("url", "");
            imageWidth = image.optInt("width", 0);
        }
        // An absent options array becomes an empty list, so the option loops in the views add
        // nothing.
        options = DrawableUtils.toStringList(json.optJSONArray("options") != null ? json.optJSONArray("options") : new JSONArray());
        lowerLabel = json.optString("lowerLabel");
        upperLabel = json.optString("upperLabel");
    }

    public static List<Question> parseList(JSONArray array) throws JSONException {
        List<Question> questions = new ArrayList<>();
        // Any element that is not a JSON object throws a JSONException, which stops the whole
        // list.
        for (int i = 0; i < array.length(); i++) questions.add(new Question(array.getJSONObject(i)));
        return questions;
    }
}
