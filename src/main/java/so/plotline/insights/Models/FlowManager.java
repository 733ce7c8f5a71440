package so.plotline.insights.Models;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

import so.plotline.insights.FlowStepPresenter;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ParamUtils;
import so.plotline.insights.Network.FlowApi;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.DecisionFlowTask;
import so.plotline.insights.Track;

/**
 * Holds the loaded flows, their trigger index, and the steps of the one flow that is currently
 * running. The step state (steps, stepIndex, flowId, journeyId) belongs to that single active flow
 * and is replaced by startFlow.
 */
public class FlowManager {
    public Map<String, Flow> flowsById; // Map of all flow IDs and their respective flows
    public Map<String, Set<String>> flowIdsByTrigger; // Flow IDs keyed by trigger event

    public ArrayList<FlowStep> steps ; // the active steps
    public Integer stepIndex; // the current step index, useful for knowing the current + next step
    public String flowId;
    public String journeyId;

    public FlowManager() {
        flowsById = new ConcurrentHashMap<>();
        flowIdsByTrigger = new HashMap<>();
        steps = new ArrayList<FlowStep>();
        stepIndex = 0;
        flowId = "";
        journeyId = "";
    }

    /**
     * Returns the step at stepIndex, or null when no flow is running or every step has already
     * been passed. Once stepIndex reaches steps.size() the flow counts as finished.
     */
    public FlowStep currentStep() {
        if (steps != null && stepIndex != null && steps.size() > stepIndex) {
            return steps.get(stepIndex);
        }

        return null;
    }

    /**
     * Returns the current step and then moves the index past it. When no step is left it returns
     * null and leaves the index unchanged, so repeated calls at the end never overshoot.
     */
    public FlowStep nextStep() {
        FlowStep nextStep = currentStep();
        if (nextStep == null) {
            return null;
        }

        stepIndex++;
        return nextStep;
    }

    public FlowStep peekStep() {
        return currentStep();
    }

    /**
     * Forgets the presenter's activity before the steps are dropped, so a half-shown flow does not
     * keep a stale activity.
     */
    public void clearSteps() {
        FlowStepPresenter.forgetActivityForFlow();

        // clear current flow steps + current step
        steps.clear();
        stepIndex = 0;
    }

    public void clearFlows() {
        if (flowsById != null && flowsById.size() > 0) {
            flowsById.clear();
        }
        flowIdsByTrigger.clear();
    }

    public boolean isFirstStep(String stepId) {
        return steps != null && !steps.isEmpty() && steps.get(0).stepId.equals(stepId);
    }

    public Flow getFlow(String flowId) {
        return flowsById.get(flowId);
    }

    /**
     * Removes the flow's id from every trigger set it was indexed under. The flow itself stays in
     * flowsById unless its trigger list is empty.
     */
    public void removeFlow(String flowId) {
        if (flowId == null || !flowsById.containsKey(flowId)) {
            return;
        }

        // Remove flowId from trigger mapping
        Flow flow = flowsById.get(flowId);
        if (flow != null && flow.triggerEvents != null) {
            for (String triggerEvent : flow.triggerEvents) {
                // Trigger sets are keyed by campaignId, and loadFlows uses the same id as the key
                // in flowsById.
                if (flowIdsByTrigger.containsKey(triggerEvent) && flowIdsByTrigger.get(triggerEvent).contains(flow.campaignId)) {
                    flowIdsByTrigger.get(triggerEvent).remove(flow.campaignId);
                }
            }
        } else {
            return;
        }

        // If all triggers are removed, remove flow entirely
        if (flow.triggerEvents.size() == 0) {
            flowsById.remove(flowId);
        }
    }

