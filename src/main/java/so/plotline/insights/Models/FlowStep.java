/*
 * Parses one step of a flow, such as a tooltip, modal, banner or widget, from JSON into public
 * fields that other code reads. Parsing runs in two phases: the first reads required keys with get
 * calls and must finish, and the second sets isValid to true and adds optional extras. A missing
 * required key, or a Layout that fails to parse, leaves isValid false so callers can drop the
 * step. The no-argument constructor gives an invalid step with every default in place.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.DrawableUtils;

public class FlowStep {
    // ui
    public static final String TRANSITION_FADE = "FADE";
    public static final String TRANSITION_SCALE = "SCALE";
    public static final String TRANSITION_NONE = "NONE";

    public static final String PLOTLINE_AUDIO_PREFIX = "FCD9AHG11";

    // stepTypes
    public static final String TYPE_TOOLTIP = "TOOLTIP";
    public static final String TYPE_MODAL = "MODAL";
    public static final String TYPE_BADGE = "BADGE";
    public static final String TYPE_BOTTOMSHEET = "BOTTOMSHEET";
    public static final String TYPE_COACHMARK = "COACHMARK";
    public static final String TYPE_SPOTLIGHT = "SPOTLIGHT";
    public static final String TYPE_BANNER = "BANNER";
    public static final String TYPE_FULLPAGEMODAL = "FULLPAGEMODAL";
    public static final String TYPE_FULLPAGECONTENT = "FULLPAGECONTENT";
    public static final String TYPE_PIP_VIDEO = "PIPVIDEO";
    public static final String TYPE_FLOATER = "FLOATER";
    public static final String TYPE_WIDGET = "WIDGET";
    public static final String TYPE_ACTIVITY = "ACTIVITY";


    public static final int DISMISS_DISABLED = -1;

    /**
     * Groups the five element-style types so a caller can test membership with one contains call.
     */
    public static final List<String> TYPES_ELEMENT = Arrays.asList(TYPE_TOOLTIP, TYPE_COACHMARK, TYPE_BADGE, TYPE_SPOTLIGHT, TYPE_BANNER);

    /**
     * Starts false and becomes true only after the first parsing phase completes and the second
     * reaches the point where it is set.
     */
    public Boolean isValid = false;

    public String stepId = "", standardisedStepId = "", stepType = "";
    public List<String> triggerEvents = new ArrayList<>();
    public String clientElementId = "";
    public ClientElementSelector clientElementSelector;
    public boolean enablePagePopScroll = true;

    public String clientFragmentId = "";

    public JSONArray marginFilter;

    /**
     * delay and dismissAfter are required integers, so their zero defaults apply only to the
     * no-argument constructor or after an early failure.
     */
    public Integer delay = 0, dismissAfter = 0;
    public Boolean showBackdrop = false;
    public String backdropColor = "#000000";
    public Boolean shouldDisableHighlightedButton = false;
    public Boolean showCloseButton = false;
    public List<String> userAttributes = new ArrayList<>();
    public JSONObject eventAttributes = new JSONObject();
    public String closeButtonColor = "#000000";
    public Integer closeButtonSize = 0;
    public Integer closeButtonPadding = 8;
    public String position = "TOP";
    public String userRewardId = null;

    public String transitionIn = "", transitionOut = "";
    public Integer arrowWidth = 0, arrowHeight = 0;

    public Layout layout = new Layout();
    public Boolean showAnimation = false, isSticky = false;
    public String defaultText = "";

    public Integer spotlightRadius = 3, spotlightPadding = 0;

    public String audioUrl = "";
    public Boolean audioRepeat = false;
    public VibrationPattern hapticSettings = new VibrationPattern();

    public Boolean defaultVisible = true;
    /**
     * Defaults to one day in milliseconds, 86,400,000, when the JSON gives no ttl.
     */
    public Long ttl = TimeUnit.DAYS.toMillis(1);

    public List<String> defaultTriggers = new ArrayList<>();
    public Map<String, String> defaultParams = new HashMap<>();
    public Boolean hasExternalContent = false;
    public Boolean isClaimsPageStep = false;
    public Action dismissAction = new Action();
    public Boolean allowGrouping = false;
    public Double preloadAspectRatio = 0.0;
    public String parentCampaignId = "";

    public boolean hasRequestPushPermissionEffect = false;

    public FlowStep(JSONObject step) {
        try {
            stepId = step.getString("stepId");
            standardisedStepId = step.optString("standardisedStepId");
            stepType = step.getString("stepType");
            triggerEvents = DrawableUtils.toStringList(step.getJSONArray("triggerEvents"));
            clientElementId = step.getString("clientElementId");
            // The literal string "null" from JSON is treated as no element id and stored as empty.
            clientElementId = clientElementId.equals("null") ? "" : clientElementId;
            clientFragmentId = step.has("clientFragmentId") ? step.getString("clientFragmentId") : clientFragmentId;
            // Passing null as the fallback keeps userRewardId null when the key is absent, so
            // callers test for null rather than for an empty string.
            userRewardId = step.optString("userRewardId", null);
            // From here to showAnimation, each get call is required: a missing key jumps to the
            // catch below and the step stays invalid.
            delay = step.getInt("delay");
            dismissAfter = step.getInt("dismissAfter");
            showBackdrop = step.getBoolean("showBackdrop");
            backdropColor = step.getString("backdropColor");
            showCloseButton = step.getBoolean("showCloseButton");
            closeButtonColor = step.getString("closeButtonColor");
            closeButtonSize = step.optInt("closeButtonSize", 0);
            closeButtonPadding = step.has("closeButtonPadding") ? step.getInt("closeButtonPadding") : closeButtonPadding;
            position = step.getString("position");
            transitionIn = step.getString("transitionIn");
            transitionOut = step.getString("transitionOut");
            arrowHeight = step.getInt("arrowHeight");
            arrowWidth = step.getInt("arrowWidth");

            showAnimation = step.getBoolean("showAnimation");
            shouldDisableHighlightedButton = step.has("shouldDisableHighlightedButton") ? step.getBoolean("shouldDisableHighlightedButton") : shouldDisableHighlightedButton;
            spotlightRadius = step.has("spotlightRadius") ? step.getInt("spotlightRadius") : spotlightRadius;
            spotlightPadding = step.has("spotlightPadding") ? step.getInt("spotlightPadding") : spotlightPadding;
            // An invalid nested layout ends parsing at once, which leaves later fields at their
            // defaults and the step invalid.
            layout = new Layout(step.getJSONObject("layout"));
            if (!layout.isValid) {
                isValid = false;
                return;
            }

            hasRequestPushPermissionEffect = step.optBoolean("hasRequestPushPermissionEffect", false);

            marginFilter = step.has("marginFilter") ? step.getJSONArray("marginFilter") : marginFilter;
            audioUrl = step.has("audioUrl") ? step.getString("audioUrl") : audioUrl;
            audioRepeat = step.has("audioRepeat") ? step.getBoolean("audioRepeat") : audioRepeat;
            defaultVisible = step.has("defaultVisible") ? step.getBoolean("defaultVisible") : defaultVisible;
            ttl = step.has("ttl") ? step.getLong("ttl") : ttl;
            hasExternalContent = step.optBoolean("hasExternalContent", false);
            isClaimsPageStep = step.optBoolean("isClaimsPageStep", false);
            // hapticSettings is replaced only when the key holds a JSON object; a null or
            // non-object value keeps the default pattern.
            hapticSettings = step.has("hapticSettings") && step.optJSONObject("hapticSettings") != null ? new VibrationPattern(step.getJSONObject("hapticSettings")) : hapticSettings;
            // clientElementSelector stays null unless a non-null selector object is present.
            clientElementSelector = step.has("clientElementSelector") && !step.isNull("clientElementSelector") ? new ClientElementSelector(step.getJSONObject("clientElementSelector")) : clientElementSelector;

            isSticky = step.optBoolean("isSticky", false);

            if (step.has("dismissAction")) {
                // A malformed dismissAction is ignored here so it cannot invalidate the whole
                // step, and dismissAction keeps its empty default.
                try {
                    dismissAction = new Action(step.getJSONObject("dismissAction"));
                } catch (JSONException e) {}
            }
        } catch (JSONException e) {
            isValid = false;
            DebugHelper.logException(e);
            return;
        }

        // The second phase runs only if the first completed. isValid is set early, so the optional
        // keys below can still reset it to false on error.
        try {
            enablePagePopScroll = step.optBoolean("enablePagePopScroll", true);

            isValid = true;

            allowGrouping = step.optBoolean("allowGrouping", false);
            preloadAspectRatio = step.optDouble("preloadAspectRatio", 0);
            // The JSON key is parentCampaignID with a capital ID, while the field is
            // parentCampaignId.
            parentCampaignId = step.optString("parentCampaignID", "");

            // A userAttributes or eventAttributes value of the wrong type throws here and turns
            // the already valid step back to invalid.
            if (step.has("userAttributes")) userAttributes = DrawableUtils.toStringList(step.getJSONArray("userAttributes"));
            if (step.has("eventAttributes")) eventAttributes = step.getJSONObject("eventAttributes");
        } catch (JSONException e) {
            isValid = false;
            DebugHelper.logException(e);
        }
    }

    // Dummy constructor
    public FlowStep() {}

    /**
     * Null-safe accessor: a null step gives a null id instead of throwing.
     */
    public static String getStepId(FlowStep flowStep) {
        return flowStep == null ? null : flowStep.stepId;
    }
}
