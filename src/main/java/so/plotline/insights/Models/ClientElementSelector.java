package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Picks a view that has no id of its own: by its class name (simple or full) and/or the text it
 * shows. ViewFinder returns the first view that matches every part given.
 */
public class ClientElementSelector {
    public String className;
    public String text;

    public ClientElementSelector(JSONObject selector) {
        className = selector.optString("className", "");
        text = selector.optString("text", "");
    }

    public static boolean isValid(ClientElementSelector selector) {
        // Valid when not null and at least one part is non-empty. Missing keys read as empty
        // strings.
        return selector != null && (!selector.className.isEmpty() || !selector.text.isEmpty());
    }
}
