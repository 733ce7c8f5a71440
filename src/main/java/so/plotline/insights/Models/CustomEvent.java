/*
 * Pairs an event name with a JSON object of properties, built directly or from a JSON object
 * holding "eventName" and an optional "properties".
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class CustomEvent {
    public String eventName;
    public JSONObject properties = new JSONObject();


    public CustomEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public CustomEvent(JSONObject event) {
        try {
            // Without "eventName" this read throws, so eventName stays null and properties stays
            // the empty object.
            this.eventName = event.getString("eventName");
            if (event.has("properties")) {
                this.properties = event.getJSONObject("properties");
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }
}
