/*
 * Models one filter rule as plain strings plus an optional time range and reference event, built
 * from a JSON object or from passed-in values. parseConditions turns a JSON array into a list and
 * relies on the constructor to catch its own read errors.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Condition {
    public String type, key, aggregate, relation, value, operator, refEvent;
    public Long timeRange;

    /**
     * Fields are read in order inside one try block. A read that throws stops the rest, which stay
     * null, and the error is only logged.
     */
    public Condition(JSONObject data) {
        try {
            if (data.has("type")) this.type = data.getString("type");
            if (data.has("key")) this.key = data.getString("key");
            if (data.has("aggregate")) this.aggregate = data.getString("aggregate");
            if (data.has("relation")) this.relation = data.getString("relation");
            if (data.has("value")) this.value = data.getString("value");
            if (data.has("operator")) this.operator = data.getString("operator");
            // A timerange whose string form is "null" is skipped, which leaves timeRange null
            // rather than failing in getLong.
            if (data.has("timerange") && !data.getString("timerange").equals("null")) this.timeRange = data.getLong("timerange");
            // refEvent stays null for an absent, empty or "null" value.
            if (data.has("refevent") && !data.getString("refevent").equals("null") && !data.getString("refevent").isEmpty()) this.refEvent = data.getString("refevent");
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Leaves timeRange and refEvent null.
     */
    public Condition(String type, String key, String aggregate, String relation, String value, String operator) {
        this.type = type;
        this.key = key;
        this.aggregate = aggregate;
        this.relation = relation;
        this.value = value;
        this.operator = operator;
    }

    public static List<Condition> parseConditions(JSONArray data) {
        List<Condition> parsedConditions = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                // Only a non-object element throws here; it is logged and skipped, so an array of
                // three with one bad entry yields two conditions.
                parsedConditions.add(new Condition(data.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
        return parsedConditions;
    }
}
