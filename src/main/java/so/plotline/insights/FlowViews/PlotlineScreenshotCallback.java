/*
 * Callback interface through which an activity's screenshot is requested and the bitmap is
 * returned.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;

public interface PlotlineScreenshotCallback {
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
