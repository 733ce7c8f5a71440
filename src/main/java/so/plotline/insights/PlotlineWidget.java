package so.plotline.insights;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Database.WidgetDataLoader;
import so.plotline.insights.FlowViews.FlowViewFactory;
import so.plotline.insights.FlowViews.PlotlineWidgetListener;
import so.plotline.insights.FlowViews.StoryViewer;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Widget;
import so.plotline.insights.Network.FlowApi;
import so.plotline.insights.listeners.ActionCallback;

/**
 * The view a host puts in its layout. When attached it shows the widgets cached for its client
 * element id (the resource entry name of its id): one step, the stacked steps, or a story group.
 */
public class PlotlineWidget extends FrameLayout implements WidgetDataLoader.WidgetDataListener {
    /** The widgets attached to a window, so WidgetUpdate can refresh them. Main thread only. */
    public static final List<PlotlineWidget> attached = new ArrayList<>();

    public View widgetView;
    public PlotlineWidgetListener listener;
    public List<Widget> widgets = new ArrayList<>();

    public PlotlineWidget(Context context) {
        super(context);
    }

    public PlotlineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getClientElementId() {
        return DrawableUtils.getClientElementId(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered before loading, so WidgetUpdate can refresh this widget for as long as it is
        // attached.
        attached.add(this);
        load();
    }

    @Override
    public void onDetachedFromWindow() {
        // Removed before the detach runs, so a refresh never reaches a widget that has left its
        // window.
        attached.remove(this);
        super.onDetachedFromWindow();
    }

    public void load() {
        String id = getClientElementId();
        // Without a client element id nothing is loaded, and the view keeps whatever it showed.
        if (id == null) return;
        new WidgetDataLoader(getContext(), id, this).execute();
    }

    @Override
    public void onWidgetsLoaded(List<Widget> loaded) {
        // Every load replaces what was shown. An empty result leaves the view empty.
        removeAllViews();
        widgetView = null;
        widgets = new ArrayList<>();
        if (loaded.isEmpty()) return;
        try {
            Widget first = loaded.get(0);
            // A story group shows only the first widget, and the rest of the list is ignored.
            if (first.storyGroup.isEnabled) {
                widgets.add(first);
                widgetView = StoryViewer.buildRow(getContext(), first);
            } else {
                // The steps stacked (the loader returns more than one only when they allow grouping)
                LinearLayout stack = new LinearLayout(getContext());
                stack.setOrientation(LinearLayout.VERTICAL);
                for (Widget widget : loaded) {
                    View view = buildStep(widget);
                    // A step that fails to build is left out of both the stack and widgets, so it
                    // sends no show response.
                    if (view == null) continue;
                    stack.addView(view);
                    widgets.add(widget);
                }
                // If no step was built, nothing is added.
                if (!widgets.isEmpty()) widgetView = stack;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        if (widgetView == null) return;
        addView(widgetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The size is known only after layout, hence a layout listener on the view just added.
        widgetView.getViewTreeObserver().addOnGlobalLayoutListener(new WidgetSizeLayoutListener(this));
    }

    /** A step whose view cannot be built is marked failed, so later loads skip it. */
    public View buildStep(Widget widget) {
        // A one-element array lets the dismiss lambda reach the view that buildStepView returns.
        // The null check covers a dismiss that comes before the view is assigned.
        View[] built = new View[1];
        built[0] = FlowViewFactory.buildStepView(getContext(), widget.step, onAction(getContext(), widget.widgetId, widget.step, () -> {
            // Dismissing only hides the step; it stays in widgets.
            if (built[0] != null) built[0].setVisibility(GONE);
        }));
        if (built[0] == null) WidgetDataLoader.markStepFailed(widget.step.stepId);
        return built[0];
    }

    /**
     * The actions of a widget's buttons (a step's, or a story's slides and header): an action is
     * sent as the step's response; a deep link opens, and a dismissing action runs dismiss.
     */
    public static ActionCallback onAction(Context context, String widgetId, FlowStep step, Runnable dismiss) {
        return (stepId, action, effect, payload, node, shouldDismiss, isAutoDismiss) -> {
            // A null action is reported as "dismiss" and any other as "click". A null payload is
            // sent as "".
            FlowApi.sendStepResponse(widgetId, stepId, step, null, action == null ? "dismiss" : "click",
                    payload == null ? "" : payload, true, action, null, null);
            // A deep link opens only with a non-empty payload. If it cannot start, the failure is
            // logged and the dismiss still runs.
            if (FlowStepPresenter.ACTION_DEEP_LINK.equals(action) && payload != null && !payload.isEmpty()) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload)));
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
            // The response is sent before the step is dismissed.
            if (shouldDismiss) dismiss.run();
        };
    }

    /** Sends the "show" response of each step the widget shows, once its size is known. */
    public static void onSizeResolved(PlotlineWidget widget) {
        for (Widget shown : widget.widgets) {
            // Story groups and widgets without a step send no show response here.
            if (shown.step == null || shown.storyGroup.isEnabled) continue;
            FlowApi.sendStepResponse(shown.widgetId, shown.step.stepId, shown.step, null, "show", "", true, null, null, null);
        }
    }
}
