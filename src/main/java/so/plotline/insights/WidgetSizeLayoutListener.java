/*
 * Measures a PlotlineWidget's view once, after its first global layout. The size includes margins,
 * is converted to whole dp, and is logged and passed to the widget's listener.
 * PlotlineWidget.onSizeResolved is then called.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class WidgetSizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlotlineWidget widget;

    public WidgetSizeLayoutListener(PlotlineWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes this run once; later layout passes do not report
        // again.
        widget.widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The cast requires MarginLayoutParams; any other layout params type would throw
        // ClassCastException here.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widget.widgetView.getLayoutParams();

        //width and height include margins
        int widthInPx = widget.widgetView.getWidth() + params.leftMargin + params.rightMargin;
        int heightInPx = widget.widgetView.getHeight() + params.topMargin + params.bottomMargin;

        // The int cast drops the fractional dp, so a converted 10.9 dp is reported as 10.
        int widthInDp = (int) DimensionUtils.pxToDp(widthInPx);
        int heightInDp = (int) DimensionUtils.pxToDp(heightInPx);

        DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);

        PlotlineWidgetListener listener = widget.listener;
        if (listener != null) {
            listener.onWidgetReady(widthInDp, heightInDp);
        }

        // Runs after the listener is told, whether or not a listener was set.
        PlotlineWidget.onSizeResolved(widget);
    }
}
