/*
 * Applies StyleConfig's text styles, colours, margins and paddings to study views the caller has
 * already built and laid out. Text and colour are set first and the style after, so a style's own
 * colour wins over the one passed in. setStyledTitle builds on setStyledText and then swaps in a
 * spanned copy of the title.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.TextStyle;
import so.plotline.insights.R;

/**
 * Styling shared by the study question views, from StyleConfig's values.
 */
public class ViewUtils {

    /**
     * Sets the text and colour, then the TextStyle of the text type (title, description, option
     * or button text) where the styles define one.
     */
    public static void setStyledText(TextView view, String text, int color, String textType) {
        view.setText(text);
        view.setTextColor(color);
        TextStyle style = null;
        // A text type outside these four leaves style null, so only text and colour are set; a
        // null textType makes the switch throw NullPointerException.
        switch (textType) {
            case "TEXT_TYPE_TITLE": style = StyleConfig.titleStyle; break;
            case "TEXT_TYPE_DESCRIPTION": style = StyleConfig.descriptionStyle; break;
            case "TEXT_TYPE_OPTION_TEXT": style = StyleConfig.optionStyle; break;
            case "TEXT_TYPE_BUTTON_TEXT": style = StyleConfig.buttonStyle; break;
        }
        if (style == null) return;
        // The size is taken in sp, TextView's default unit; zero or less keeps the layout's size.
        if (style.fontSize > 0) view.setTextSize(style.fontSize);
        if (StyleConfig.isHexColor(style.fontColor)) view.setTextColor(Color.parseColor(style.fontColor));
        // Weights of 600 and up turn the current typeface bold; lighter weights leave the view's
        // typeface as it was.
        if (style.fontWeight >= 600) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        if (style.numberOfLines > 0) view.setMaxLines(style.numberOfLines);
    }

    /**
     * A required question's title ends with an asterisk in the asterisk colour.
     */
    public static void setStyledTitle(TextView view, String title, int color, String textType, boolean required) {
        setStyledText(view, title, color, textType);
        if (!required) return;
        // The asterisk is the last character, so the span covers only it: "Rate us *" has length 9
        // and the span runs from 8 to 9. The text colour and style set above stay on the view.
        SpannableString text = new SpannableString(title + " *");
        int asterisk = StyleConfig.getColorOrDefault(view.getContext(), StyleConfig.asteriskColor, R.color.plotline_asterisk_color);
        text.setSpan(new ForegroundColorSpan(asterisk), text.length() - 1, text.length(), 0);
        view.setText(text);
    }

    /**
     * Without disabled colours in the styles a disabled button is faded instead.
     */
    public static void setButtonEnabled(TextView button, boolean enabled) {
        button.setEnabled(enabled);
        // A null disabled background in the styles chooses the fallback: only the alpha marks the
        // state, 0.5 when disabled.
        if (StyleConfig.disabledButtonBackground == null) {
            button.setAlpha(enabled ? 1f : 0.5f);
            return;
        }
        Context context = button.getContext();
        Drawable background = button.getBackground();
        // Only a GradientDrawable background can be recoloured in place; any other background
        // keeps its colour while the text colour below still changes.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(StyleConfig.getColorOrDefault(context,
                    enabled ? StyleConfig.buttonBackground : StyleConfig.disabledButtonBackground, R.color.plotline_button_background));
        }
        button.setTextColor(StyleConfig.getColorOrDefault(context,
                enabled ? StyleConfig.buttonText : StyleConfig.disabledButtonText, R.color.plotline_button_text));
    }

    public static void setTextInputType(EditText editText, boolean multiLine) {
        // Sentence capitalisation is always on; the multi-line flag is added only when asked for.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
    }

    /**
     * The image is the only media a question carries, and the caller handles it; with no image
     * the media loader is hidden.
     */
    public static void loadQuestionMedia(Context context, LinearLayout content, View loader, Question question) {
        loader.setVisibility(View.GONE);
    }

    /**
     * Margins and paddings from StyleConfig; each array is top, right, bottom, left in dp.
     */
    public static void applyViewStyles(LinearLayout layout, TextView title, TextView description, ProgressBar progressBar, TextView button, ImageView closeButton, ImageView image) {
        // Each array is indexed top 0, right 1, bottom 2, left 3, as setMargins and setPadding
        // read them, and must hold at least four values.
        setPadding(layout, StyleConfig.backgroundPadding);
        setMargins(title, StyleConfig.titleMargin);
        setMargins(description, StyleConfig.descriptionMargin);
        setMargins(progressBar, StyleConfig.progressMargin);
        setMargins(button, StyleConfig.buttonMargin);
        setPadding(button, StyleConfig.buttonPadding);
        setMargins(closeButton, StyleConfig.closeButtonMargin);
        setMargins(image, StyleConfig.contentMargin);
    }

    /**
     * A question without a title shows no title line.
     */
    public static void applyQuestionStyles(Question question, TextView title, TextView description) {
        // Only an empty title hides the line; a null title throws, and a title view hidden earlier
        // is not shown again here.
        if (question.title.isEmpty()) title.setVisibility(View.GONE);
    }

    public static void setMargins(View view, float[] dp) {
        // The view must already have layout params that support margins: other params throw
        // ClassCastException, and none at all gives NullPointerException on the next line.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Android takes left, top, right, bottom, so the array is read as 3, 0, 1, 2; for example
        // {8, 16, 8, 16} gives 16 dp on the left and right and 8 dp at top and bottom. The int
        // cast drops fractional pixels.
        params.setMargins((int) DimensionUtils.dpToPx(dp[3]), (int) DimensionUtils.dpToPx(dp[0]),
                (int) DimensionUtils.dpToPx(dp[1]), (int) DimensionUtils.dpToPx(dp[2]));
        // Setting the params again makes the new margins take effect in the next layout.
        view.setLayoutParams(params);
    }

    public static void setPadding(View view, float[] dp) {
        view.setPadding((int) DimensionUtils.dpToPx(dp[3]), (int) DimensionUtils.dpToPx(dp[0]),
                (int) DimensionUtils.dpToPx(dp[1]), (int) DimensionUtils.dpToPx(dp[2]));
    }
}
