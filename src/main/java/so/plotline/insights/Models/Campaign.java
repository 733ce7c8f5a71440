/*
 * Holds one campaign's targeting data parsed from JSON: trigger events, user filters, attributes,
 * priority, loader settings and the events that dismiss it. The constructor fills fields in order
 * and stops at the first JSON error, so earlier fields keep their parsed values and later ones
 * keep their defaults. checkEligibility hands a batch of campaigns to EligibilityTask through
 * TaskExecutor.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Tasks.TaskExecutor;

public class Campaign {
    public String campaignId = "";
    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Stays null when the JSON has no userFilters key, unlike the other lists, which default to
     * empty.
     */
    public List<Condition> userFilters;
    public List<String> userAttributes = new ArrayList<>();
    public JSONObject eventAttributes = new JSONObject();
    public String campaignType = "";

    public JSONObject labels = null;
    public Boolean shouldIgnoreFreqCap = false;
    public int priority = 0;
    public LoaderConfig loaderSettings = new LoaderConfig();
    /**
     * A set, so a dismiss event listed twice in the JSON is stored once.
     */
    public Set<String> dismissEvents = new HashSet<>();
    /**
     * Defaults to FE both here and when the key is absent from the JSON.
     */
    public String triggerSource = "FE";

    public Campaign(JSONObject data) {
        try {
            if (data.has("triggerEvents"))
                triggerEvents = DrawableUtils.toStringList(data.getJSONArray("triggerEvents"));
            if (data.has("userFilters"))
                userFilters = Condition.parseConditions(data.getJSONArray("userFilters"));
            if (data.has("userAttributes"))
                userAttributes = DrawableUtils.toStringList(data.getJSONArray("userAttributes"));
            if (data.has("eventAttributes"))
                eventAttributes = data.getJSONObject("eventAttributes");
            shouldIgnoreFreqCap = data.optBoolean("shouldIgnoreFreqCap", false);
            priority = data.optInt("priority", 0);
            if (data.has("loaderSettings"))
                loaderSettings = new LoaderConfig(data.getJSONObject("loaderSettings"));
            labels = data.optJSONObject("labels");
            triggerSource = data.optString("triggerSource", "FE");
            // Read last and required: if dismissEvents is missing, the JSONException is logged,
            // but every field parsed above is already set.
            JSONArray dismissEventsJson = data.getJSONArray("dismissEvents");
            for (int j = 0; j < dismissEventsJson.length(); j++) {
                dismissEvents.add(dismissEventsJson.getString(j));
            }
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Runs the eligibility check on the task executor after the database work handed in before it
     * (the triggering event's record), so the callback may be called on another thread after this returns.
     */
    public static void checkEligibility(List<Campaign> campaigns, EligibilityCallback eligibilityCallback) {
        TaskExecutor.executeInOrder(new EligibilityTask(campaigns, eligibilityCallback));
    }
}
