package so.plotline.insights.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ExpressionEvaluator;
import so.plotline.insights.Models.Condition;

/**
 * Matches an event's attributes against its composite categories. A category is
 * {"name": composite event name, "conditions": postfix list of Conditions}, each leaf comparing
 * the attribute named by key with value through relation.
 */
public class CompositeMatcher {

    /**
     * Returns the names of the matching categories; duplicate names count once. A category that is
     * not a JSONObject or fails to parse is logged and skipped, and the others are still checked.
     */
    public static HashSet<String> match(List<?> categories, JSONObject attributes) {
        HashSet<String> matched = new HashSet<>();
        for (Object item : categories) {
            try {
                JSONObject category = (JSONObject) item;
                List<Condition> tokens = new ArrayList<>();
                for (Condition c : Condition.parseConditions(category.getJSONArray("conditions"))) {
                    boolean leaf = !"OPERATOR".equals(c.type);
                    // Each leaf becomes an "Evaluated" token holding "true" or "false", so the
                    // evaluator only combines results in postfix order. Operators pass through
                    // unchanged.
                    tokens.add(leaf ? new Condition("Evaluated", null, null, null, String.valueOf(
                            c.key != null && attributes.has(c.key) && compare(attributes.get(c.key).toString(), c.relation, c.value)), null) : c);
                }
                if (ExpressionEvaluator.evaluate(tokens)) {
                    matched.add(category.getString("name"));
                    DebugHelper.log("Composite event matched: " + category.getString("name"));
                }
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return matched;
    }

    /**
     * EQUALS and NOT_EQUALS compare text; GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN and
     * LESS_THAN_OR_EQUAL compare numbers. Anything else, or a non-number, gives false.
     */
    public static boolean compare(String actual, String relation, String expected) {
        // A null relation or expected value gives false, even for NOT_EQUALS.
        if (relation == null || expected == null) return false;
        // This is a text comparison: an attribute of 5.0 reads "5.0" and does not equal "5",
        // though GREATER_THAN_OR_EQUAL "5" holds.
        if (relation.equals("EQUALS")) return actual.equals(expected);
        if (relation.equals("NOT_EQUALS")) return !actual.equals(expected);
        try {
            double a = Double.parseDouble(actual), b = Double.parseDouble(expected);
            switch (relation) {
                case "GREATER_THAN": return a > b;
                case "GREATER_THAN_OR_EQUAL": return a >= b;
                case "LESS_THAN": return a < b;
                case "LESS_THAN_OR_EQUAL": return a <= b;
            }
        } catch (NumberFormatException e) {
            // not a number
        }
        // An unknown relation, or either side not parsing as a number, ends here.
        return false;
    }
}
