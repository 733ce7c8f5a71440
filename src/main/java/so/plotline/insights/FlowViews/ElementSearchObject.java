package so.plotline.insights.FlowViews;

import org.json.JSONArray;

import so.plotline.insights.Models.ClientElementSelector;

// One element to look for: by fragment and element id or selector, within the margin filter
public class ElementSearchObject {
    /**
     * Fields mirror a step's element lookup.
     */
    public String clientFragmentId;
    public String clientElementId;
    /**
     * [top, right, bottom, left] in dp, as isInsideScreen reads it.
     */
    public JSONArray marginFilter;
    public ClientElementSelector clientElementSelector;
}
