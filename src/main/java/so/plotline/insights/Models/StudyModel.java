package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;

/**
 * A study stored as a Campaign. campaignId comes from "studyId", and campaignType is always
 * "STUDY".
 */
public class StudyModel extends Campaign {
    public StudyModel(JSONObject data) {
        super(data);
        try {
            campaignType = "STUDY";
            // A missing key stops the remaining assignments, so campaignId may stay as the
            // superclass left it.
            triggerEvents = DrawableUtils.toStringList(data.getJSONArray("triggerEvents"));
            userFilters = Condition.parseConditions(data.getJSONArray("userFilters"));
            campaignId = data.getString("studyId");
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
