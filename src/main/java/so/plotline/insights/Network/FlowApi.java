/*
 * Builds the body of one flow step response and posts it to /flow-step-response, logging a
 * JSONException instead of sending.
 */
package so.plotline.insights.Network;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

/** The flow step response call, as a thin post. */
public class FlowApi {
    public static void sendStepResponse(String flowId, String stepId, FlowStep step, String journeyId, String response,
                                        String value, boolean isLast, String actionId, JSONObject payload, ApiCallback cb) {
        try {
            JSONObject body = new JSONObject().put("flowId", flowId).put("stepId", stepId).put("response", response)
                    .put("value", value).put("isLast", isLast);
            // putOpt skips null values, so journeyId, actionId and payload are left out of the
            // body when they are null.
            body.putOpt("journeyId", journeyId);
            body.putOpt("actionId", actionId);
            body.putOpt("payload", payload);
            ApiClient.post("/flow-step-response", body, cb);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }
}
