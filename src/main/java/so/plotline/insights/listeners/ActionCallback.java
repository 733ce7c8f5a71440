package so.plotline.insights.listeners;

import so.plotline.insights.Models.Layout;

/**
 * Told of an action in a flow step view: the action and effect names (Action.action/effect), its
 * payload (such as Action.target), the layout node acted on, whether the step should be dismissed,
 * and whether the dismissal is automatic (no action, e.g. the dialog was cancelled).
 */
public interface ActionCallback {
    /**
     * PlotlineWidget.onAction reports a null action as a dismiss and runs its dismiss only when
     * shouldDismiss is true.
     */
    void onAction(String stepId, String action, String effect, String payload, Layout node, boolean shouldDismiss, boolean isAutoDismiss);
}
