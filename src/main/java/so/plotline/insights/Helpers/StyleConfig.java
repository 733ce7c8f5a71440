/*
 * Keeps survey styling as static, process-wide state and builds themed drawables and tints from
 * it. parseStyles reads a JSON style object and writes colour strings, per-element TextStyles,
 * radius and width, and four-value spacing arrays into the static fields, which every other reader
 * of StyleConfig then sees. The static helpers load drawable resources and apply stroke, fill,
 * radius or tint, and they tint progress bars and check boxes. Each parse resets only some fields,
 * so the fields that are kept carry over from earlier calls.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.R;

public class StyleConfig {
    // Data
    public static String background;
    /**
     * Colour fields hold "#RRGGBB" or "#AARRGGBB" strings. parseStyles stores a value only when it
     * passes isHexColor and otherwise keeps the previous value, which is null by default.
     */
    public static String title;
    public static String description;
    public static String optionText;
    public static String optionBackground;
    public static String optionBorder;
    public static String buttonText;
    public static String buttonBackground;
    public static String progressValue;
    public static String progressBackground;
    public static String asteriskColor;
    public static String disabledButtonText;
    public static String disabledButtonBackground;

    /**
     * Each text style stays null until the matching studyTitleStyle, studyDescriptionStyle,
     * studyOptionStyle or studyButtonStyle object is parsed.
     */
    public static TextStyle titleStyle;
    public static TextStyle descriptionStyle;
    public static TextStyle optionStyle;
    public static TextStyle buttonStyle;

    // Margins and Padding
    public static int backgroundRadius = 0;
    /**
     * Each spacing array has four entries. parseStyles overwrites them in place from index 0, so a
     * shorter JSON array keeps the remaining defaults or earlier values.
     */
    public static int buttonWidth = 0;
    public static float buttonMargin[] = {20, 0, 0, 0};
    public static float buttonPadding[] = {10, 25, 10, 25};
    public static float optionMargin[] = {12, 0, 0, 0};
    public static float optionPadding[] = {6, 0, 6, 6};
    public static float titleMargin[] = {0, 0, 0, 0};
    public static float descriptionMargin[] = {5, 0, 8, 0};
    public static float progressMargin[] = {20, 60, 10, 60};
    public static float backgroundPadding[] = {24, 20, 20, 20};
    public static float contentMargin[] = {0, 0, 20, 0};
    public static float closeButtonMargin[] = {4, 4, 0, 0};

    // Powered By
    public static float poweredFontSize = 16f;

    /**
     * Accepts only '#' followed by exactly 6 or 8 hex digits in either case; e.g. "#FF0000" and
     * "#80ff0000" pass, while "#FFF", "red" and null fail.
     */
    public static boolean isHexColor(String color) {
        if (color == null) {
            return false;
        }

        String hexPattern = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$";
        Pattern pattern = Pattern.compile(hexPattern);
        Matcher matcher = pattern.matcher(color);

        return matcher.matches();
    }

    /**
     * Reads the alpha byte from an 8-digit colour, so "#80FF0000" gives 0x80 = 128. A 6-digit
     * colour counts as opaque (255), and any invalid string gives 0.
     */
    public static int getAlphaFromHex(String color) {
        if (!isHexColor(color)) {
            return 0;
        }

        if (color.length() == 9) {
            String alphaHex = color.substring(1, 3);
            return Integer.parseInt(alphaHex, 16);
        }

        return 255;
    }

    public static Drawable createStrokedDrawable(Context context, @DrawableRes int drawableId, int borderColor, int borderWidthInDp, int backgroundColor) {
        return createStyledDrawable(context, drawableId, borderColor, borderWidthInDp, backgroundColor, null);
    }

    /**
     * The resource must be a shape so that the GradientDrawable cast holds; it gets a stroke and a
     * fill, and a null cornerRadius leaves the resource's own radius.
     */
    public static Drawable createStyledDrawable(Context context, @DrawableRes int drawableId, int borderColor, int borderWidthInDp, int backgroundColor, Integer cornerRadius) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        // Converts dp to pixels by display density and truncates; e.g. 2 dp at density 1.5 is 3
        // px, while 1 dp at 1.5 is 1 px.
        int borderWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidthInDp, context.getResources().getDisplayMetrics());

        GradientDrawable gradientDrawable;
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the stroke and fill do not change
            // other drawables loaded from the same resource.
            gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setStroke(borderWidthInPixels, borderColor);
            gradientDrawable.setColor(backgroundColor);
        } else {
            // Without the resource the result is a blank shape with no stroke or fill, though the
            // corner radius below still applies.
            gradientDrawable = new GradientDrawable();
        }

        if (cornerRadius != null) {
            gradientDrawable.setCornerRadius(DimensionUtils.dpToPx(cornerRadius));
        }

        return gradientDrawable;
    }

    /**
     * Sets only the corner radius, on the drawable exactly as AppCompatResources returns it, with
     * no mutate() call and no colour or stroke.
     */
    public static Drawable createRoundedDrawable(Context context, @DrawableRes int drawableId, Integer cornerRadius) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        GradientDrawable gradientDrawable;
        if (drawable != null) {
            gradientDrawable = (GradientDrawable) drawable;
        } else {
            gradientDrawable = new GradientDrawable();
        }

        if (cornerRadius != null) {
            gradientDrawable.setCornerRadius(DimensionUtils.dpToPx(cornerRadius));
        }

        return gradientDrawable;
    }

    public static Drawable createBorderedDrawable(Context context, @DrawableRes int drawableId, int cornerRadius, int backgroundColor, int borderWidth, int borderColor) {
        // newDrawable().mutate() yields a separate copy, so the fill, radius and stroke set below
        // stay on this instance.
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId).getConstantState().newDrawable().mutate();
        // This blank shape is returned only when the copy is null; otherwise the copy replaces it.
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The radius is truncated to whole pixels, while the border width is converted separately
        // below.
        int cornerRadiusInPixels = (int) DimensionUtils.dpToPx(cornerRadius);

        if (drawable != null) {
            gradientDrawable = (GradientDrawable) drawable;
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(cornerRadiusInPixels);
            gradientDrawable.setStroke((int) DimensionUtils.dpToPx(borderWidth), borderColor);
        }

        return gradientDrawable;
    }

    /**
     * Returns the wrapper DrawableCompat creates, which carries the tint.
     */
    public static Drawable createTintedDrawable(Context context, @DrawableRes int drawableId, int color) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        if (drawable != null) {
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, color);
            return wrappedDrawable;
        }

        return new GradientDrawable();
    }

    /**
     * Expects a layer-list resource with inner_circle and outer_circle layers; if either layer is
     * missing, the drawable comes back untouched.
     */
    public static Drawable createToggleDrawable(Context context, @DrawableRes int drawableId, int color) {
        LayerDrawable layerDrawable = (LayerDrawable) AppCompatResources.getDrawable(context, drawableId);

        Drawable innerCircle = layerDrawable.findDrawableByLayerId(R.id.inner_circle);
        Drawable outerCircle = layerDrawable.findDrawableByLayerId(R.id.outer_circle);

        if (innerCircle != null && outerCircle != null) {
            // SRC_IN paints the inner layer's shape solid in the given colour.
            innerCircle.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            GradientDrawable outerCircleDrawable = (GradientDrawable) outerCircle;
            // The ring width is 2 raw pixels, not dp, so it looks thinner on denser screens.
            outerCircleDrawable.setStroke(2, color);
        }

        return layerDrawable;
    }

    /**
     * Handles the stroke like createStyledDrawable but sets no fill or corner radius, so the
     * resource's own fill stays.
     */
    public static Drawable createStrokeDrawable(Context context, @DrawableRes int drawableId, int borderColor, int borderWidthInDp) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);

        int borderWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidthInDp, context.getResources().getDisplayMetrics());

        GradientDrawable gradientDrawable;
        if (drawable != null) {
            gradientDrawable = (GradientDrawable) drawable.mutate();
            gradientDrawable.setStroke(borderWidthInPixels, borderColor);
        } else {
            gradientDrawable = new GradientDrawable();
        }

        return gradientDrawable;
    }

    public static void setProgressBackground(ProgressBar progressBar, int backgroundColor) {
        // Tint lists on ProgressBar need API 21; below that, both progress setters do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
            // SRC paints the tint over the whole background layer, ignoring the drawable's own
            // pixels. It is used only once a progressBackground colour has been parsed; otherwise
            // the default tint mode stays.
            if (progressBackground != null) {
                progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
            }
        }
    }

    public static void setProgressTint(ProgressBar progressBar, int tintColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setProgressTintList(ColorStateList.valueOf(tintColor));
        }
    }

    public static void setCheckBoxTint(CheckBox checkBox, int tintColor) {
        // The unchecked and checked states map to the same colour, so the box keeps one tint in
        // either state, and CompoundButtonCompat applies the list on older API levels too.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                tintColor,
                tintColor
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
    }

    /**
     * defaultColor is a colour resource id. A null color resolves that resource and formats it as
     * "#aarrggbb"; e.g. opaque white 0xFFFFFFFF becomes "#ffffffff", which parseColor reads back.
     * A non-null string goes to parseColor unchecked, and parseColor throws
     * IllegalArgumentException if it is malformed.
     */
    public static int getColorOrDefault(Context context, String color, int defaultColor) {
        String safeColor = color == null
                ? String.format("#%08x", ContextCompat.getColor(context, defaultColor))
                : color;

        return Color.parseColor(safeColor);
    }

    /**
     * The key order of the JSON object does not matter here, because the colour loop finishes
     * before any TextStyle or spacing value is read.
     */
    public void parseStyles(JSONObject styles) {
        for (Iterator<String> it = styles.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                String value = styles.getString(key);
                // Values that are not hex colours, and keys not listed below, are ignored and
                // leave the previous field value.
                if (StyleConfig.isHexColor(value)) {
                    switch (key) {
                        case "background":
                            StyleConfig.background = value;
                            break;
                        case "title":
                            StyleConfig.title = value;
                            break;
                        case "description":
                            StyleConfig.description = value;
                            break;
                        case "optionText":
                            StyleConfig.optionText = value;
                            break;
                        case "optionBackground":
                            StyleConfig.optionBackground = value;
                            break;
                        case "optionBorder":
                            StyleConfig.optionBorder = value;
                            break;
                        case "buttonText":
                            StyleConfig.buttonText = value;
                            break;
                        case "buttonBackground":
                            StyleConfig.buttonBackground = value;
                            break;
                        case "progressValue":
                            StyleConfig.progressValue = value;
                            break;
                        case "progressBackground":
                            StyleConfig.progressBackground = value;
                            break;
                        case "asteriskColor":
                            StyleConfig.asteriskColor = value;
                            break;
                        case "disabledButtonBackground":
                            StyleConfig.disabledButtonBackground = value;
                            break;
                        case "disabledButtonText":
                            StyleConfig.disabledButtonText = value;
                            break;
                    }
                }
            } catch (JSONException e) {
                // A failure on one key is logged, and the loop moves on to the next key.
                DebugHelper.logException(e);
            }
        }

        // Everything from here runs in one try. The first exception is logged and skips every
        // setting after it, e.g. a studyTitleStyle that is not an object, or a spacing array
        // longer than four.
        try {
            if (styles.has("studyTitleStyle")) {
                StyleConfig.titleStyle = new TextStyle(styles.getJSONObject("studyTitleStyle"));
            }
            if (styles.has("studyDescriptionStyle")) {
                StyleConfig.descriptionStyle = new TextStyle(styles.getJSONObject("studyDescriptionStyle"));
            }
            if (styles.has("studyOptionStyle")) {
                StyleConfig.optionStyle = new TextStyle(styles.getJSONObject("studyOptionStyle"));
            }
            // Runs after the colour loop, so an option style with an empty background or border
            // colour takes the current optionBackground and optionBorder. This also applies to an
            // optionStyle kept from an earlier call.
            if (StyleConfig.optionStyle != null) {
                if (StyleConfig.optionStyle.backgroundColor.isEmpty()) {
                    StyleConfig.optionStyle.backgroundColor = StyleConfig.optionBackground;
                }
                if (StyleConfig.optionStyle.borderColor.isEmpty()) {
                    StyleConfig.optionStyle.borderColor = StyleConfig.optionBorder;
                }
            }
            if (styles.has("studyButtonStyle")) {
                StyleConfig.buttonStyle = new TextStyle(styles.getJSONObject("studyButtonStyle"));
            }

            // Unlike the arrays and colours, these fall back to 0 whenever the key is absent, so
            // each parse resets them.
            StyleConfig.backgroundRadius = styles.optInt("backgroundRadius", 0);
            StyleConfig.buttonWidth = styles.optInt("buttonWidth", 0);

            if (styles.has("buttonMargin")) {
                JSONArray jsonArray = styles.getJSONArray("buttonMargin");
                // Each entry is written into the existing array as a float; e.g. [8, 4] sets
                // entries 0 and 1 and leaves 2 and 3 as they were.
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.buttonMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("buttonPadding")) {
                JSONArray jsonArray = styles.getJSONArray("buttonPadding");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.buttonPadding[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("optionMargin")) {
                JSONArray jsonArray = styles.getJSONArray("optionMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.optionMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("optionPadding")) {
                JSONArray jsonArray = styles.getJSONArray("optionPadding");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.optionPadding[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("descriptionMargin")) {
                JSONArray jsonArray = styles.getJSONArray("descriptionMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.descriptionMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("titleMargin")) {
                JSONArray jsonArray = styles.getJSONArray("titleMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.titleMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("progressMargin")) {
                JSONArray jsonArray = styles.getJSONArray("progressMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.progressMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("backgroundPadding")) {
                JSONArray jsonArray = styles.getJSONArray("backgroundPadding");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.backgroundPadding[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("contentMargin")) {
                JSONArray jsonArray = styles.getJSONArray("contentMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.contentMargin[i] = (float) jsonArray.getDouble(i);
            }

            if (styles.has("closeButtonMargin")) {
                JSONArray jsonArray = styles.getJSONArray("closeButtonMargin");
                for (int i = 0; i < jsonArray.length(); i++) StyleConfig.closeButtonMargin[i] = (float) jsonArray.getDouble(i);
            }

            // Like the radius and width, this resets to its default of 16 when the key is absent.
            StyleConfig.poweredFontSize = (float) styles.optDouble("poweredFontSize", 16f);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
