package so.plotline.insights.Helpers;

import android.graphics.Typeface;
import android.os.Build;

import java.io.File;

import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Models.StepStyleConfig;
import so.plotline.insights.Plotline;

/**
 * Typeface for a step's text: the font file at the style's URL once it has been downloaded to the
 * cache (FlowStepPresenter fetches a step's fonts before it shows; elsewhere the first call starts
 * the download), else the named family; then the weight and italics.
 */
public class FontLoader {

    public static Typeface getTypeface(StepStyleConfig config) {
        if (config == null || !config.isValid()) return null;
        // A font file that is not cached yet, or fails to load, falls back to the family.
        Typeface base = config.fontURL.isEmpty() ? null : fromUrl(config.fontURL);
        if (base == null) base = Typeface.create(config.fontFamily, Typeface.NORMAL);

        boolean italic = false;
        for (String decoration : config.textDecoration) italic |= "ITALIC".equalsIgnoreCase(decoration);
        // Zero or a negative weight means unset and becomes 400. The cap keeps the weight within
        // 1..1000, which Typeface.create needs on P and later.
        int weight = config.fontWeight > 0 ? Math.min(config.fontWeight, 1000) : 400;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Typeface.create(base, weight, italic);
        // Before P there is only bold or normal: 600 and above is bold. For example, 700 italic
        // gives BOLD | ITALIC.
        return Typeface.create(base, (weight >= 600 ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : 0));
    }

    public static Typeface fromUrl(String url) {
        File file = DimensionUtils.cached(Plotline.getInstance().getAppContext(), url);
        if (file == null) return null;
        try {
            return Typeface.createFromFile(file);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }
}
