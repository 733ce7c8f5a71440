package so.plotline.insights.Helpers;

import android.view.View;

import so.plotline.insights.Models.AnimationSettings;
import so.plotline.insights.Models.TextStyle;

// Plays a press effect on a view, then runs onComplete
public interface AnimationRunner {
    /**
     * Implementations must call onComplete when the effect ends, since callers continue there.
     */
    void animate(View target, TextStyle style, AnimationSettings settings, Runnable onComplete);
}
