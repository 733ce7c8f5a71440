/*
 * Builds a JOURNEY campaign from JSON, taking its id from journeyId along with its trigger events
 * and user filters.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;

public class Journey extends Campaign {

    public Journey(JSONObject campaignObj) {
        super(campaignObj);
        // After a failing read, the later keys are skipped and keep the values the Campaign
        // constructor left.
        try {
            campaignType = "JOURNEY";
            triggerEvents = DrawableUtils.toStringList(campaignObj.getJSONArray("triggerEvents"));
            campaignId = campaignObj.getString("journeyId");
            userFilters = Condition.parseConditions(campaignObj.getJSONArray("userFilters"));
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
