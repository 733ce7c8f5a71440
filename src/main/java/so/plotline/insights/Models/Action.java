/*
 * Builds a click or dismiss action from JSON by reading four required strings and two optional
 * flags. A parse failure is logged and leaves the remaining fields at their defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Action {
    public String  action = "", effect = "", target = "", platform = "";
    /**
     * Null means the JSON did not give the flag, which is different from an explicit false.
     */
    public Boolean  requireDismiss  = null;
    public Boolean  isDismiss  = null;

    public Action(JSONObject action) {
        try {
            this.action = action.getString("action");
            this.effect = action.getString("effect");
            this.target = action.getString("target");
            this.platform = action.getString("platform");

            requireDismiss = action.has("requireDismiss") ? Boolean.valueOf(action.getBoolean("requireDismiss")) : requireDismiss;
            isDismiss = action.has("isDismiss") ? Boolean.valueOf(action.getBoolean("isDismiss")) : isDismiss;
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public Action() {}
}
