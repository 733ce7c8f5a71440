package so.plotline.insights.FlowViews;

import android.graphics.Bitmap;

// Receives the captured bitmap, or null when the capture failed
public interface PlotlineScreenshotBitmapCallback {
    /**
     * Implementations must check for null before using the bitmap.
     */
    void onBitmap(Bitmap bitmap);
}