    /**
     * Parses an array of flow data into flows and stores them.
     *
     * @param flowData The array of flow data to load.
     */
    public void loadFlows(JSONArray flowData) {
        for(int i = 0 ; i < flowData.length(); i++ ) {
            try {
                Flow flow = new Flow(flowData.getJSONObject(i));

                // A flow is skipped when any required field is missing, or when it has neither an
                // element id nor a valid element selector. A bad entry only skips itself and never
                // aborts the rest of the array.
                if (flow.campaignId == null || flow.triggerEvents == null || flow.userFilters == null || flow.flowType == null || (flow.elementId == null && !ClientElementSelector.isValid(flow.elementSelector))) {
                    continue;
                }

                // An empty campaignId would collide in both maps, so such flows are ignored.
                if (flow.campaignId.equals("")) {
                    continue;
                }

                // A duplicate campaignId overwrites the earlier flow. Its id is added again to
                // trigger sets, which is harmless because they are sets.
                flowsById.put(flow.campaignId, flow);

                for (String triggerEvent: flow.triggerEvents) {
                    if (!flowIdsByTrigger.containsKey(triggerEvent)) {
                        flowIdsByTrigger.put(triggerEvent, new HashSet<>());
                    }

                    flowIdsByTrigger.get(triggerEvent).add(flow.campaignId);
                }

                // Decision flows get extra preparation when loaded
                if (flow.flowType.equals("DECISION")) {
                    // Runs only after the flow has been indexed, so a flow stays registered even
                    // if preparation does not finish.
                    DecisionFlowTask.prepare(flow);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Starts the given flow with the provided flow steps data.
     *
     * @param flowId The ID of the flow to start.
     * @param flowStepsData The JSON array containing the flow steps data.
     */
    public void startFlow(String flowId, String journeyId, JSONArray flowStepsData) {
        // Only one campaign is shown at a time. A new flow is refused while a study is on screen.
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, ParamUtils.of(
                    "flowId", flowId,
                    "journeyId", journeyId
            ));
            return;
        }

        // Restarting the same flow is refused only while it still has steps left. A finished flow
        // with the same id may be started again.
        if (steps.size() > stepIndex && this.flowId.equals(flowId)) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_FLOW_ALREADY_ACTIVE, ParamUtils.of(
                    "flowId", flowId,
                    "journeyId", journeyId
            ));
            return;
        }

        // Clears the previous flow's steps before the ids are swapped, so the index always starts
        // at 0 for the new flow.
        clearSteps();

        this.flowId = flowId;
        this.journeyId = journeyId;

        for (int i = 0; i < flowStepsData.length(); i++) {
            try {
                FlowStep step = new FlowStep(flowStepsData.getJSONObject(i));
                // Invalid steps are dropped, so step indices count only valid steps. If every step
                // is invalid, the flow starts with no steps.
                if (step.isValid) {
                    steps.add(step);
                }
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }
        }
    }

    /**
     * Waits for the current step to be ready to show and displays it.
     *
     * This method checks the step data, its trigger events and, for client triggered
     * steps, the visibility of the client element before delegating to {@link #showCurrentStep}.
     *
     * @param context The context used to retrieve the current visible {@link Activity}.
     * @param compositeTriggerEvents Event composite values used to match flow step triggers.
     * @param shouldLaunchManually If true, triggers the step display manually.
     */
    public void showWhenReady(Context context, Set<String> compositeTriggerEvents, boolean shouldLaunchManually) {
        final Activity activity = Track.getVisibleActivity(context);

        if (activity == null || Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN, null);
            return;
        }

        final FlowStep step = currentStep();

        // A step with no triggers, no element and no event is shown at once. This is the path used
        // when a skipped push step chains into showWhenReady(activity, null, false).
        if (step != null && step.triggerEvents.size() == 0 && step.clientElementId.isEmpty() && !ClientElementSelector.isValid(step.clientElementSelector) && compositeTriggerEvents == null) {
            showCurrentStep(activity);
            return;
        }

