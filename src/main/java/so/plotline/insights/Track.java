/*
 * Entry point for every tracked event. trackEvent cleans the attributes and buffers events that
 * arrive before initialization. It then expands the event into a set holding its name plus any
 * matching composite events. That set feeds the flow store, metric upload or queueing, ordered
 * local recording and the trigger indexes of flows, studies and journeys. dispatchCampaigns may
 * dismiss the active flow on the main thread before checkCampaignEligibility filters candidates,
 * and triggerCampaigns asks the server which single campaign to show and acts on the returned
 * type. All state lives in the Plotline singleton and its stores, and the study-shown flag blocks
 * a second campaign while one is on screen.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Database.WidgetUpdate;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ParamUtils;
import so.plotline.insights.Helpers.DrawableUtils;
import so.plotline.insights.Helpers.StudyPresenter;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.Journey;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StudyModel;
import so.plotline.insights.Modal.StudyModal;
import so.plotline.insights.Network.ApiCallback;
import so.plotline.insights.Network.ScreenshotApi;
import so.plotline.insights.Tasks.CompositeMatcher;
import so.plotline.insights.Tasks.DelayedTask;
import so.plotline.insights.Tasks.EventQueue;
import so.plotline.insights.Tasks.TaskExecutor;

public class Track {


    /*
       This function is the starting point where new events arrive.
       It propagates and processes the event and triggers correct campaigns
    */
    public static void trackEvent(String eventName, JSONObject attributes, Context context) {
        // Done before any other step so pre-init buffering, composite matching, metrics and
        // recording all receive the same cleaned attributes.
        attributes = DrawableUtils.sanitizeProperties(attributes);

        // Before initialization the event is only buffered and nothing else runs: no flow, metric,
        // record or campaign check.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitEvent(eventName, attributes);
            return;
        }

        // The event itself plus the composite events it matches
        Set<String> eventSet = new HashSet<>();
        // The raw name is always in the set, so every lookup below covers it even when no
        // composite event matches.
        eventSet.add(eventName);

        // Automatically record event and its attributes
        if (Plotline.getInstance().shouldRegisterAttributesEvents() && !Plotline.getInstance().getEvents().contains(eventName)) {
            // Attribute registration happens only for names not yet in the known events list.
            // Names starting with "a:" are skipped unless activity-event registration is on. Only
            // attribute keys are sent, and null attributes register an empty key list.
            if (Plotline.getInstance().getShouldRegisterActivityEvents() ||
                    !eventName.startsWith("a:")) { // activity events start with a:
                ArrayList<String> attributeNames = new ArrayList<>();
                if(attributes != null){
                    Iterator<String> attrs = attributes.keys();
                    while (attrs.hasNext()) {
                        String key = attrs.next();
                        attributeNames.add(key);
                    }
                }
                ScreenshotApi.registerEventAttributes(eventName, attributeNames, null, null);
            }
        }

        // Composite matching needs attributes and a non-empty composite map; a null attributes
        // object skips it, leaving the set with just the raw name.
        if(attributes != null && Plotline.getInstance().getCompositeCodeEventsMap().size() > 0) {
            ArrayList customCategories = Plotline.getInstance().getCompositeCodeEventsMap().get(eventName);
            if(customCategories != null && customCategories.size() > 0) {
                // Composite events whose conditions the attributes satisfy join the set, so one
                // call can trigger campaigns keyed on several names.
                HashSet<String> customEvents = CompositeMatcher.match(customCategories, attributes);
                eventSet.addAll(customEvents);
            }
        }
        // The flow store sees the expanded set before any network work, with manual launch off.
        Plotline.getInstance().getFlowStore().showWhenReady(context,eventSet, false);

        String metricEventsType = Plotline.getInstance().getMetricEventsType();
        // This block runs when the type is "ALL" or "SELECTED", or when any metric events are
        // configured even under another type.
        if (metricEventsType.equals("ALL") || metricEventsType.equals("SELECTED") || Plotline.getInstance().getMetricEvents().size() > 0) {
            JSONArray events = new JSONArray();
            try {
                for (String currEvent : eventSet) {
                    JSONObject event = new JSONObject();
                    event.put("eventName", currEvent);

                    if(attributes != null) {
                        // Properties go only on the raw event's entry; composite entries carry
                        // just their name.
                        if (eventName.equals(currEvent)) {
                            event.put("properties", attributes);
                        }
                    }

                    // Routing order: metric events are batched for immediate sending. Otherwise
                    // "ALL" enqueues everything, "SELECTED" enqueues only stored names, and
                    // anything else is dropped. Example: type "SELECTED", set {purchase,
                    // bigPurchase}, metric events {bigPurchase}, stored events {purchase}. Here
                    // bigPurchase is batched and purchase is enqueued.
                    if (Plotline.getInstance().getMetricEvents().contains(currEvent)) {
                        events.put(event);
                    } else if (metricEventsType.equals("ALL")) {
                        EventQueue.enqueue(new CustomEvent(event));
                    } else if (metricEventsType.equals("SELECTED") && Plotline.getInstance().getStoredEvents().contains(currEvent)) {
                        EventQueue.enqueue(new CustomEvent(event));
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the loop early, but entries already batched are still sent
                // below.
                DebugHelper.logException(e);
            }
            if(events.length() > 0) {
                // The metric response may carry updated widget payloads, which are applied through
                // a WidgetUpdate task. A missing "data" field or a network failure is silently
                // ignored.
                ScreenshotApi.sendMetricEvents(events, new ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray updatedWidgets = data.optJSONArray("updatedWidgets");
                            if(updatedWidgets != null && updatedWidgets.length() > 0) {
                                TaskExecutor.execute(new WidgetUpdate(updatedWidgets, true, true));
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    @Override
                    public void onFailure() {
                        // Do nothing
                    }
                });
            }
        }

        // Recording gets the raw name, the full set and the attributes, and is queued whether or
        // not any campaign matches.
        TaskExecutor.executeInOrder(new EventRecord(eventName, eventSet, attributes));
        // Ids are gathered into sets so a campaign indexed under several names in the event set is
        // checked only once.
        Set<String> checkStudyIds = new HashSet<>();
        for (String currName: eventSet) {
            if (Plotline.getInstance().getStudyStore().triggerIndex.containsKey(currName)) {
                Set<String> ids = Plotline.getInstance().getStudyStore().triggerIndex.get(currName);
                if(ids!=null) {
                    checkStudyIds.addAll(ids);
                }
            }
        }

        // Flow candidates come from the flow store's trigger index, built the same way as the
        // study ids above.
        Set<String> checkFlowIds = new HashSet<>();
        for (String currName: eventSet) {
            if (Plotline.getInstance().getFlowStore().flowIdsByTrigger.containsKey(currName)) {
                Set<String> ids = Plotline.getInstance().getFlowStore().flowIdsByTrigger.get(currName);
                if(ids!=null) {
                    checkFlowIds.addAll(ids);
                }
            }
        }

        // Journey candidates come from the journey store's trigger index, with the same
        // containsKey and null guards.
        Set<String> checkJourneyIds = new HashSet<>();
        for (String currName: eventSet) {
            if (Plotline.getInstance().getJourneyStore().journeyIdsByTrigger.containsKey(currName)) {
                Set<String> ids = Plotline.getInstance().getJourneyStore().journeyIdsByTrigger.get(currName);
                if(ids!=null) {
                    checkJourneyIds.addAll(ids);
                }
            }
        }

        // Call each campaign for eligibility
        List<Campaign> campaignsToCheck = new ArrayList<>();
        if (checkFlowIds.size() > 0) {
            for (String flowId : checkFlowIds) {
                Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                // Flows with any blockers, or with a valid element selector, are left out of this
                // check. Ids no longer in flowsById are skipped.
                if (flow != null && flow.blockers.isEmpty() && !ClientElementSelector.isValid(flow.elementSelector)) {
                    campaignsToCheck.add(flow);
                }
            }
        }

        if (checkStudyIds.size() > 0) {
            for (String studyId: checkStudyIds) {
                StudyModel study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                // A study id still in the trigger index but missing from the studies map is
                // skipped.
                if(study==null) {
                    continue;
                }
                campaignsToCheck.add(study);
            }
        }

        if (checkJourneyIds.size() > 0) {
            for (String journeyId: checkJourneyIds) {
                Journey journey = Plotline.getInstance().getJourneyStore().journeysById.get(journeyId);
                if(journey==null) {
                    continue;
                }
                campaignsToCheck.add(journey);
            }
        }

        // Candidates are ordered flows, studies, journeys; triggerCampaigns later re-sorts them by
        // priority.
        dispatchCampaigns(campaignsToCheck, eventName, eventSet, attributes, context);
    }

    /**
     * When the currently active flow lists any event in the set as a dismiss event, the dismissal
     * and the eligibility check are posted together to the main looper. That way the shown
     * campaign is closed before new candidates are evaluated. Otherwise eligibility runs on the
     * calling thread. Exceptions are logged, not thrown.
     */
    public static void dispatchCampaigns(List<Campaign> campaignsToCheck,
                                          String eventName,
                                          Set<String> eventSet,
                                          JSONObject attributes,
                                          Context context) {
        try {
            String existingFlowId = Plotline.getInstance().getFlowStore().flowId;
            Campaign existingFlow = Plotline.getInstance().getFlowStore().getFlow(existingFlowId);
            // dismisses the current flow if the new event matches any of the flow's dismiss events
            if(existingFlow != null && !Collections.disjoint(existingFlow.dismissEvents, eventSet)){
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        // Dismissal runs only while the study-shown flag is set; the eligibility
                        // check runs either way.
                        if(Plotline.getInstance().getStudyShown()) {
                            ActivityCallback.dismissActiveCampaign();
                        }
                        checkCampaignEligibility(campaignsToCheck, eventName, eventSet, attributes, context);
                    } catch (Exception e) {
                        DebugHelper.logException(e);
                    }
                });
            }
            else {
                checkCampaignEligibility(campaignsToCheck, eventName, eventSet, attributes, context);
            }
        } catch (Exception e){
            DebugHelper.logException(e);
        }
    }

    /**
     * An empty candidate list skips the check entirely. The callback ignores the ineligible
     * campaigns and passes the eligible ones on with manual launch off.
     */
    public static void checkCampaignEligibility(List<Campaign> campaignsToCheck,
                                                 String eventName,
                                                 Set<String> eventSet,
                                                 JSONObject attributes,
                                                 Context context) {
        if(campaignsToCheck.size() > 0) {
            DebugHelper.log("Eligibility check start with " + campaignsToCheck.size() + " campaigns");
            Campaign.checkEligibility(campaignsToCheck, (eligibleCampaigns, ineligibleCampaigns) -> {
                if (eligibleCampaigns.size() == 0) return;
                try {
                    DebugHelper.log("Campaign Trigger start with " + eligibleCampaigns.size() + " campaigns");
                    triggerCampaigns(eligibleCampaigns, eventName, eventSet, attributes, context, false);
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            });
        }
    }

    // Asks the server which of the eligible campaigns to show and shows it
    public static void triggerCampaigns(List<Campaign> eligibleCampaigns,
                                         String eventName,
                                         Set<String> eventSet,
                                         JSONObject attributes,
                                         Context context,
                                         boolean shouldLaunchManually) {
        // Nothing is requested while another campaign holds the study-shown flag.
        if (eligibleCampaigns.isEmpty() || Plotline.getInstance().getStudyShown()) {
            return;
        }
        // Past the session campaign limit only campaigns flagged shouldIgnoreFreqCap survive. For
        // example, three eligible campaigns with one such flag leave a list of one, and none leave
        // an empty list that returns below.
        if(Plotline.getInstance().hasExceededFlowsLimit()) {
            DebugHelper.log("Exceeded Session Campaign Limit");
            List<Campaign> bypassedFreqCampaigns = new ArrayList<>();
            for(Campaign campaign: eligibleCampaigns) {
                if(campaign.shouldIgnoreFreqCap) {
                    bypassedFreqCampaigns.add(campaign);
                }
            }
            eligibleCampaigns = bypassedFreqCampaigns;
        }
        if(eligibleCampaigns.isEmpty()){
            return;
        }
        // Priority sorting precedes suppression filtering; if filtering leaves nothing, no server
        // request is made.
        DrawableUtils.sortByPriority(eligibleCampaigns);
        DrawableUtils.filterSuppressed(eligibleCampaigns);
        if (eligibleCampaigns.isEmpty()) {
            return;
        }

        // A final reference is needed for the lambda to capture the list, because
        // eligibleCampaigns was reassigned above.
        final List<Campaign> allCampaigns = eligibleCampaigns;

        // The server reply must hold "data" with "campaignType". Missing fields throw
        // JSONException, which is logged, and nothing is shown.
        ScreenshotApi.fetchCampaignTriggers(allCampaigns, eventName, attributes, (response) -> {
            try {
                JSONObject data = response.getJSONObject("data");

                String campaignType = data.getString("campaignType");

                DebugHelper.log("Campaign trigger response received with " + campaignType);

                // Each journey or flow id the server held back is logged as its own control-group
                // event before the chosen campaign is handled.
                if (data.has("newJourneysNotEntered")) {
                    JSONArray notEnteredJourneys = data.getJSONArray("newJourneysNotEntered");
                    for (int i = 0; i < notEnteredJourneys.length(); i++) {
                        JSONObject props = new JSONObject();
                        props.put("journeyId", notEnteredJourneys.getString(i));
                        DrawableUtils.logEvent("Plotline Control Group Assigned", props, null);
                    }
                }

                if (data.has("newFlowsNotShown")) {
                    JSONArray flowsNotShown = data.getJSONArray("newFlowsNotShown");
                    for (int i = 0; i < flowsNotShown.length(); i++) {
                        JSONObject props = new JSONObject();
                        props.put("flowId", flowsNotShown.getString(i));
                        DrawableUtils.logEvent("Plotline Control Group Assigned", props, null);
                    }
                }

                // Only the four listed types act; any other campaignType does nothing further.
                switch (campaignType) {
                    case "STUDY":
                        JSONObject studyData = data.getJSONObject("studyData");
                        String studyId = studyData.getString("studyId");
                        // The study is marked shown as soon as the response arrives, before the
                        // question check and the delayed display.
                        DrawableUtils.markShown(studyId);
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, ParamUtils.of("studyId", studyId));


                        Boolean showThankYouScreen = studyData.getBoolean("showThankYouScreen");
                        // With the thank-you screen off, a default text is used and
                        // "thankYouScreenText" is not read.
                        String thankYouText = showThankYouScreen ? studyData.getString("thankYouScreenText") : "Thanks for your input!";

                        List<Question> questions = Question.parseList(studyData.getJSONArray("questions"));

                        // An empty question list ends the case here, after the study was already
                        // marked shown.
                        if (questions.size() == 0) break;

                        Boolean hidePlotline = Boolean.FALSE;
                        if (studyData.has("hidePlotline") && studyData.getBoolean("hidePlotline")) {
                            hidePlotline = Boolean.TRUE;
                        }

                        // "delay" is required; getInt throws if it is missing, which ends handling
                        // through the outer catch.
                        Integer delay = studyData.getInt("delay");

                        // Server labels replace the stored study's labels, which
                        // StudyShownCallback later attaches to its shown event.
                        if (studyData.has("labels")) {
                            StudyModel study = Plotline.getInstance().getStudyStore().studies.get(studyId);
                            if (study != null) {
                                study.labels = studyData.getJSONObject("labels");
                            }
                        }

                        String imageUrl = "";
                        int imageWidth = 0;

                        // Image settings are optional; without them the URL stays "" and the width
                        // 0.
                        if (studyData.has("thankYouImageSettings") && !studyData.isNull("thankYouImageSettings")) {
                            JSONObject imageSettings = studyData.optJSONObject("thankYouImageSettings");
                            if (imageSettings != null) {
                                imageUrl = imageSettings.optString("url", "");
                                imageWidth = imageSettings.optInt("width", 0);
                            }
                        }

                        // Final copies let the delayed lambda capture these values.
                        final String finalThankYouText = thankYouText;
                        final Boolean finalHidePlotline = hidePlotline;
                        final String finalImageUrl = imageUrl;
                        final int finalImageWidth = imageWidth;

                        TaskExecutor.execute(new DelayedTask(() -> {
                            Activity activity = getVisibleActivity(context);
                            // The activity and the flag are checked again after the delay because
                            // the screen or another campaign may have changed meanwhile. In either
                            // case only a debug event is sent.
                            if (activity == null || Plotline.getInstance().getStudyShown()) {
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, ParamUtils.of("studyId", studyId));
                                return;
                            }
                            // The session count rises before the modal is built, so it still
                            // counts if creation later throws.
                            Plotline.getInstance().incrementSessionCount();
                            try {
                                CampaignState.getInstance().onStudyShowing();

                                StudyModal studyModal = StudyModal.create(activity, studyId, questions, showThankYouScreen, finalThankYouText, finalHidePlotline, finalImageUrl, finalImageWidth);

                                // Even though it may take some time to show modal, still consider as a shown to block other modals
                                Plotline.getInstance().setStudyShown(true);
                                // The callback shows the modal once presentation succeeds, or
                                // clears the flag again if loading fails.
                                StudyPresenter.show(activity, questions, finalImageUrl, new StudyShownCallback(studyModal, studyId));
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }, delay));
                        break;
                    case "FLOW":
                        JSONObject flowData = data.getJSONObject("flowData");
                        String flowId = flowData.getString("flowId");
                        DrawableUtils.markShown(flowId);
                        // The trigger source defaults to "FE" when absent.
                        String flowTriggerSource = flowData.optString("triggerSource", "FE");
                        String journeyId = null;
                        // A flow that carries a journey id or comes from "BE" is removed from the
                        // flow store before starting. For a "BE" flow without a journeyId key,
                        // optString yields "", which is non-null and so is still added to the
                        // event below.
                        if(flowData.has("journeyId") || flowTriggerSource.equals("BE")) {
                            journeyId = flowData.optString("journeyId");
                            Plotline.getInstance().getFlowStore().removeFlow(flowId);
                        }
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, ParamUtils.of( "journeyId", journeyId, "flowId", flowId));
                        JSONArray flowSteps = flowData.getJSONArray("flowSteps");

                        // Steps are stored before showWhenReady so the same events can launch the
                        // new flow; shouldLaunchManually is forwarded.
                        Plotline.getInstance().getFlowStore().startFlow(flowId, journeyId, flowSteps);
                        Plotline.getInstance().getFlowStore().showWhenReady(context,eventSet, shouldLaunchManually);

                        // Labels stay an empty object unless the flow exists in flowsById and the
                        // server sent labels; either way the target-group event is logged.
                        JSONObject labels = new JSONObject();
                        if (flowData.has("labels")) {
                            Flow flow = Plotline.getInstance().getFlowStore().flowsById.get(flowId);
                            if (flow != null) {
                                labels = flowData.getJSONObject("labels");
                                flow.labels = labels;
                            }
                        }
                        JSONObject eventProps = new JSONObject().put("flowId", flowId);
                        if(journeyId != null){
                            eventProps.put("journeyId", journeyId);
                        }
                        DrawableUtils.logEvent("Plotline Target Group Assigned", eventProps, labels);
                        break;
                    case "JOURNEY":
                        JSONObject journeyData = data.getJSONObject("journeyData");
                        JSONObject nextFlowData = journeyData.getJSONObject("nextFlow");
                        String jId = nextFlowData.getString("journeyId");
                        DebugHelper.sendDebugEvent(DebugCode.PL_I_RESPONSE_RECEIVED, ParamUtils.of("journeyId", jId));
                        // The journey is removed from the journey store, and its labels are then
                        // read from journeysById for the assignment event.
                        Plotline.getInstance().getJourneyStore().removeJourney(jId);

                        JSONObject jLabels = null;
                        Journey journey = Plotline.getInstance().getJourneyStore().journeysById.get(jId);
                        if (journey != null) {
                            jLabels = journey.labels;
                        }
                        JSONObject props = new JSONObject().put("journeyId", jId);
                        DrawableUtils.logEvent("Plotline Target Group Assigned", props, jLabels);

                        // The single next flow is wrapped in a one-element array because loadFlows
                        // takes an array of flow payloads.
                        JSONArray flowDataArray = new JSONArray();
                        flowDataArray.put(nextFlowData);
                        Plotline.getInstance().getFlowStore().loadFlows(flowDataArray);
                        break;
                    case "NONE":
                        // No campaign was triggered: hand journey flows back to the flow store
                        try {
                            // Only candidates found in the flow store with a non-empty journeyId
                            // are removed; other flows, studies and journeys stay.
                            for(Campaign campaign: allCampaigns) {
                                Flow flow = Plotline.getInstance().getFlowStore().getFlow(campaign.campaignId);
                                if (flow != null) {
                                    if (flow.journeyId != null && !flow.journeyId.isEmpty()) {
                                        Plotline.getInstance().getFlowStore().removeFlow(campaign.campaignId);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                        break;
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        });
    }


    /**
     * Tracks an event without properties
     * @param eventName string
     */
    public static void trackSimpleEvent(String eventName) {
        // A null context makes display code fall back on Plotline's resumed activity in
        // getVisibleActivity.
        trackEvent(eventName, null, null);
    }

    /**
     * Generic method to track events with custom attributes
     *
     * @param eventName string
     * @param properties json object of custom attributes to be associated with the event
     */
    public static void trackEventWithProperties(String eventName, JSONObject properties) {
        // Like trackSimpleEvent, this passes a null context, so display later falls back on the
        // resumed activity.
        trackEvent(eventName, properties, null);
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. A null
     * context, or a chain ending in a non-wrapper, returns null.
     */
    public static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static Activity getVisibleActivity(Context context) {
        // The given context wins; without one, the activity Plotline recorded as resumed is used.
        Activity resumedActivity = context!=null?findActivity(context):findActivity(Plotline.getInstance().getResumedActivity());
        if (resumedActivity != null && resumedActivity instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) resumedActivity;
            // A FragmentActivity is returned only when its lifecycle is STARTED or RESUMED. Other
            // Activity types are returned without any lifecycle check.
            if (activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED || activity.getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
                return activity;
            } else {
                return null;
            }
        } else {
            return resumedActivity;
        }
    }

}
