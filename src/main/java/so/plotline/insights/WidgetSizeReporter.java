/*
 * One-shot global-layout listener that measures a PlotlineWidget's view plus its margins, converts
 * to whole dp, logs the size and hands it to the widget's listener if one is set. It does not call
 * PlotlineWidget.onSizeResolved.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class WidgetSizeReporter implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlotlineWidget widget;

    public WidgetSizeReporter(PlotlineWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before measuring so later layouts do not report again.
        widget.widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Layout params must be MarginLayoutParams, or this cast throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widget.widgetView.getLayoutParams();

        int widthPx = widget.widgetView.getWidth() + params.leftMargin + params.rightMargin;
        int heightPx = widget.widgetView.getHeight() + params.topMargin + params.bottomMargin;

        int widthDp = (int) DimensionUtils.pxToDp(widthPx);
        int heightDp = (int) DimensionUtils.pxToDp(heightPx);

        DebugHelper.log("Plotline Widget:" + widthDp + ", " + heightDp);

        PlotlineWidgetListener listener = widget.listener;
        // Without a listener, the measured size is only logged.
        if (listener != null) {
            listener.onWidgetReady(widthDp, heightDp);
        }
    }
}
