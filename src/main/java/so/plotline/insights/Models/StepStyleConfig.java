package so.plotline.insights.Models;

import java.util.List;

/**
 * The font settings of a TextStyle. With a null style every field stays null and isValid returns
 * false.
 */
public class StepStyleConfig {
    public String fontFamily;
    public List<String> textDecoration;
    public Integer fontWeight;
    public String fontURL;


    public StepStyleConfig(TextStyle textStyle) {
        if (textStyle != null) {
            this.fontFamily = textStyle.fontFamily;
            this.textDecoration = textStyle.textDecoration;
            this.fontWeight = textStyle.fontWeight;
            this.fontURL = textStyle.fontURL;
        }
    }

    public boolean isValid() {
        if (this.fontFamily == null || this.textDecoration == null || this.fontWeight == null || this.fontURL == null) {
            return false;
        }

        // Valid when both strings are present and at least one of fontFamily or fontURL is non-empty.
        return !this.fontFamily.equals("") || !this.fontURL.equals("");
    }
}
