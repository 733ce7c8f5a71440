/*
 * Describes how a piece of text and its box are drawn: background colour or image, border, and
 * font size, colour, spacing, weight, line height, decorations and family, plus animation and line
 * count. The JSON constructor copies only keys that are present and sets parsed to report success.
 * It also infers from the file ending whether a background image is a Lottie animation; clone
 * gives a shallow copy.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class TextStyle implements Cloneable {
    /**
     * True only when the JSON constructor sets it and no later JSONException resets it; the
     * no-argument constructor leaves it false.
     */
    public Boolean parsed = false;

    public String backgroundColor = "";
    public String backgroundImage = "";
    public String backgroundType = "IMAGE";
    public String backgroundImageFit = "CENTER_CROP";
    public Integer borderSize = 0;
    public String borderColor = "";
    public Integer borderRadius = 0;
    public Float fontSize = 0f;
    public String fontColor = "", fontColorDark = "";
    public Float fontSpacing = 0f;
    public Integer fontWeight = 0;
    public Integer lineHeight = 0;
    public List<String> textDecoration = new ArrayList<String>();
    public String fontFamily = "";
    public String fontURL = "";
    public Boolean shouldAnimate = false;
    public Integer numberOfLines = 0;

    public TextStyle() {}

    public TextStyle(JSONObject json) {
        try {
            // A key present with a wrong type does not throw in these opt reads: integers fall
            // back to 0 and floats to NaN.
            if (json.has("bgColor")) {
                this.backgroundColor = json.optString("bgColor");
            }
            if (json.has("borderSize")) {
                this.borderSize = json.optInt("borderSize");
            }
            if (json.has("borderColor")) {
                this.borderColor = json.optString("borderColor");
            }
            if (json.has("borderRadius")) {
                this.borderRadius = json.optInt("borderRadius");
            }
            if (json.has("fontSize")) {
                this.fontSize = (float) json.optDouble("fontSize");
            }
            if (json.has("fontColor")) {
                this.fontColor = json.optString("fontColor");
            }
            if (json.has("fontColorDark")) {
                this.fontColorDark = json.optString("fontColorDark");
            }
            if (json.has("fontSpacing")) {
                this.fontSpacing = (float) json.optDouble("fontSpacing");
            }
            if (json.has("fontWeight")) {
                this.fontWeight = json.optInt("fontWeight");
            }
            if (json.has("lineHeight")) {
                this.lineHeight = json.optInt("lineHeight");
            }
            if (json.has("textDecoration")) {
                // getJSONArray throws when the value is not an array, which jumps to the catch and
                // leaves this field and all later ones at their defaults.
                JSONArray textArray = json.getJSONArray("textDecoration");
                this.textDecoration = new ArrayList<String>();
                for (int i = 0; i < textArray.length(); i++) {
                    this.textDecoration.add(textArray.optString(i));
                }
            }
            if (json.has("fontFamily")) {
                this.fontFamily = json.optString("fontFamily");
            }
            // Set before fontURL and the later fields, so a JSONException from shouldAnimate still
            // resets it to false even though the earlier fields are filled.
            this.parsed = true;
            if (json.has("fontURL")) {
                this.fontURL = json.optString("fontURL");
            }
            // An explicit JSON null keeps the default false, while a value getBoolean cannot read
            // as a boolean throws.
            if (json.has("shouldAnimate") && !json.isNull("shouldAnimate")) {
                this.shouldAnimate = json.getBoolean("shouldAnimate");
            }
            if (json.has("numberOfLines") && !json.isNull("numberOfLines")) {
                this.numberOfLines = json.optInt("numberOfLines");
            }
            if (json.has("bgImage")) {
                this.backgroundImage = json.optString("bgImage", "");
                // bgImageFit is read only together with bgImage; otherwise it keeps CENTER_CROP.
                this.backgroundImageFit = json.optString("bgImageFit", "CENTER_CROP");
                String backgroundType = "IMAGE";
                if (this.backgroundImage != null) {
                    // The ending check is case-sensitive: "a.lottie" or "a.json" gives LOTTIE,
                    // while "a.png" or "a.JSON" stays IMAGE.
                    if (this.backgroundImage.endsWith(".lottie") || this.backgroundImage.endsWith(".json")) {
                        backgroundType = "LOTTIE";
                    }
                }
                this.backgroundType = backgroundType;
            }
        } catch (JSONException e) {
            this.parsed = false;
            DebugHelper.logException(e);
        }
    }

    /**
     * Returns "" instead of null, since the public field can be set to null from outside.
     */
    public String getBackgroundImage(){
        return (this.backgroundImage == null) ? "" : this.backgroundImage;
    }

    /**
     * This is a shallow copy, so the clone shares the same textDecoration list and adding to one
     * changes the other.
     */
    @Override
    public TextStyle clone() {
        try {
            return (TextStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            DebugHelper.logException(e);
            return new TextStyle();
        }
    }
}
