package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

// Receives the view's position, or null when the view is not visible
public interface PlotlineViewPositionCompleteListener {
    /**
     * Implementations must handle a null position.
     */
    void onViewReady(ViewPosition position);
}
