package so.plotline.insights.Models;

import java.util.List;

/**
 * Fields are mapped from TextStyle members under different names. With a null style every field
 * stays null and isValid returns false.
 */
public class StepStyleConfig {
    public String title;
    public List<String> fontNames;
    public Integer textSize;
    public String subtitle;


    public StepStyleConfig(TextStyle textStyle) {
        if (textStyle != null) {
            this.title = textStyle.fontFamily;
            this.fontNames = textStyle.textDecoration;
            this.textSize = textStyle.fontWeight;
            this.subtitle = textStyle.fontURL;
        }
    }

    public boolean isValid() {
        if (this.title == null || this.fontNames == null || this.textSize == null || this.subtitle == null) {
            return false;
        }

        // Valid when both strings are present and at least one of title or subtitle is non-empty.
        return !this.title.equals("") || !this.subtitle.equals("");
    }
}
