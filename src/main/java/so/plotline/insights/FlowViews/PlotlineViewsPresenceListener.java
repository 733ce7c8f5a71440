package so.plotline.insights.FlowViews;

import java.util.List;

// Receives the searched elements that are present
public interface PlotlineViewsPresenceListener {
    /**
     * Only the found elements are passed, so the list can be shorter than the search.
     */
    void onViewsPresent(List<ElementSearchObject> present);
}
