package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;

/**
 * A flow stored as a Campaign, taking its id from "flowId". A missing flowType or flowId stops the
 * assignments, which leaves the flow to be skipped by FlowManager.loadFlows.
 */
public class Flow extends Campaign {
    public String flowType, journeyId, elementId;
    public ClientElementSelector elementSelector;
    public List<String> blockers = new ArrayList<>();

    public Flow(JSONObject data) {
        super(data);
        try {
            // Set first, so the type is kept even if a later read throws.
            campaignType = "FLOW";
            journeyId = data.optString("journeyId", null);
            elementId = data.optString("clientElementId", null);
            // A JSON null counts the same as an absent key.
            if (data.has("clientElementSelector") && !data.isNull("clientElementSelector"))
                elementSelector = new ClientElementSelector(data.getJSONObject("clientElementSelector"));
            if (data.has("blockers"))
                blockers = DrawableUtils.toStringList(data.getJSONArray("blockers"));
            // Required keys are read last. If one is missing, the optional fields are already set,
            // and flowType or the id stays unassigned.
            flowType = data.getString("flowType");
            campaignId = data.getString("flowId");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
