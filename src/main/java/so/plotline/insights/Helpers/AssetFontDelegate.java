package so.plotline.insights.Helpers;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.airbnb.lottie.FontAssetDelegate;

import so.plotline.insights.Models.StepStyleConfig;
import so.plotline.insights.Models.TextStyle;

/**
 * Resolves Lottie font names, first from bundled assets and then through FontLoader.
 */
public class AssetFontDelegate extends FontAssetDelegate {

    public final AssetManager assets;

    public AssetFontDelegate(AssetManager assets) {
        super();
        this.assets = assets;
    }

    @Override
    public Typeface fetchFont(String fontFamily) {
        Typeface typeface;

        try {
            // The name match ignores case, and the file is loaded under its own name.
            String[] fontFiles = assets.list("fonts");
            if (fontFiles != null) {
                for (String file : fontFiles) {
                    if (file.equalsIgnoreCase(fontFamily + ".ttf")) {
                        return Typeface.createFromAsset(assets, "fonts/" + file);
                    }
                }
            }

            // Not bundled as an asset: resolve the family through the font loader
            TextStyle tempStyle = new TextStyle();
            tempStyle.fontFamily = fontFamily;
            StepStyleConfig tempConfig = new StepStyleConfig(tempStyle);

            typeface = FontLoader.getTypeface(tempConfig);
            if (typeface != null) return typeface;
        } catch (Exception e) {
            // Fall back to the default typeface
        }

        // Always returns a typeface, never null.
        return Typeface.DEFAULT;
    }
}
