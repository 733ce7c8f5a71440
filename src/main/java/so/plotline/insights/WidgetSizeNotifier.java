/*
 * One-shot global-layout listener that reports a PlotlineWidget's size. It adds the view's margins
 * to its measured width and height, converts the totals to whole dp, logs them and passes them to
 * the widget's listener. Unlike WidgetSizeLayoutListener, it does not call
 * PlotlineWidget.onSizeResolved.
 */
package so.plotline.insights;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.DimensionUtils;
import so.plotline.insights.Helpers.DebugHelper;

public class WidgetSizeNotifier implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlotlineWidget widget;

    public WidgetSizeNotifier(PlotlineWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first means only the first layout pass is measured.
        widget.widgetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) widget.widgetView.getLayoutParams();

        int widthInPx = widget.widgetView.getWidth() + params.leftMargin + params.rightMargin;
        int heightInPx = widget.widgetView.getHeight() + params.topMargin + params.bottomMargin;

        // Casting to int truncates the dp values toward zero.
        int widthInDp = (int) DimensionUtils.pxToDp(widthInPx);
        int heightInDp = (int) DimensionUtils.pxToDp(heightInPx);

        DebugHelper.log("Plotline Widget:" + widthInDp + ", " + heightInDp);

        PlotlineWidgetListener listener = widget.listener;
        if (listener != null) {
            listener.onWidgetReady(widthInDp, heightInDp);
        }
    }
}
