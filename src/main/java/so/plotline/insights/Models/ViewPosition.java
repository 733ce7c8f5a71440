package so.plotline.insights.Models;

import android.graphics.RectF;

/**
 * Where an element's view sits: its rect in its window and its rect on the screen.
 */
public class ViewPosition {
    public RectF windowRect;
    public RectF screenRect;

    public ViewPosition(RectF windowRect, RectF screenRect) {
        this.windowRect = windowRect;
        this.screenRect = screenRect;
    }

    // The screen rect moved by the given pixels.
    public RectF withOffset(float x, float y) {
        // Offsets a copy, so screenRect itself never moves and repeated calls do not add up.
        RectF rect = new RectF(screenRect);
        rect.offset(x, y);
        return rect;
    }
}