        // Ensure that step actually exists and there is at least one trigger event
        if (step == null || step.triggerEvents.size() == 0) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS, null);
            FlowStepPresenter.forgetActivityForFlow();
            return;
        }

        if (shouldLaunchManually) {
            // Manual launch skips all checks and shows the step immediately
            showCurrentStep(activity);
        } else if (compositeTriggerEvents != null) {
            // If there is an event to trigger this
            if (!step.clientElementId.isEmpty() || ClientElementSelector.isValid(step.clientElementSelector)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_NON_ELEMENT_HAS_ELEMENT_IDS, ParamUtils.of(
                        "stepId", FlowStep.getStepId(step),
                        "flowId" , flowId
                ));
                FlowStepPresenter.forgetActivityForFlow();
                return;
            }

            // Intersection of the step triggers and the incoming events; at least one must
            // overlap. For example, {"a","b"} with {"b"} gives {"b"}, so the step is shown.
            Set<String> matchingTriggers = new HashSet<>(step.triggerEvents);
            matchingTriggers.retainAll(compositeTriggerEvents);

            // Ensure that the trigger event is proper for this step
            if (matchingTriggers.isEmpty()) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_TRIGGER_EVENT_MISMATCH, ParamUtils.of(
                        "stepId", FlowStep.getStepId(step),
                        "flowId", flowId
                ));
                FlowStepPresenter.forgetActivityForFlow();
                return;
            }

            showCurrentStep(activity);
        } else {
            // If there is no event, this is a client triggered step,
            // make sure that there is a client element id
            if (step.clientElementId.isEmpty() && !ClientElementSelector.isValid(step.clientElementSelector)) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_MISSING_ELEMENT_ID_OR_SELECTOR, ParamUtils.of(
                        "stepId", FlowStep.getStepId(step),
                        "flowId" , flowId
                ));
                FlowStepPresenter.forgetActivityForFlow();
                return;
            }

            // Ensure that the current page matches one of the step trigger events
            if (!step.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
                DebugHelper.sendDebugEvent(DebugCode.PL_E_PAGE_NOT_IN_STEP_TRIGGERS, ParamUtils.of(
                        "stepId", FlowStep.getStepId(step),
                        "flowId", flowId
                ));
                FlowStepPresenter.forgetActivityForFlow();
                return;
            }

            // Ensure that the client element's view is available in the activity
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, step.clientFragmentId, step.clientElementId, step.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition pos) {
                    if (pos != null) {
                        showCurrentStep(activity);
                    } else {
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, ParamUtils.of(
                                "stepId", FlowStep.getStepId(step),
                                "flowId" , flowId
                        ));
                        FlowStepPresenter.forgetActivityForFlow();
                    }
                }
            });
        }
    }

    /**
     * Displays the current active step.
     *
     * If the step requests push permission that is already granted, the step is skipped
     * and the next step is checked instead.
     *
     * @param activity The activity used for displaying the step.
     */
    public void showCurrentStep(Activity activity) {
        final FlowStep step = currentStep();
        if (step == null) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_NO_ACTIVE_STEP, null);
            return;
        }

        boolean shouldShowStep = true;
        // A step that asks for push permission is pointless when notifications are already
        // enabled. It is skipped, and the following step goes through the usual ready checks.
        if (step.hasRequestPushPermissionEffect) {
            boolean hasPushPermission;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            hasPushPermission = notificationManager.areNotificationsEnabled();

            if (hasPushPermission) {
                DebugHelper.sendDebugEvent(DebugCode.PL_I_PUSH_PERMISSION_ALREADY_ACTIVE, ParamUtils.of(
                        "stepId", step.stepId,
                        "flowId", flowId
                ));

                // Skip this step and try the next one
                nextStep();
                showWhenReady(activity, null, false);

                shouldShowStep = false;
            }
        }

        if (shouldShowStep) {
            // All is good - trigger step show and send show response
            DebugHelper.log("Showing Flow Step " + step.stepId);

            FlowStepPresenter.showStep(activity, step, new FlowStepPresenter.StepListener() {
                @Override
                public void onStepShown(String stepId) {
                    // Update session count if we are handling the first step
                    if (isFirstStep(stepId)) {
                        Plotline.getInstance().incrementSessionCount();
                    }

                    // Advance to the next step
                    nextStep();

                    DebugHelper.log("Shown Flow Step " + stepId);
                    FlowApi.sendStepResponse(flowId, stepId, step, journeyId, "show", "", steps.size() == stepIndex, null, null, null);
                }

                @Override
                public void onFlowClosed(String stepId) {
                    clearSteps();
                }

                // Jumps the index to the destination step. An unknown destination id leaves the
                // index unchanged.
                @Override
                public void onStepChanged(String sourceStepId, String destStepId) {
                    for (int i = 0; i < steps.size(); i++) {
                        FlowStep step = steps.get(i);
                        if (step.stepId.equals(destStepId)) {
                            stepIndex = i ;
                            return;
                        }
                    }
                }
            });
        }
    }
}
