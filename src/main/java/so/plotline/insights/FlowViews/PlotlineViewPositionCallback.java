/*
 * Locates views in the host activity, either all at once or by fragment id, element id and
 * selector. Only getView returns its result directly; the other methods report back through their
 * listener.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

// Finds the positions of the host's views; replaceable through PlotlineInternal.setPositionCallback
public interface PlotlineViewPositionCallback {
    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    /**
     * The fragment id, element id and selector together identify the view whose position the
     * listener receives.
     */
    void getViewPosition(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector, PlotlineViewPositionCompleteListener listener);

    View getView(Activity activity, String clientFragmentId, String clientElementId, ClientElementSelector clientElementSelector);

    /**
     * The listener receives the subset of the given search objects that were found.
     */
    void areViewsPresent(Activity activity, List<ElementSearchObject> objects, PlotlineViewsPresenceListener listener);
}
